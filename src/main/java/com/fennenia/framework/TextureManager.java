package com.fennenia.framework;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * Loads bitmaps from assets or the app's private files folder and uploads them as GL textures,
 * choosing a resolution variant by device type.
 */
public class TextureManager
{
    private Context mContext;
    int mMaxTextureSize = 256;

    String privateFileFolder;

    /**
     * Parallel arrays: deviceTypeSuffixes[i] is the file-name suffix and deviceTypeScales[i] is
     * the pixel scale of that variant, so they must stay the same length and order.
     */
    static final String deviceTypeSuffixes[] = { "@2x", "-ip5", "", "-ipad", "-ipad@2x"};
    static final int deviceTypeScales[] = { 2, 2, 1, 2, 4};

    int deviceType = 1;

    Paint paintBmp = new Paint();

    public TextureManager(Context context)
    {
        mContext = context;
        // Must run on a thread with a current GL context, or the queried max size is not
        // meaningful.
        int[] maxTextureSize = new int[10];
        GLES20.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        mMaxTextureSize = maxTextureSize[0];
        mAsset = context.getAssets();

        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        privateFileFolder = context.getFilesDir().getPath();
    }

    public void OnSizeChanged(int deviceType)
    {
        this.deviceType = deviceType;
    }

    AssetManager mAsset;

    BitmapFactory.Options decodeOptions;

