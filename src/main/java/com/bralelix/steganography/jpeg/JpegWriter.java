/*
 * Turns an RGB image into a baseline JPEG in two separate stages. The constructor converts colour,
 * pads, subsamples, transforms and quantises into one flat int array. write() later entropy-codes
 * whatever that array holds at that time. Between the two stages, callers change the array in
 * place through getCoefficients and can rebuild the luma plane from it with decodeLumaPlane. The
 * tables, image size and MCU grid are fixed at construction and used by both stages, so the coded
 * file always names the same divisors the coefficients were divided by.
 */
package com.bralelix.steganography.jpeg;

import com.bralelix.steganography.juniward.InverseDct;

import java.io.ByteArrayOutputStream;

import javax.imageio.plugins.jpeg.JPEGHuffmanTable;
import javax.imageio.plugins.jpeg.JPEGQTable;

/**
 * Baseline JPEG encoder that exposes its quantised coefficients before entropy coding, so an
 * embedding algorithm can change them in between.
 *
 * <p>The constructor does the lossy part: YCbCr (JFIF), 4:2:0 subsampling (always three
 * components), forward DCT and quantisation with the standard tables scaled by the IJG quality
 * rule. The coefficients are kept in natural order, MCU by MCU, each MCU as
 * {@code [Y00 Y01 Y10 Y11 Cb Cr]} of 64 values, {@code ceil(W/16) * ceil(H/16) * 384} in all:
 * the same layout {@link JpegCoeffReader} returns, except that the reader gives zigzag order.
 * Creating the writer without calling {@link #write()} is the count-only pass used for capacity
 * probing.
 *
 * <p>{@link #write()} Huffman-codes the current coefficients with the standard tables (ids 0 for
 * luma, 1 for chroma), behind SOI, JFIF APP0, DQT, SOF0 and DHT, with no restart markers.
 */
public final class JpegWriter {

    /**
     * Inverse permutation of JpegConstants.DE_ZIGZAG; as used below, entry z gives the natural,
     * row-major index of zigzag position z.
     */
    private static final int[] ZIGZAG_TO_NATURAL = new int[64];
    /** {@code DCT[u][x] = c(u)/2 * cos((2x+1) u pi / 16)}, with c(0) = 1/sqrt(2). */
    private static final double[][] DCT = new double[8][8];

    static {
        for (int n = 0; n < 64; n++) ZIGZAG_TO_NATURAL[JpegConstants.DE_ZIGZAG[n]] = n;
        // Orthonormal 8-point DCT-II basis; forward applies it to rows and then to columns, so a
        // flat block of value 1 yields a DC of 8.
        for (int u = 0; u < 8; u++)
            for (int x = 0; x < 8; x++)
                DCT[u][x] = (u == 0 ? Math.sqrt(0.5) : 1.0) / 2 * Math.cos((2 * x + 1) * u * Math.PI / 16);
    }

    private final int width;
    private final int height;
    private final int mcuCols;
    private final int mcuRows;
    private final int[] lumaQuant;
    private final int[] chromaQuant;
    private final int[] coeff;

    /**
     * Transforms and quantises the image.
     *
     * @param img     the carrier
     * @param quality IJG quality, 1..100
     */
    public JpegWriter(RawImage img, int quality) {
        width = img.width;
        height = img.height;
        lumaQuant = scaledTable(JPEGQTable.K1Luminance, quality);
        chromaQuant = scaledTable(JPEGQTable.K2Chrominance, quality);
        // MCUs cover 16x16 pixels, and rounding up adds a partial MCU: width 100 gives (100+15)/16
        // = 7 columns, the last covering pixels 96..111.
        mcuCols = (width + 15) / 16;
        mcuRows = (height + 15) / 16;
        // Six 64-value blocks per MCU (four luma, Cb, Cr) make the 384 stride that every offset in
        // this class is computed with.
        coeff = new int[mcuCols * mcuRows * 384];

        // Scratch planes reused for every MCU; each pass overwrites all 256 entries before reading
        // them.
        double[] y = new double[256], cb = new double[256], cr = new double[256];
        double[] block = new double[64];
        for (int my = 0; my < mcuRows; my++) {
            for (int mx = 0; mx < mcuCols; mx++) {
                // Pixels past the right and bottom edges repeat the last column and row, which
                // keeps the padding blocks smooth and cheap to code.
                for (int py = 0; py < 16; py++) {
                    // Clamping the source row and column replicates the edge: with width 100, px
                    // 4..15 of the last MCU column all read column 99.
                    int sy = Math.min(my * 16 + py, height - 1);
                    for (int px = 0; px < 16; px++) {
                        int sx = Math.min(mx * 16 + px, width - 1);
                        int p = img.rgb[sy * width + sx];
                        int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                        int i = py * 16 + px;
                        // JFIF YCbCr with Y shifted down by 128 for the DCT; Cb and Cr leave out
                        // the usual +128 offset, which the same level shift would remove again, so
                        // all three planes are centred on zero.
                        y[i] = 0.299 * r + 0.587 * g + 0.114 * b - 128;
                        cb[i] = -0.168736 * r - 0.331264 * g + 0.5 * b;
                        cr[i] = 0.5 * r - 0.418688 * g - 0.081312 * b;
                    }
                }
                // Offset of this MCU in coeff; the luma blocks go Y00, Y01, Y10, Y11 by (v*2+h),
                // then Cb at +256 and Cr at +320.
                int base = (my * mcuCols + mx) * 384;
                for (int v = 0; v < 2; v++) {
                    for (int h = 0; h < 2; h++) {
                        for (int r = 0; r < 8; r++)
                            for (int c = 0; c < 8; c++)
                                block[r * 8 + c] = y[(v * 8 + r) * 16 + h * 8 + c];
                        forward(block, lumaQuant, coeff, base + (v * 2 + h) * 64);
                    }
                }
                // block is reused: each chroma plane is averaged into it and transformed before
                // the next one overwrites it.
                subsample(cb, block);
                forward(block, chromaQuant, coeff, base + 256);
                subsample(cr, block);
                forward(block, chromaQuant, coeff, base + 320);
            }
        }
    }

