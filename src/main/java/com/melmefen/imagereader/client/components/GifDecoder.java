/*
 * Decodes a GIF stream byte by byte: readHeader takes the screen size and global colors, and
 * readContents walks the blocks. Graphic control values are kept for the next frame, and readImage
 * LZW-decodes each frame through readImageData and paints it onto a running canvas. The canvas
 * passed from one frame to the next already carries the previous frame's disposal, so each stored
 * frame is a complete picture. All decoding state lives in fields, so calls to read on one
 * instance must not run at the same time.
 */
package com.melmefen.imagereader.client.components;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Decodes every frame of a GIF into whole composited ARGB frames (disposal applied), with their
 * delays. The decoding stops with an InterruptedException as soon as the given flag is set.
 */
public class GifDecoder {

    public static final int STATUS_OK = 0;

    public static final int STATUS_FORMAT_ERROR = 1;

    public static final int STATUS_OPEN_ERROR = 2;

    /**
     * 4096 is the number of codes 12-bit LZW codes can name; it sizes the prefix, suffix and stack
     * tables.
     */
    private static final int MAX_CODES = 4096;

    /** True when a frame leaves pixels transparent. */
    public boolean transparency;

    /**
     * Polled before each block in readContents and before each row in readImage.
     */
    private final AtomicBoolean interrupted;

    private InputStream in;

    private int width;

    private int height;

    private int[] globalColors;

    private List<int[]> frames = new ArrayList<int[]>();

    private List<Integer> delays = new ArrayList<Integer>();

    // graphic control of the next frame
    private int disposal;

    /**
     * In milliseconds, already multiplied from the stream's hundredths.
     */
    private int delay;

    private boolean transparent;

    private int transparentIndex;

    /**
     * A sub-block's size is one byte, at most 255, so 256 bytes always hold it.
     */
    private final byte[] block = new byte[256];

    private final short[] prefix = new short[MAX_CODES];

    private final byte[] suffix = new byte[MAX_CODES];

    /**
     * One slot more than MAX_CODES, because the code == next case pushes first before unrolling a
     * full chain.
     */
    private final byte[] stack = new byte[MAX_CODES + 1];

    public GifDecoder(AtomicBoolean interrupted) {
        this.interrupted = interrupted;
    }

    /**
     * Reads all the frames of the stream, then closes it. Anything that is not a GIF leaves the
     * width and height at 0.
     *
     * @return STATUS_OK, STATUS_FORMAT_ERROR or STATUS_OPEN_ERROR
     */
    public int read(InputStream stream) throws InterruptedException {
        // Frames of an earlier read are dropped first, so the counts and getters reflect only this
        // stream.
        releaseAll();
        transparency = false;
        if (stream == null) {
            return STATUS_OPEN_ERROR;
        }
        int status = STATUS_OK;
        in = new BufferedInputStream(stream);
        try {
            if (readHeader()) {
                readContents();
            } else {
                status = STATUS_FORMAT_ERROR;
            }
        } catch (IOException e) {
            status = STATUS_FORMAT_ERROR;
        } finally {
            try {
                // Closing the buffer also closes the given stream, on both the normal and the
                // error path.
                in.close();
            } catch (IOException e) {
                // EMPTY
            }
            in = null;
        }
        // No frame at all, whether from an empty file or an error before the first frame, means
        // zero size and STATUS_FORMAT_ERROR; frames decoded before a later IOException are kept
        // while the status is still STATUS_FORMAT_ERROR.
        if (frames.isEmpty()) {
            width = 0;
            height = 0;
            status = STATUS_FORMAT_ERROR;
        }
        return status;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameCount() {
        return frames.size();
    }

    /**
     * @return how long frame n stays, in milliseconds
     */
    public int getDelay(int n) {
        return delays.get(n);
    }

    /**
     * @return frame n as ARGB colors, row by row, width * height of them
     */
    public int[] getFrameColors(int n) {
        return frames.get(n);
    }

    public void releaseAll() {
        frames = new ArrayList<int[]>();
        delays = new ArrayList<Integer>();
    }

    private void checkInterrupted() throws InterruptedException {
        if (interrupted.get()) {
            throw new InterruptedException();
        }
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("Unexpected end of GIF");
        }
        return b;
    }