    public InputStream GetAssetStream(String strFileName)
    {
        try
        {
            return mAsset.open(strFileName);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * find a proper pic and open, first in assets, then in the private file folder
     *
     * @param strFileName
     * @param deviceList indices into deviceTypeSuffixes, tried in order
     * @return asset handle and file scale
     */
    public Pair<InputStream, Integer> GetPictureAssetStreamAndScale(String strFileName, int[] deviceList)
    {
        // Assumes a four-character extension such as ".png"; "a.png" gives root "a" and end
        // ".png", and names shorter than four characters throw.
        int lengthNoPostFix = strFileName.length() - 4;
        String fileRoot = strFileName.substring(0, lengthNoPostFix);
        String fileEnd = strFileName.substring(strFileName.length() - 4, strFileName.length());
        for (int i = 0; i < deviceList.length; i++)
        {
            String tryFileName = fileRoot + deviceTypeSuffixes[deviceList[i]] + fileEnd;
            InputStream ret = GetAssetStream(tryFileName);
            if (ret != null)
            {
                return new Pair<>(ret, deviceTypeScales[deviceList[i]]);
            }
        }

        // Only reached when no asset matched; the private folder is searched with the same order
        // of suffixes.
        for (int i = 0; i < deviceList.length; i++)
        {
            String tryFileName = fileRoot + deviceTypeSuffixes[deviceList[i]] + fileEnd;
            File file = new File(privateFileFolder + File.separator + tryFileName);
            if (file.exists()) {
                try {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    return new Pair<>(fileInputStream, deviceTypeScales[deviceList[i]]);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * find a proper pic for the current device type and open
     */
    public Pair<InputStream, Integer> GetPictureAssetStreamAndScale(String strFileName)
    {
        // Each device type has a preference order of variants ending in the plain file (index 2);
        // any other type finds nothing and returns null.
        switch (deviceType)
        {
            case ResolutionDescription.DEVICE_TYPE_IPHONE_RETINA:
                return GetPictureAssetStreamAndScale(strFileName, new int[] { 0, 2 });
            case ResolutionDescription.DEVICE_TYPE_IPAD:
                return GetPictureAssetStreamAndScale(strFileName, new int[] { 3, 4, 0, 2 });
            case ResolutionDescription.DEVICE_TYPE_IP5:
                return GetPictureAssetStreamAndScale(strFileName, new int[] { 1, 0, 2 });
            case ResolutionDescription.DEVICE_TYPE_IPAD_RETINA:
                return GetPictureAssetStreamAndScale(strFileName, new int[] { 4, 3, 0, 2 });
            default:
                return null;
        }
    }


    /**
     * load image as OpenGL texture
     *
     * @return texture id, draw width, draw height, texture width, texture height
     */
    public int[] GetTexture(String strFileName, boolean isPicture)
    {
        // Spaces are stripped from the name before lookup, so "my pic.png" is looked up as
        // "mypic.png".
        strFileName = strFileName.replace(" ", "");
        if (isPicture)
        {
            Pair<InputStream, Integer> texAsset = GetPictureAssetStreamAndScale(strFileName);
            if (texAsset != null)
            {
                // Target density is 2, or 4 for the iPad retina type; dividing by the file's scale
                // gives the resize factor, e.g. an "@2x" file (scale 2) on it gets 4 / 2 = 2.
                float scale = 2.0f;
                if (deviceType == ResolutionDescription.DEVICE_TYPE_IPAD_RETINA) // scale 4
                {
                    scale = 4.0f;
                }
                scale = scale / texAsset.second;

                return GetTexture(texAsset.first, scale);
            }
            else
            {
                Log.e("texture, Failed:", strFileName);
                // On failure an all-zero array is returned, so texture id 0 signals a missing
                // image to callers.
                return new int[5];
            }
        }
        else
        {
            InputStream texAsset = GetAssetStream(strFileName);
            if (texAsset != null)
            {
                return GetTexture(texAsset, 1.0f);
            }
            else
            {
                Log.e("texture, Failed:", strFileName);
                return new int[5];
            }
        }
    }

    /**
     * Returns {texture id, draw width, draw height, texture width, texture height}; the texture
     * sizes are the draw sizes capped at the GL maximum.
     */
    public int[] GetTexture(InputStream stream, float scale)
    {
        Bitmap textureBmp = BitmapFactory.decodeStream(stream, null, decodeOptions);
        try
        {
            stream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        int pixHeight = textureBmp.getHeight(); // get the pixel size of the bitmap
        int pixWidth = textureBmp.getWidth();
        int[] texturesID = new int[5];
        GLES20.glGenTextures(1, texturesID, 0); // Create one texture handle
        GLES20.glBindTexture(GL10.GL_TEXTURE_2D, texturesID[0]); // Bind texture to texturename
        // Set up texture filters:
        GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR); // Scale smaller
        GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR); // Scale larger
        GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE); // S (x) wrap
        GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE); // T (y) wrap

        // make scale
        int drawWidth = (int) (pixWidth * scale);
        int drawHeight = (int) (pixHeight * scale);
        int texHeight = drawHeight;
        int texWidth = drawWidth;
        texturesID[1] = drawWidth;
        texturesID[2] = drawHeight;

        // When the image exceeds the GL limit, only the texture buffer is capped; the scaled image
        // is drawn into it and the overflow is clipped.
        if (drawWidth > mMaxTextureSize)
        {
            Log.w("TextureManager, exceed max texture size", "width" + mMaxTextureSize);
            texWidth = mMaxTextureSize;
        }
        if (drawHeight > mMaxTextureSize)
        {
            Log.w("TextureManager, exceed max texture size", "height" + mMaxTextureSize);
            texHeight = mMaxTextureSize;
        }

        texturesID[3] = texWidth;
        texturesID[4] = texHeight;

        // The bitmap is resized up front and scale reset to 1, so the canvas below only flips and
        // does not scale a second time.
        if (scale != 1.0f)
        {
            Bitmap tempTextureBmp = Bitmap.createScaledBitmap(textureBmp,
                    (int) (textureBmp.getWidth() * scale), (int) (textureBmp.getHeight() * scale), true);
            textureBmp.recycle(); // We are done with the original
            textureBmp = tempTextureBmp;
            scale = 1.0f;
        }
        Bitmap.Config config = textureBmp.getConfig(); // if a config format was found, use it
        if (config == null) // in case no config was found, use this one.
        {
            config = Bitmap.Config.ARGB_8888;
        }
        Bitmap bufTexBmp = Bitmap.createBitmap(texWidth, texHeight, config); // This creates a bitmap the size of the actual texture (not the image) and in the correct format.
        Canvas bufCanvas = new Canvas(bufTexBmp); // This creates a Canvas for drawing into the bitmap.

        // Flip the bitmap vertically to get the OpenGL texture coords right, then re-position it in the bitmap.
        bufCanvas.translate(0, drawHeight); // Move the canvas down "height" else the image goes above the bitmap and is clipped.
        bufCanvas.scale(scale, -1 * scale); // Flip the image vertically (Y axis) while we are doing the scale. All we need to do now is copy the image to the texture canvas.
        bufCanvas.drawBitmap(textureBmp, 0, 0, paintBmp);  // Draws the bitmap 'in_bitmap' onto the buffer canvas we created, flipping the image as we go.  At the end of this we are left with "bufferBitmap" as a correctly sized and formatted bitmap.

        // Uploads to the texture bound above, so the bind must come before this call.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bufTexBmp, 0);

        return texturesID;
    }

    /**
     * test whether texture is exist
     */
    boolean IsTextureExist(String texturePath)
    {
        Pair<InputStream, Integer> texAsset = GetPictureAssetStreamAndScale(texturePath.replace(" ", ""));
        if (texAsset == null)
        {
            return false;
        }
        try
        {
            texAsset.first.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return true;
    }
}