    /** The coefficients, natural order; shared, so changes made to it are what {@link #write()} codes. */
    public int[] getCoefficients() {
        // Not copied, so decodeLumaPlane also sees any change made through this array.
        return coeff;
    }

    /** The luminance quantisation table in natural order. */
    public int[] getLumaQuantNatural() {
        // A copy, so callers cannot alter the divisors that write() puts in DQT and
        // decodeLumaPlane multiplies by.
        return lumaQuant.clone();
    }

    /**
     * The luminance plane ({@code width * height}, 0..255) as a decoder would show it from the
     * current coefficients. J-UNIWARD measures its costs on this decompressed cover, not on the
     * original pixels.
     */
    public double[] decodeLumaPlane() {
        double[] plane = new double[width * height];
        double[] freq = new double[64];
        double[] spatial = new double[64];
        for (int my = 0; my < mcuRows; my++) {
            for (int mx = 0; mx < mcuCols; mx++) {
                for (int v = 0; v < 2; v++) {
                    for (int h = 0; h < 2; h++) {
                        int x0 = mx * 16 + h * 8, y0 = my * 16 + v * 8;
                        // Skips luma blocks lying wholly in the padding; with width 100 the right
                        // block of the last MCU column (x0 = 104) is never decoded.
                        if (x0 >= width || y0 >= height) continue;
                        int off = (my * mcuCols + mx) * 384 + (v * 2 + h) * 64;
                        // Dequantises in natural order, the order both coeff and lumaQuant use.
                        for (int i = 0; i < 64; i++) freq[i] = coeff[off + i] * (double) lumaQuant[i];
                        InverseDct.idct8x8(freq, spatial);
                        // Partial edge blocks are clipped to the image; +128 undoes the level
                        // shift before clamping to the 0..255 range a decoder outputs.
                        for (int r = 0; r < 8 && y0 + r < height; r++)
                            for (int c = 0; c < 8 && x0 + c < width; c++)
                                plane[(y0 + r) * width + x0 + c] = Math.max(0, Math.min(255, spatial[r * 8 + c] + 128));
                    }
                }
            }
        }
        return plane;
    }