    private int readShort() throws IOException {
        // Little-endian: bytes 0x40 then 0x01 give 0x0140 = 320.
        return readByte() | (readByte() << 8);
    }

    /** Reads one data sub-block into block; 0 is the terminator. */
    private int readBlock() throws IOException {
        int size = readByte();
        for (int n = 0; n < size; n++) {
            block[n] = (byte) readByte();
        }
        return size;
    }

    private void skipBlocks() throws IOException {
        while (readBlock() > 0) {
            // EMPTY
        }
    }

    private int[] readColorTable(int size) throws IOException {
        int[] colors = new int[size];
        for (int i = 0; i < size; i++) {
            // Three bytes per entry, red then green then blue, packed as opaque ARGB.
            colors[i] = 0xff000000 | (readByte() << 16) | (readByte() << 8) | readByte();
        }
        return colors;
    }

    private boolean readHeader() throws IOException {
        StringBuilder signature = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            int b = in.read();
            if (b < 0) {
                return false;
            }
            signature.append((char) b);
        }
        // Only the first four of the six signature bytes are compared, so both GIF87a and GIF89a
        // are accepted.
        if (!signature.toString().startsWith("GIF8")) {
            return false;
        }
        width = readShort();
        height = readShort();
        int packed = readByte();
        readByte(); // background color index
        readByte(); // pixel aspect ratio
        // The low three bits give the table size as 2 << n: n = 0 gives 2 entries, n = 7 gives
        // 256.
        globalColors = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : null;
        return width > 0 && height > 0;
    }

    private void readContents() throws IOException, InterruptedException {
        // Starts as all zero, transparent black, and is replaced by the array readImage returns
        // after each frame.
        int[] canvas = new int[width * height];
        while (true) {
            checkInterrupted();
            int code = readByte();
            if (code == 0x2C) {
                // 0x2C starts a frame; 0x21 starts an extension, of which only label 0xF9 is read
                // into the graphic control fields, and skipBlocks drops the rest.
                canvas = readImage(canvas);
            } else if (code == 0x21) {
                if (readByte() == 0xF9) {
                    readBlock();
                    int packed = block[0] & 0xff;
                    disposal = (packed >> 2) & 7;
                    transparent = (packed & 1) != 0;
                    // Delay bytes 0x0A, 0x00 give 10 hundredths, stored as 10 * 10 = 100 ms.
                    delay = ((block[1] & 0xff) | ((block[2] & 0xff) << 8)) * 10;
                    transparentIndex = block[3] & 0xff;
                }
                skipBlocks();
            } else {
                // 0x3B is the trailer, anything else ends the stream too
                return;
            }
        }
    }

    /** Draws one frame on the canvas, stores the result and gives the canvas for the next frame. */
    private int[] readImage(int[] canvas) throws IOException, InterruptedException {
        int left = readShort();
        int top = readShort();
        int frameWidth = readShort();
        int frameHeight = readShort();
        int packed = readByte();
        // A local table replaces the global one for this frame only; with neither, the frame
        // cannot be colored and decoding stops with an IOException.
        int[] colors = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalColors;
        boolean interlaced = (packed & 0x40) != 0;
        if (colors == null) {
            throw new IOException("No color table");
        }
        byte[] pixels = readImageData(frameWidth * frameHeight);

        // Marked when the frame may leave pixels uncovered: a transparent index, an offset or
        // smaller frame, or a first frame whose area will be cleared.
        if (transparent || left > 0 || top > 0 || frameWidth < width || frameHeight < height
                || (frames.isEmpty() && disposal == 2)) {
            transparency = true;
        }
        // Copy of the canvas as it was before this frame, which disposal 3 returns to.
        int[] before = canvas.clone();
        int pass = 0;
        int step = interlaced ? 8 : 1;
        int row = 0;
        for (int i = 0; i < frameHeight; i++) {
            checkInterrupted();
            // Interlaced rows come in four passes, 0,8,16… then 4,12… then 2,6… then 1,3,5…; for a
            // height of 5 the order is 0, 4, 2, 1, 3.
            while (row >= frameHeight && interlaced && pass < 3) {
                pass++;
                row = pass == 1 ? 4 : pass == 2 ? 2 : 1;
                step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
            }
            int y = top + row;
            row += step;
            // Rows and columns past the screen are dropped, so an offset or oversized frame never
            // writes outside the canvas.
            if (y >= height) {
                continue;
            }
            for (int x = 0; x < frameWidth && left + x < width; x++) {
                int index = pixels[i * frameWidth + x] & 0xff;
                // Transparent pixels keep what lies beneath, and an index past the table is
                // ignored the same way.
                if (!(transparent && index == transparentIndex) && index < colors.length) {
                    canvas[y * width + left + x] = colors[index];
                }
            }
        }
        // The stored array is the canvas itself, and a clone carries on, so stored frames are not
        // changed by later frames.
        frames.add(canvas);
        delays.add(delay);

        int[] next = canvas.clone();
        // Disposal 2 clears the frame's rectangle to 0, disposal 3 returns the pre-frame copy, and
        // any other value keeps the picture.
        if (disposal == 2) {
            // restore the frame's area to the (transparent) background
            for (int y = top; y < top + frameHeight && y < height; y++) {
                for (int x = left; x < left + frameWidth && x < width; x++) {
                    next[y * width + x] = 0;
                }
            }
            transparency = true;
        } else if (disposal == 3) {
            next = before;
        }
        // Graphic control values hold for one frame only; a frame without its own extension gets
        // no delay, transparency or disposal.
        disposal = 0;
        delay = 0;
        transparent = false;
        return next;
    }

    /** LZW decoding of the image data sub-blocks into color indices. */
    private byte[] readImageData(int pixelCount) throws IOException {
        int minCodeSize = readByte();
        // With a minimum code size of 8: clear is 256, end is 257, the first free code is 258, and
        // codes start 9 bits wide.
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        // Codes below clear stand for themselves as single bytes.
        for (int code = 0; code < clear; code++) {
            prefix[code] = 0;
            suffix[code] = (byte) code;
        }
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        int previous = -1;
        int first = 0;
        byte[] pixels = new byte[pixelCount];
        int written = 0;
        int bits = 0;
        int bitCount = 0;
        int blockSize = 0;
        int blockPosition = 0;
        while (written < pixelCount) {
            while (bitCount < codeSize) {
                if (blockPosition == blockSize) {
                    blockSize = readBlock();
                    blockPosition = 0;
                    if (blockSize == 0) {
                        // the terminator came first: the rest of the frame stays index 0
                        return pixels;
                    }
                }
                // Bits are read from the low end: each new byte is placed above the bits already
                // held.
                bits |= (block[blockPosition++] & 0xff) << bitCount;
                bitCount += 8;
            }
            int code = bits & ((1 << codeSize) - 1);
            bits >>>= codeSize;
            bitCount -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                previous = -1;
                continue;
            }
            // The end code, or a code not yet defined, stops decoding; pixels not yet written stay
            // index 0.
            if (code == end || code > next) {
                break;
            }
            if (previous == -1) {
                pixels[written++] = suffix[code];
                previous = code;
                first = suffix[code] & 0xff;
                continue;
            }
            int top = 0;
            int current = code;
            // A code equal to next is not in the table yet; its string is the previous string plus
            // that string's own first byte.
            if (code == next) {
                stack[top++] = (byte) first;
                current = previous;
            }
            // Follows the prefix chain back to a root, pushing suffixes, so popping the stack
            // gives the bytes in order.
            while (current >= clear) {
                stack[top++] = suffix[current];
                current = prefix[current];
            }
            first = suffix[current] & 0xff;
            stack[top++] = (byte) first;
            // Once 4096 codes exist the table stops growing and codes stay 12 bits wide.
            if (next < MAX_CODES) {
                prefix[next] = (short) previous;
                suffix[next] = (byte) first;
                next++;
                // Codes widen when next reaches 2^codeSize, so at 512 the width goes from 9 to 10
                // bits.
                if (next == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            previous = code;
            while (top > 0 && written < pixelCount) {
                pixels[written++] = stack[--top];
            }
        }
        // Consumes the remaining sub-blocks up to the terminator, so readContents resumes at the
        // next block.
        skipBlocks();
        return pixels;
    }
}
