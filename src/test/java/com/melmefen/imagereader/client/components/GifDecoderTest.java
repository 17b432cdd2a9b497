/*
 * Builds small GIFs in memory with javax.imageio and reads them back through GifDecoder. The
 * checks cover size, frame count, per-frame delays, composed ARGB pixels, transparency, format
 * errors and cancellation. Each decoder gets an AtomicBoolean, and when that flag is set, read
 * throws InterruptedException. FairyGifImageViewTest reuses twoFrames.
 */
package com.melmefen.imagereader.client.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public class GifDecoderTest {

    static final int RED = 0xffff0000;
    static final int GREEN = 0xff00ff00;
    static final int BLUE = 0xff0000ff;
    /**
     * Index 3 is opaque black, and the gif builder also marks it as the transparent index.
     */
    static final int[] PALETTE = { RED, GREEN, BLUE, 0xff000000 };

    /**
     * A GIF of the given frames of palette indices, each frame width x height, index 3 transparent
     * where transparentFrames says so.
     */
    static byte[] gif(int width, int height, int[][] frames, int[] delaysCs, boolean[] transparentFrames)
            throws IOException {
        byte[] r = new byte[4];
        byte[] g = new byte[4];
        byte[] b = new byte[4];
        // Splits each ARGB entry into channel bytes; the cast keeps the low 8 bits, so for GREEN
        // 0xff00ff00, shifting by 16 leaves 0x00 for red and shifting by 8 leaves 0xff for green.
        for (int i = 0; i < 4; i++) {
            r[i] = (byte) (PALETTE[i] >> 16);
            g[i] = (byte) (PALETTE[i] >> 8);
            b[i] = (byte) PALETTE[i];
        }
        // Two bits per pixel cover the four palette entries.
        IndexColorModel model = new IndexColorModel(2, 4, r, g, b);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Takes the first registered gif writer, whose sequence mode allows several frames in one
        // file; next() throws NoSuchElementException if none is registered.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
        writer.setOutput(out);
        writer.prepareWriteSequence(null);
        for (int f = 0; f < frames.length; f++) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, model);
            // frames[f] holds width times height palette indices in row-major order.
            image.getRaster().setPixels(0, 0, width, height, frames[f]);
            IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
            String format = metadata.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
            // The default metadata is edited through its native tree: delay is in hundredths of a
            // second, and disposal "none" leaves each frame under the next one.
            IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
            control.setAttribute("delayTime", "" + delaysCs[f]);
            control.setAttribute("disposalMethod", "none");
            control.setAttribute("transparentColorFlag", transparentFrames[f] ? "TRUE" : "FALSE");
            control.setAttribute("transparentColorIndex", "3");
            // setFromTree writes the edited tree back before the frame is written.
            metadata.setFromTree(format, root);
            writer.writeToSequence(new IIOImage(image, null, metadata), null);
        }
        // Ending the sequence writes the trailer, and closing the stream flushes everything into
        // the byte array.
        writer.endWriteSequence();
        out.close();
        return bytes.toByteArray();
    }

    /** Frame 0 all red but one blue pixel; frame 1 green over it, with a transparent pixel that keeps frame 0's color. */
    static byte[] twoFrames(boolean secondTransparent) throws IOException {
        // In a 3x2 layout, frame 0 is red with a blue last pixel, and frame 1 has index 3 first
        // and green elsewhere; the delays are 20 and 50 hundredths of a second.
        return gif(3, 2, new int[][] { { 0, 0, 0, 0, 0, 2 }, { 3, 1, 1, 1, 1, 1 } }, new int[] { 20, 50 },
                new boolean[] { false, secondTransparent });
    }

    @Test
    public void decodesSizeFramesDelaysAndComposedPixels() throws Exception {
        GifDecoder decoder = new GifDecoder(new AtomicBoolean());
        assertEquals(GifDecoder.STATUS_OK, decoder.read(new ByteArrayInputStream(twoFrames(true))));
        assertEquals(3, decoder.getWidth());
        assertEquals(2, decoder.getHeight());
        assertEquals(2, decoder.getFrameCount());
        // Delays come back in milliseconds: 20 hundredths become 200.
        assertEquals(200, decoder.getDelay(0));
        assertEquals(500, decoder.getDelay(1));
        assertArrayEquals(new int[] { RED, RED, RED, RED, RED, BLUE }, decoder.getFrameColors(0));
        // The first pixel of frame 1 is transparent and shows frame 0's red, because frame 0 was
        // not disposed.
        assertArrayEquals(new int[] { RED, GREEN, GREEN, GREEN, GREEN, GREEN }, decoder.getFrameColors(1));
        assertTrue(decoder.transparency);

        // The same decoder reads again; without transparency, index 3 draws as palette black and
        // the flag is false.
        decoder.read(new ByteArrayInputStream(twoFrames(false)));
        assertEquals(0xff000000, decoder.getFrameColors(1)[0]);
        assertFalse(decoder.transparency);
    }

    @Test
    public void decodesAFrameWhoseCodesGrowPastTheInitialCodeSize() throws Exception {
        int[] pixels = new int[64 * 64];
        for (int i = 0; i < pixels.length; i++) {
            // 4096 pixels cycle through indices 0 to 2, e.g. i = 64 gives (448 + 1) % 3 = 2, so
            // the code table grows past the 2-bit starting size.
            pixels[i] = (i * 7 + i / 64) % 3;
        }
        GifDecoder decoder = new GifDecoder(new AtomicBoolean());
        decoder.read(new ByteArrayInputStream(gif(64, 64, new int[][] { pixels }, new int[] { 0 }, new boolean[] { false })));
        int[] colors = decoder.getFrameColors(0);
        for (int i = 0; i < pixels.length; i++) {
            assertEquals(PALETTE[pixels[i]], colors[i]);
        }
    }

    @Test
    public void anythingButAGifHasNoSize() throws Exception {
        GifDecoder decoder = new GifDecoder(new AtomicBoolean());
        // A non-GIF header gives a format error and leaves the size at 0 by 0.
        assertEquals(GifDecoder.STATUS_FORMAT_ERROR, decoder.read(new ByteArrayInputStream("\u0089PNG not a gif".getBytes("ISO-8859-1"))));
        assertEquals(0, decoder.getWidth());
        assertEquals(0, decoder.getHeight());
        // A GIF header is 6 bytes and the screen descriptor 7 more, so 12 bytes stop inside the
        // descriptor, and the width stays 0.
        byte[] truncated = java.util.Arrays.copyOf(twoFrames(true), 12);
        decoder.read(new ByteArrayInputStream(truncated));
        assertEquals(0, decoder.getWidth());
    }

    @Test
    public void aSetFlagStopsTheDecoding() throws Exception {
        // With the flag set from the start, read throws before any frame is kept.
        GifDecoder decoder = new GifDecoder(new AtomicBoolean(true));
        try {
            decoder.read(new ByteArrayInputStream(twoFrames(true)));
            fail();
        } catch (InterruptedException expected) {
            assertEquals(0, decoder.getFrameCount());
        }
    }
}
