/*
 * Tests load textures through the renderer and its texture manager, save pixels the renderer drew,
 * and run the image helpers for cropping, zooming, scaling and saving. Pictures are written into
 * the files folder under device-variant names, and the test checks which variant a texture comes
 * from, by the sizes it reports and the last bitmap handed to the GL upload shadow. OnSizeChanged
 * switches the device type between checks, so the same name resolves to different files within one
 * test. Image results are decoded back from disk, with pixel checks allowing for JPEG loss.
 */
package com.fennenia.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;

/** Textures, saving what was drawn, and the image helpers. */
public class TextureAndImageTest extends GameTestBase {

    @Before
    public void gameOnSurface() {
        launchGame();
    }

    /**
     * Writes PNG only when the name ends in lower-case ".png" and JPEG for anything else, at
     * quality 100.
     */
    private File save(String name, Bitmap bitmap) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /**
     * Drops element 0, the texture id, and keeps the four size values; in the type 1 case below
     * the first pair is the scaled picture and the second is capped by the maximum texture size,
     * so the two pairs can differ.
     */
    private int[] sizes(int[] texture) {
        return new int[] {texture[1], texture[2], texture[3], texture[4]};
    }

    @Test
    public void textureLoadsTheDevicesVariantFlippedForGl() throws Exception {
        save("truck@2x.png", picture(40, 20));
        save("truck.png", picture(10, 6));
        // Type 2 takes "@2x" before the plain file; at density 2 the "@2x" file keeps its size.
        int[] texture = renderer.GetTexture("tr uck.png", true);
        assertNotEquals(0, texture[0]);
        assertArrayEquals(new int[] {40, 20, 40, 20}, sizes(texture));
        // Checking opposite corners of the uploaded bitmap shows the colour arrangement the GL
        // upload received.
        assertEquals(Color.GREEN, ShadowGpuGLUtils.lastUpload.getPixel(0, 0));
        assertEquals(Color.BLUE, ShadowGpuGLUtils.lastUpload.getPixel(39, 19));
    }

    @Test
    public void textureRules() throws Exception {
        save("road.png", picture(600, 8));
        save("road-ipad@2x.png", picture(30, 8));
        save("road-ip5.png", picture(20, 8));
        // Type 2: "-ipad@2x" (scale 4) comes before the plain file, and is drawn at 2 / 4.
        assertArrayEquals(new int[] {15, 4, 15, 4}, sizes(renderer.GetTexture("road.png", true)));
        assertTrue(renderer.IsTextureExist("road.png"));
        // Type 3 takes "-ip5"; type 1 knows neither and scales the plain file by 2, capped at
        // GL_MAX_TEXTURE_SIZE.
        renderer.mTextureManager.OnSizeChanged(3);
        assertArrayEquals(new int[] {20, 8, 20, 8}, sizes(renderer.GetTexture("road.png", true)));
        renderer.mTextureManager.OnSizeChanged(1);
        // The plain 600 × 8 file doubled is 1200 × 16; the second width is cut to the shadow's
        // MAX_TEXTURE_SIZE.
        assertArrayEquals(new int[] {1200, 16, ShadowGpuGLES20.MAX_TEXTURE_SIZE, 16}, sizes(renderer.GetTexture("road.png", true)));
        // Type 4 draws at density 4.
        renderer.mTextureManager.OnSizeChanged(4);
        // At density 4 the scale-4 file is drawn at 4 / 4, so it keeps its 30 × 8 size.
        assertArrayEquals(new int[] {30, 8, 30, 8}, sizes(renderer.GetTexture("road.png", true)));
        // A non-picture is the asset at scale 1; a name nothing matches gives zeros.
        assertArrayEquals(new int[] {64, 64, 64, 64}, sizes(renderer.GetTexture("icn_med_kkids@2x.png", false)));
        assertArrayEquals(new int[5], renderer.GetTexture("bridge.png", true));
        // The same name with the flag false finds nothing, so the result is all zeros.
        assertArrayEquals(new int[5], renderer.GetTexture("road.png", false));
        assertFalse(renderer.IsTextureExist("bridge.png"));

        // The stream a texture is read from is closed.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture(4, 4).compress(Bitmap.CompressFormat.PNG, 100, png);
        boolean[] closed = {false};
        // The subclass records close() so the test can see the texture manager closes a stream it
        // was handed.
        renderer.mTextureManager.GetTexture(new ByteArrayInputStream(png.toByteArray()) {
            @Override
            public void close() {
                closed[0] = true;
            }
        }, 1.0f);
        assertTrue(closed[0]);
    }

