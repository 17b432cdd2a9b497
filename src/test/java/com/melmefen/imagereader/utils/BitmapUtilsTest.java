/*
 * Checks that BitmapUtils.decodeResizeUri reduces a blank 1000 x 200 PNG, written to a temporary
 * file and read back by file URI, to the requested 500 x 100.
 */
package com.melmefen.imagereader.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    @Test
    public void aWidePictureIsSampledDownToTheDesiredSize() throws Exception {
        File picture = File.createTempFile("wide", ".png");
        ImageIO.write(new BufferedImage(1000, 200, BufferedImage.TYPE_INT_RGB), "png", picture);
        Bitmap bitmap = BitmapUtils.decodeResizeUri(Uri.fromFile(picture), RuntimeEnvironment.getApplication(),
                null, 500, 100);
        // 1000 / 500 and 200 / 100 are both 2, so one factor fits both sides exactly.
        assertEquals(500, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
        picture.delete();
    }
}