    /** Huffman-codes the current coefficients into a complete baseline JPEG file. */
    public byte[] write() {
        // Initial size is only a hint; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(coeff.length / 4 + 1024);
        out.write(0xFF);
        out.write(0xD8);

        // JFIF 1.01, no units, 1:1 pixel aspect, no thumbnail.
        out.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0});

        // Segment lengths count their own two length bytes: each DQT table is one id byte plus 64
        // eight-bit entries, so 2 + 2*65 = 132.
        marker(out, 0xDB, 2 + 2 * 65);
        out.write(0x00);
        // The file holds tables in zigzag order, hence the lookup into the natural-order arrays;
        // scaledTable keeps entries at most 255, so each fits one byte.
        for (int z = 0; z < 64; z++) out.write(lumaQuant[ZIGZAG_TO_NATURAL[z]]);
        out.write(0x01);
        for (int z = 0; z < 64; z++) out.write(chromaQuant[ZIGZAG_TO_NATURAL[z]]);

        // SOF0 length 17 = 2 length bytes, precision, 2 height, 2 width, the component count and 3
        // components of 3 bytes.
        marker(out, 0xC0, 17);
        out.write(8);
        out.write(height >> 8);
        out.write(height);
        out.write(width >> 8);
        out.write(width);
        out.write(3);
        // Per component: id, sampling factors and quantisation table; luma gets twice the chroma
        // sampling in each direction and table 0, matching the four Y blocks per MCU.
        out.writeBytes(new byte[] {1, 0x22, 0, 2, 0x11, 1, 3, 0x11, 1});

        JPEGHuffmanTable[] tables = {
            JPEGHuffmanTable.StdDCLuminance, JPEGHuffmanTable.StdACLuminance,
            JPEGHuffmanTable.StdDCChrominance, JPEGHuffmanTable.StdACChrominance};
        // Table class in the high nibble (0 DC, 1 AC) and id in the low nibble, in the same order
        // as tables.
        int[] classId = {0x00, 0x10, 0x01, 0x11};
        int dhtLen = 2;
        // Each table adds its class byte, 16 code-length counts and its symbols.
        for (JPEGHuffmanTable t : tables) dhtLen += 17 + t.getValues().length;
        marker(out, 0xC4, dhtLen);
        for (int i = 0; i < 4; i++) {
            out.write(classId[i]);
            for (short l : tables[i].getLengths()) out.write(l);
            for (short v : tables[i].getValues()) out.write(v);
        }

        // SOS length 12 = 2, the component count, 3 pairs of id and DC/AC selectors, and 3
        // spectral bytes that select the full 0..63 range with no successive approximation.
        marker(out, 0xDA, 12);
        out.writeBytes(new byte[] {3, 1, 0x00, 2, 0x11, 3, 0x11, 0, 63, 0});

        Huffman dcY = new Huffman(tables[0]), acY = new Huffman(tables[1]);
        Huffman dcC = new Huffman(tables[2]), acC = new Huffman(tables[3]);
        BitWriter bw = new BitWriter(out);
        // DC is coded as the difference from the previous block of the same component; with no
        // restart markers the predictors start at 0 once and carry through the whole scan.
        int predY = 0, predCb = 0, predCr = 0;
        for (int m = 0; m < mcuCols * mcuRows; m++) {
            int base = m * 384;
            // Order must match the constructor's layout and the SOS: four Y blocks, then Cb, then
            // Cr per MCU; Cb and Cr share tables but not predictors.
            for (int b = 0; b < 4; b++) predY = encodeBlock(bw, base + b * 64, predY, dcY, acY);
            predCb = encodeBlock(bw, base + 256, predCb, dcC, acC);
            predCr = encodeBlock(bw, base + 320, predCr, dcC, acC);
        }
        // Completes the final partial byte before EOI; without it up to 7 trailing bits would
        // never be written.
        bw.flush();

        out.write(0xFF);
        out.write(0xD9);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------

    private static int[] scaledTable(JPEGQTable base, int quality) {
        // Out-of-range quality is clamped rather than rejected.
        int q = Math.max(1, Math.min(100, quality));
        // IJG scaling: quality 10 gives 5000/10 = 500 percent, quality 75 gives 200 - 150 = 50
        // percent, and quality 50 leaves the base table as it is.
        int scale = q < 50 ? 5000 / q : 200 - 2 * q;
        int[] t = base.getTable();
        // Rounds to nearest and keeps entries in 1..255, so no divisor is zero and each fits an
        // 8-bit DQT entry; 16 at scale 50 gives (800+50)/100 = 8.
        for (int i = 0; i < 64; i++) t[i] = Math.max(1, Math.min(255, (t[i] * scale + 50) / 100));
        return t;
    }

    /** Averages a 16x16 chroma area down to one 8x8 block. */
    private static void subsample(double[] plane16, double[] block) {
        for (int r = 0; r < 8; r++)
            for (int c = 0; c < 8; c++) {
                // i is the top-left sample of the 2x2 group at row 2r, column 2c of the 16-wide
                // plane; +1, +16 and +17 are its right, lower and diagonal neighbours.
                int i = r * 32 + c * 2;
                block[r * 8 + c] = (plane16[i] + plane16[i + 1] + plane16[i + 16] + plane16[i + 17]) / 4;
            }
    }

    /** Forward DCT of a level-shifted block, quantised into {@code dst[off..off+63]}. */
    private static void forward(double[] block, int[] quant, int[] dst, int off) {
        double[] tmp = new double[64];
        for (int r = 0; r < 8; r++)
            for (int u = 0; u < 8; u++) {
                double s = 0;
                // First pass transforms each row; the second transforms each column of that
                // result, giving DCT times block times DCT transposed.
                for (int x = 0; x < 8; x++) s += block[r * 8 + x] * DCT[u][x];
                tmp[r * 8 + u] = s;
            }
        for (int v = 0; v < 8; v++)
            for (int u = 0; u < 8; u++) {
                double s = 0;
                for (int r = 0; r < 8; r++) s += DCT[v][r] * tmp[r * 8 + u];
                // Math.round rounds halves upward, so 2.5 becomes 3 but -2.5 becomes -2.
                dst[off + v * 8 + u] = (int) Math.round(s / quant[v * 8 + u]);
            }
    }

    private int encodeBlock(BitWriter bw, int off, int pred, Huffman dc, Huffman ac) {
        // Worked case: DC 20 after a predictor of 17 gives diff 3, category 2, and then the two
        // bits 11.
        int diff = coeff[off] - pred;
        int size = category(diff);
        bw.put(dc.code[size], dc.length[size]);
        // Negatives go out as v - 1 cut to size bits, the ones' complement of |v|: -3 is category
        // 2 and is sent as 00.
        if (size > 0) bw.put(diff < 0 ? diff - 1 : diff, size);
        int run = 0;
        for (int z = 1; z < 64; z++) {
            int v = coeff[off + ZIGZAG_TO_NATURAL[z]];
            if (v == 0) {
                run++;
                continue;
            }
            // A run of more than 15 zeros needs one ZRL symbol (0xF0) per 16: 20 zeros before a
            // value send one ZRL, then run 4 in that value's symbol.
            while (run > 15) {
                bw.put(ac.code[0xF0], ac.length[0xF0]);
                run -= 16;
            }
            int s = category(v);
            // Run in the high nibble, category in the low: run 4 before -3 gives symbol 0x42.
            int rs = (run << 4) | s;
            bw.put(ac.code[rs], ac.length[rs]);
            bw.put(v < 0 ? v - 1 : v, s);
            run = 0;
        }
        // EOB is sent only when zeros trail; a block whose zigzag position 63 is non-zero ends
        // without it.
        if (run > 0) bw.put(ac.code[0x00], ac.length[0x00]);
        // The raw DC becomes the predictor for the next block of the same component.
        return coeff[off];
    }

    /** Number of bits of |v|, the JPEG magnitude category. */
    private static int category(int v) {
        // Zero gives 0, so a zero DC diff sends only its category code; 5 (binary 101) and -5 both
        // give 3.
        return 32 - Integer.numberOfLeadingZeros(Math.abs(v));
    }

    private static void marker(ByteArrayOutputStream out, int marker, int length) {
        out.write(0xFF);
        out.write(marker);
        // Big-endian 16-bit length; write keeps only the low byte of each int.
        out.write(length >> 8);
        out.write(length);
    }

    /** Code words of one table, by symbol (JPEG Annex C). */
    private static final class Huffman {
        final int[] code = new int[256];
        final int[] length = new int[256];

        Huffman(JPEGHuffmanTable t) {
            short[] lengths = t.getLengths();
            short[] values = t.getValues();
            // Canonical codes: codes of one length are consecutive, and the counter doubles on
            // moving to the next length, so one 2-bit code and two 3-bit codes come out as 00, 010
            // and 011.
            int c = 0, k = 0;
            for (int len = 1; len <= 16; len++) {
                for (int i = 0; i < lengths[len - 1]; i++) {
                    // Indexed by symbol value, so for AC tables code[0xF0] is ZRL and code[0x00]
                    // is EOB.
                    code[values[k]] = c++;
                    length[values[k]] = len;
                    k++;
                }
                c <<= 1;
            }
        }
    }

    /** MSB-first bit packer with 0xFF byte stuffing. */
    private static final class BitWriter {
        private final ByteArrayOutputStream out;
        private long acc;
        private int n;

        BitWriter(ByteArrayOutputStream out) {
            this.out = out;
        }

        void put(int bits, int count) {
            // Appends the low count bits below the pending ones; the mask drops the sign extension
            // that negative magnitudes bring.
            acc = (acc << count) | (bits & ((1L << count) - 1));
            n += count;
            while (n >= 8) {
                // Emits the oldest 8 pending bits; bits already sent stay higher in acc and are
                // cut off by the 0xFF mask.
                int b = (int) (acc >> (n - 8)) & 0xFF;
                out.write(b);
                // The zero after each 0xFF tells a decoder it is data, not a marker.
                if (b == 0xFF) out.write(0);
                n -= 8;
            }
        }

        /** Pads the last byte with 1 bits, as the standard asks. */
        void flush() {
            // With n bits pending, 8 - n one bits complete the byte: n = 3 adds 11111.
            if (n > 0) put(0x7F, 8 - n);
        }
    }
}