    @Test
    public void savesWhatWasDrawn() throws Exception {
        File png = new File(activity.getFilesDir(), "shot.png");
        // The 20 × 10 output shows the third and fourth arguments are the width and height of the
        // saved region.
        renderer.SaveGLPixelsToPng(40, 30, 20, 10, png.getPath());
        Bitmap saved = BitmapFactory.decodeFile(png.getPath());
        assertEquals(20, saved.getWidth());
        assertEquals(10, saved.getHeight());

        renderer.SaveGLPixelsToJpg(0, 0, 16, 12, 8, 6, "3");
        // The string "3" selects slot 3 of the static array, and the bitmap keeps the 16 × 12 size
        // passed in.
        assertEquals(16, DDMRenderer.chatterPixBitmaps[3].getWidth());
        assertEquals(12, DDMRenderer.chatterPixBitmaps[3].getHeight());
    }

    @Test
    public void cropsAndScalesAFile() throws Exception {
        save("in.png", picture(100, 50));
        // The rectangle is clamped to the image: x 60 + w 80 keeps 40 px of blue.
        renderer.CropAndScaleImage("in.png", "/out.jpg", 60, -5, 80, 60, 20, 10);
        File out = new File(activity.getFilesDir(), "out.jpg");
        try (FileInputStream in = new FileInputStream(out)) {
            // The JPEG start bytes 0xFF 0xD8 show the output format follows the .jpg name.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        Bitmap result = BitmapFactory.decodeFile(out.getPath());
        assertEquals(20, result.getWidth());
        assertEquals(10, result.getHeight());
        // The tolerance of 40 allows for JPEG loss around the expected pure blue.
        assertEquals(0, Color.red(result.getPixel(2, 2)), 40);
        assertEquals(255, Color.blue(result.getPixel(2, 2)), 40);

        // A file that can't be decoded writes nothing.
        renderer.CropAndScaleImage("none.png", "/none.jpg", 0, 0, 10, 10, 5, 5);
        assertFalse(new File(activity.getFilesDir(), "none.jpg").exists());
    }

    @Test
    public void imageHelpers() throws Exception {
        // CropAndZoomImage fills 100x100 from 400x200 and keeps the centre: red left, blue right.
        File zoomed = new File(activity.getFilesDir(), "zoom.png");
        DDMCommon.CropAndZoomImage(picture(400, 200), zoomed.getPath(), 100, 100);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Decoding bounds only is enough to read the MIME type: the .png name still gets a JPEG
        // file.
        BitmapFactory.decodeFile(zoomed.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        Bitmap zoom = BitmapFactory.decodeFile(zoomed.getPath());
        assertEquals(100, zoom.getWidth());
        assertEquals(100, zoom.getHeight());
        assertEquals(255, Color.red(zoom.getPixel(10, 50)), 40);
        assertEquals(255, Color.blue(zoom.getPixel(90, 50)), 40);

        // The shorter side is scaled to 50 and the other keeps the ratio: 300 × 200 becomes 75 ×
        // 50, and 200 × 300 becomes 50 × 75.
        Bitmap scaled = DDMCommon.ScaleImage(picture(300, 200), 50);
        assertEquals(75, scaled.getWidth());
        assertEquals(50, scaled.getHeight());
        Bitmap tall = DDMCommon.ScaleImage(picture(200, 300), 50);
        assertEquals(50, tall.getWidth());
        assertEquals(75, tall.getHeight());
        // A source already 100 wide is only cropped, and the caller's bitmap stays usable.
        Bitmap narrow = picture(100, 200).copy(Bitmap.Config.ARGB_8888, false);
        assertEquals(100, DDMCommon.CropAndZoomImage(narrow, 100, 100).getHeight());
        assertFalse(narrow.isRecycled());

        File png = new File(activity.getFilesDir(), "keep.PNG");
        // The upper-case ".PNG" still yields a PNG file, so the extension check ignores case;
        // options still has inJustDecodeBounds set, so only the header is read.
        DDMCommon.SaveImage(scaled, png.getPath());
        BitmapFactory.decodeFile(png.getPath(), options);
        assertEquals("image/png", options.outMimeType);
    }
}
