/*
 * Maps a screen size to one of four reference resolutions, returning a 1-based type number that
 * indexes supportedTypes. GetScaleForType fits each reference size to the screen along one axis.
 * FindDeviceType keeps the type whose scaled area leaves the least screen area uncovered.
 */
package com.fennenia.framework;

public class DeviceResolutionManager {
    static ResolutionDescription[] supportedTypes;
    static {
        supportedTypes = new ResolutionDescription[]{
                new ResolutionDescription(960, 640, "@2x"),
                new ResolutionDescription(1024, 768, "-ipad"),
                new ResolutionDescription(1136, 640, "-ip5"),
                new ResolutionDescription(2048, 1536, "-ipad@2x")
        };
    }


    public static int FindDeviceType(int width, int height){
        int shortID = 0;
        float w;
        int surface = width*height;
        int shortSurface = surface;
        // Types are tried by 1-based index i+1; the strict comparison keeps the earlier type on a
        // tie.
        for (int i=0; i<supportedTypes.length; i++){
            w = GetScaleForType(width, height, i+1);
            int newSurface = surface - GetScaledWidth(width, i+1, w) * GetScaledHeight(height, i+1, w);
            if (newSurface < shortSurface){
                shortSurface = newSurface;
                shortID = i;
            }
        }
        shortID++;
        w = GetScaleForType(width, height, shortID);
        // A large scale on the type chosen at this point is promoted to the type whose suffix the
        // comment below names.
        if (shortID == ResolutionDescription.DEVICE_TYPE_IPAD && w >= 2){
            // large scaled "-ipad" screens use the "-ipad@2x" type
            shortID = ResolutionDescription.DEVICE_TYPE_IPAD_RETINA;
        }
        return shortID;
    }

    public static float GetScaleForType(int width, int height, int type){
        float w = width;
        float h = height;
        float scale;
        // When the screen's width/height ratio exceeds the type's Rate, the scale comes from the
        // height; otherwise it comes from the width.
        if (w / h > supportedTypes[type-1].Rate){
            scale = h / supportedTypes[type-1].Height;
        }else{
            scale = w / supportedTypes[type-1].Width;
        }
        return scale;
    }

    public static int GetScaledWidth(int width, int type, float scale){
        float w = supportedTypes[type-1].Width * scale;
        // Snaps to the screen size when within one pixel, so float error such as 639.9996 yields
        // 640 rather than 639.
        if (Math.abs(width - w) < 1){
            w = width;
        }
        return (int)w;
    }

    public static int GetScaledHeight(int height, int type, float scale){
        float h = supportedTypes[type-1].Height * scale;
        if (Math.abs(height - h) < 1){
            h = height;
        }
        return (int)h;
    }
}
