/*
 * Checks the Java side of GifAccess. A small fixed GIF tests frame geometry, pixel indices and the
 * expanded RGBA table. Images written by the JDK test the option that relocates colour entry 128.
 * A PNG header tests rejection. Before each test the game's activity is set up, which the setup
 * method's name says loads the library GifAccess needs. encode builds images whose index pattern
 * and table are known, so each expected value can be computed from i.
 */
package com.valvirio.android_googleplay.chrono.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game's native code decodes GIFs through GifAccess, whose natives are in the game's library. */
@RunWith(RobolectricTestRunner.class)
public class GifAccessTest
{
    /** A 3x2 image at (1, 2) on a 4x4 screen; a 2-entry global and a 4-entry local table; transparent index 2; pixels 0 1 2 / 3 3 3. */
    private static final byte[] SMALL = Base64.getDecoder().decode("R0lGODlhBAAEAIAAAP8AAAD/ACH5BAEAAAIALAEAAgADAAIAgQoUHigyPEZQWmRueAIDRDRZADs=");

    @Before
    public void startTheGameWhichLoadsItsLibrary()
    {
        // Only the side effect of setup is wanted; the activity is not kept.
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** Written by the JDK's encoder: pixel i has index i % colors; entry i is grey i, but entry 128 is blue. */
    private static byte[] encode(int colors, int side) throws IOException
    {
        // grey supplies red and green and blue supplies blue, so entry i is (i, i, i) until entry
        // 128 is changed.
        byte[] grey = new byte[colors];
        byte[] blue = new byte[colors];
        for (int i = 0; i < colors; i++)
        {
            grey[i] = blue[i] = (byte) i;
        }
        // Entry 128 becomes (0, 0, 255), the only non-grey colour, so the fix-transparent tests
        // can find where it moved.
        grey[128] = 0;
        blue[128] = (byte) 255;
        // 8-bit indices with colors entries; with 200 colours, indices 200 to 255 are unused,
        // which leaves room for a new entry.
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, colors, grey, grey, blue));
        for (int i = 0; i < side * side; i++)
        {
            // Row-major layout: pixel i sits at (i % side, i / side). For example, with side 20,
            // pixel 128 is at (8, 6) with index 128.
            image.getRaster().setSample(i % side, i / side, 0, i % colors);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }

    @Test
    public void decodesTheFirstImageWithItsOwnTable()
    {
        GifAccess gif = new GifAccess(SMALL);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 3, 3}, gif.pixels);
        // Four bytes per entry in RGBA order; alpha is -1 (255) for every entry except entry 2,
        // the transparent index, which has alpha 0.
        assertArrayEquals(new byte[] {10, 20, 30, -1, 40, 50, 60, -1, 70, 80, 90, 0, 100, 110, 120, -1}, gif.colorTable);
        assertEquals(3, gif.getFrameWidth());
        assertEquals(2, gif.getFrameHeight());
        assertEquals(1, gif.getFrameX());
        assertEquals(2, gif.getFrameY());
        // The count is the local table's 4 entries, not the global table's 2.
        assertEquals(4, gif.getColorCount());
        assertTrue(gif.hasColorTable());
    }

    @Test
    public void fixTransparentCopiesEntry128ToANewEntryWhenThereIsRoom() throws IOException
    {
        GifAccess gif = new GifAccess(encode(200, 20), true, true);
        // With 200 colours there is room, so entry 128's colour is copied to a new entry 200,
        // giving 201 entries and 804 table bytes.
        assertEquals(201, gif.getColorCount());
        assertEquals(201 * 4, gif.colorTable.length);
        // Bytes 800 to 803 are entry 200: the blue from entry 128 with full alpha.
        assertArrayEquals(new byte[] {0, 0, (byte) 255, -1}, Arrays.copyOfRange(gif.colorTable, 800, 804));
        for (int i = 0; i < 400; i++)
        {
            // Of the 400 pixels, 128 and 328 had index 128 and must now point to 200; every other
            // pixel keeps index i % 200.
            assertEquals(i % 200 == 128 ? 200 : i % 200, gif.pixels[i] & 0xFF);
        }
    }

    @Test
    public void fixTransparentSwapsEntry128WithTheColourNearestEntry129() throws IOException
    {
        GifAccess gif = new GifAccess(encode(256, 16), true, true);
        // A full 256-entry table has no free slot, so the count stays the same and the colours are
        // swapped instead.
        assertEquals(256, gif.getColorCount());
        // Grey 130 is nearest grey 129: it moves to entry 128, and blue to entry 130.
        assertArrayEquals(new byte[] {(byte) 130, (byte) 130, (byte) 130, -1}, Arrays.copyOfRange(gif.colorTable, 512, 516));
        // Bytes 520 to 523 are entry 130, which now holds the blue that was in entry 128.
        assertArrayEquals(new byte[] {0, 0, (byte) 255, -1}, Arrays.copyOfRange(gif.colorTable, 520, 524));
        // On a 16x16 image pixel i has index i, so pixels 128 and 130 show the two indices traded
        // places while 129 is unchanged.
        assertEquals(130, gif.pixels[128] & 0xFF);
        assertEquals(128, gif.pixels[130] & 0xFF);
        assertEquals(129, gif.pixels[129] & 0xFF);
    }

    @Test
    public void isGifAndOtherDataDecodesToNothing()
    {
        // Only the first 16 bytes of a PNG, the signature and the start of the header chunk, which
        // is enough for isGif to read and reject.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R'};
        assertTrue(GifAccess.isGif(SMALL));
        assertFalse(GifAccess.isGif(png));
        // The header is shared: nothing of the GIF decoded before may remain.
        new GifAccess(SMALL);
        // Built straight after a GIF, so each null or zero below would instead show the GIF's
        // values if rejection left them in place.
        GifAccess gif = new GifAccess(png, true, true);
        assertNull(gif.pixels);
        assertFalse(gif.hasColorTable());
        assertEquals(0, gif.getFrameWidth());
        assertEquals(0, gif.getColorCount());
    }
}
