/*
 * Decodes a GIF through two native calls: one returns the frame's pixel indices and fills a shared
 * six-int header, and the other returns the color table at four bytes per entry. The
 * three-argument constructor does all the work, and the other constructors delegate to it. When
 * transparency fixing is requested and the palette has more than 128 colors, entry 128's color is
 * moved to another slot. That slot is either appended or swapped with the entry nearest to entry
 * 129, and pixel indices are exchanged to match so each pixel keeps its color. The getters expose
 * header values copied right after decoding.
 */
package com.valvirio.android_googleplay.chrono.graphics;

/**
 * GIFデコード
 */
public class
    GifAccess
{
    public byte[] pixels;
    public byte[] colorTable;

    private int frameWidth;
    private int frameHeight;
    private int colorCount;
    private int colorTableIndex;
    private int frameX;
    private int frameY;

    /**
     * Scratch buffer shared by every instance; the native decode fills it and the constructor
     * copies all six slots into fields before anything else reads it.
     */
    private static int[] headerInfo = new int[6];

    /**
     * コンストラクタ。
     * @param data GIFデータ
     */
    public
        GifAccess(byte[] data)
    {
        this(data, true, false);
    }

    /**
     * コンストラクタ。
     * @param data GIFデータ
     * @param usePalette 未使用
     */
    public
        GifAccess(byte[] data, boolean usePalette)
    {
        this(data, false, false);
    }

    /**
     * コンストラクタ
     * @param data GIFデータ
     * @param usePalette ネイティブのデコードに渡すフラグ
     * @param fixTransparent インデックス128の色を入れ替える場合
     */
    public
        GifAccess(byte[] data, boolean usePalette, boolean fixTransparent)
    {
        // getGifPixels must run first because it fills headerInfo, and slot 3 (colorTableIndex) is
        // passed to the color-table call below.
        pixels = getGifPixels(data, headerInfo, usePalette);

        frameWidth = headerInfo[0];
        frameHeight = headerInfo[1];
        colorCount = headerInfo[2];
        colorTableIndex = headerInfo[3];
        frameX = headerInfo[4];
        frameY = headerInfo[5];

        colorTable = getGifByteColors(data, usePalette, colorTableIndex);

        if (!fixTransparent) return;
        // 色数が129未満ならインデックス128は使われないので何もしない。
        if (colorCount < 129) return;

        int newColorIndex = -1;
        // Entry count is the table length divided by four. Append branch example: colorCount 200
        // gives newColorIndex 200, bytes 512–515 (entry 128) are copied to bytes 800–803, and
        // colorCount becomes 201.
        if (colorTable.length / 4 != 256 && colorCount != 256) {
            // パレットに空きがあれば、インデックス128の色を末尾に複製する。
            newColorIndex = colorCount;
            colorCount += 1;
            byte[] newColorTable = new byte[colorTable.length+4];
            System.arraycopy(colorTable, 0, newColorTable, 0, colorTable.length);
            System.arraycopy(colorTable, 512, newColorTable, newColorIndex*4, 4);
            colorTable = newColorTable;
        } else {
            // Offsets 512 and 516 are entries 128 and 129; if all four bytes already match,
            // nothing is moved and the pixels are left as they are.
            if (colorTable[512] == colorTable[516] && colorTable[513] == colorTable[517] &&
                colorTable[514] == colorTable[518] && colorTable[515] == colorTable[519])
            {
                return;
            }

            // インデックス129の色に最も近い色を探し、インデックス128と入れ替える。
            int r = colorTable[516] & 0xff;
            int g = colorTable[517] & 0xff;
            int b = colorTable[518] & 0xff;
            int a = colorTable[519] & 0xff;

            float diff = Float.MAX_VALUE;
            int nearestIndex = -1;
            // Euclidean distance over the four unsigned bytes. Entry 129 is skipped so it cannot
            // match itself, but entry 128 is included, and if it wins the swap below changes
            // nothing. The strict test keeps the lowest index on ties.
            for (int i=0; i<colorTable.length/4; ++i) {
                if (i == 129) continue;

                int r_ = colorTable[i*4 + 0] & 0xff;
                int g_ = colorTable[i*4 + 1] & 0xff;
                int b_ = colorTable[i*4 + 2] & 0xff;
                int a_ = colorTable[i*4 + 3] & 0xff;

                float d = (float)Math.sqrt((r_-r)*(r_-r) + (g_-g)*(g_-g) + (b_-b)*(b_-b) + (a_-a)*(a_-a));

                if (d < diff) {
                    diff = d;
                    nearestIndex = i;
                }
            }

            // Swap entries 128 and nearestIndex in place, so entry 128's original color now sits
            // at nearestIndex.
            int tempR = colorTable[512] & 0xff;
            int tempG = colorTable[513] & 0xff;
            int tempB = colorTable[514] & 0xff;
            int tempA = colorTable[515] & 0xff;
            colorTable[512] = colorTable[nearestIndex*4 + 0];
            colorTable[513] = colorTable[nearestIndex*4 + 1];
            colorTable[514] = colorTable[nearestIndex*4 + 2];
            colorTable[515] = colorTable[nearestIndex*4 + 3];
            colorTable[nearestIndex*4 + 0] = (byte)tempR;
            colorTable[nearestIndex*4 + 1] = (byte)tempG;
            colorTable[nearestIndex*4 + 2] = (byte)tempB;
            colorTable[nearestIndex*4 + 3] = (byte)tempA;
            newColorIndex = nearestIndex;
        }

        // Exchange indices 128 and newColorIndex in the pixel data so every pixel still points at
        // its original color; masking with 0xFF reads the signed byte as 0–255.
        for (int i=pixels.length-1; i>=0; --i) {
            int v = pixels[i];
            v = v & 0xFF;
            if (v == 128) {
                pixels[i] = (byte)newColorIndex;
            } else if (v == newColorIndex) {
                pixels[i] = (byte)0x80;
            }
        }
    }

    public native static byte[] getGifPixels(byte[] data, int[] header, boolean usePalette);
    public native static byte[] getGifByteColors(byte[] data, boolean usePalette, int colorTableIndex);

    /**
     * 引数のファイル配列がGifかどうかを確認する
     * @param data GIFデータ
     * @return Gifの場合true
     */
    public static boolean
    isGif(byte[] data)
    {
        // Compares only the first three bytes, so data must be at least three bytes long; the
        // version bytes after them are not checked.
        return data[0] == 'G' && data[1] == 'I' && data[2] == 'F';
    }

    protected static int
    readWidth(byte[] data)
    {
        // Little-endian 16-bit value at bytes 6–7, where a GIF header stores the logical screen
        // width; for example, 0x40, 0x01 gives 64 + 256 = 320.
        return ((data[6] & 0xff) + ((data[7] & 0xff) << 8));
    }

    protected static int
    readHeight(byte[] data)
    {
        // Same little-endian read at bytes 8–9, for the height.
        return ((data[8] & 0xff) + ((data[9] & 0xff) << 8));
    }

    public final boolean
    hasColorTable()
    {
        // True when the native decode reported a non-negative color table index.
        return colorTableIndex >= 0;
    }

    /**
     * フレーム幅を返します。
     */
    public final int
    getFrameWidth()
    {
        return frameWidth;
    }

    /**
     * フレーム高さを返します。
     */
    public final int
    getFrameHeight()
    {
        return frameHeight;
    }

    /**
     * フレームxオフセットを返します。
     */
    public final int
    getFrameX()
    {
        return frameX;
    }

    /**
     * フレームyオフセットを返します。
     */
    public final int
    getFrameY()
    {
        return frameY;
    }

    /**
     * 色数を返します。
     */
    public final int
    getColorCount()
    {
        return colorCount;
    }
}
