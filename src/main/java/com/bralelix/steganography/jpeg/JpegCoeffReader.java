/*
 * Parses a baseline JPEG up to its first scan and Huffman-decodes that scan into raw quantized DCT
 * coefficients, without dequantizing or undoing the zigzag order. readCoefficients drives the
 * work. First parseMarkers fills the frame, Huffman, quantization and restart state held in
 * fields. Then the scan loop pulls bits through nextBit, huffDecode and huffReceive, which share
 * the input stream and bit buffer. The result holds every 64-coefficient block in decoding order,
 * plus the frame geometry and per-component quantization tables. Calls on one instance share these
 * fields, so they must not overlap.
 */
package com.bralelix.steganography.jpeg;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class JpegCoeffReader {

    /**
     * count is the number of entries filled, always a multiple of 64. It can be less than
     * coefficients.length when a scan covers only some of the frame's components.
     */
    public static final class CoeffData {
        public final int[] coefficients;
        public final int count;
        public final int width, height;
        public final int numComponents;
        public final int[] hSamp, vSamp;
        public final int[][] quantTables;

        CoeffData(int[] coefficients, int count, int w, int h, int nc,
                  int[] hs, int[] vs, int[][] qt) {
            this.coefficients = coefficients;
            this.count = count;
            this.width = w; this.height = h;
            this.numComponents = nc;
            this.hSamp = hs; this.vSamp = vs;
            this.quantTables = qt;
        }
    }

    private int imageWidth, imageHeight;
    private int numComponents;

    /**
     * Per-component data from SOF0, each array of length numComponents and indexed in frame order.
     * Sampling factors are 1 to 4 and table selectors 0 to 3.
     */
    private int[] compId, compH, compV, compQtId;

    /**
     * Indexed by DQT table id 0 to 3; a slot stays null until a DQT defines it.
     */
    private final int[][] quantTables = new int[4][];

    /**
     * Huffman tables are indexed by id * 2 + class, so DC tables sit at even slots and AC tables
     * at odd ones; for example, AC table 1 is slot 3.
     */
    private final int[][] huffVal     = new int[4][];
    private final int[][] huffMinCode = new int[4][];
    private final int[][] huffMaxCode = new int[4][];
    private final int[][] huffValPtr  = new int[4][];

    /**
     * Number of MCUs between restart markers; zero means no restarts.
     */
    private int restartInterval = 0;

    private InputStream input;
    /**
     * bitBuffer holds the current entropy byte and bitsLeft counts its unread bits, which are
     * taken from the most significant end.
     */
    private int bitBuffer;
    private int bitsLeft;

    public CoeffData readCoefficients(byte[] jpegData) throws IOException {
        return readCoefficients(new ByteArrayInputStream(jpegData));
    }

    public CoeffData readCoefficients(InputStream is) throws IOException {
        DataInputStream dis = new DataInputStream(new BufferedInputStream(is));

        // Only a DRI marker in this image sets the interval; a reused reader's last one must not
        // carry over.
        restartInterval = 0;
        parseMarkers(dis);

        // Only SOF0 sets compId, so null here means no baseline frame header came before the scan.
        if (compId == null)
            throw new IOException("SOS before SOF0");

        this.input = dis;
        this.bitBuffer = 0;
        this.bitsLeft = 0;

        // parseMarkers stops right after the SOS marker code, so this skips the SOS length; the
        // fields that follow are read one by one instead.
        read16(dis);

        int sosNs = dis.readUnsignedByte();
        int[] sosTd = new int[sosNs];
        int[] sosTa = new int[sosNs];
        int[] sosCompIdx = new int[sosNs];

        for (int i = 0; i < sosNs; i++) {
            int cs = dis.readUnsignedByte();
            int tdta = dis.readUnsignedByte();
            sosTd[i] = tdta >> 4;
            sosTa[i] = tdta & 0xF;
            // Only ids 0 and 1 are accepted, the same ids parseDHT allows.
            if (sosTd[i] > 1 || sosTa[i] > 1)
                throw new IOException("Invalid Huffman table selector in SOS");

            // Maps the scan's component id to its index in frame order; an id not listed in SOF0
            // stays -1 and is rejected.
            sosCompIdx[i] = -1;
            for (int j = 0; j < numComponents; j++) {
                if (compId[j] == cs) { sosCompIdx[i] = j; break; }
            }
            if (sosCompIdx[i] < 0)
                throw new IOException("SOS references unknown component " + cs);
        }

        // Skips the spectral selection and successive approximation bytes, because a baseline scan
        // decodes all 64 coefficients in one pass.
        dis.readUnsignedByte();
        dis.readUnsignedByte();
        dis.readUnsignedByte();

        int maxH = 0, maxV = 0;
        for (int i = 0; i < numComponents; i++) {
            maxH = Math.max(maxH, compH[i]);
            maxV = Math.max(maxV, compV[i]);
        }
        int mcuWidth  = maxH * 8;
        int mcuHeight = maxV * 8;
        // Ceiling division covers partial MCUs at the right and bottom edges. For example, 4:2:0
        // with Y at 2x2 gives 16x16 MCUs, and a width of 100 gives (100 + 15) / 16 = 7 columns.
        int xMCUs = (imageWidth  + mcuWidth  - 1) / mcuWidth;
        int yMCUs = (imageHeight + mcuHeight - 1) / mcuHeight;

        // Counts blocks over all frame components, e.g. 4 + 1 + 1 = 6 for that 4:2:0 layout.
        int blocksPerMCU = 0;
        for (int i = 0; i < numComponents; i++)
            blocksPerMCU += compH[i] * compV[i];
        // A scan of one component is non-interleaved (T.81 A.2.2): its MCU is one block whatever
        // the sampling factors, and the blocks run in rows over the component's own grid of
        // ceil(ceil(X * H / Hmax) / 8) by ceil(ceil(Y * V / Vmax) / 8) blocks.
        boolean oneBlockMCU = sosNs == 1;
        if (oneBlockMCU) {
            int ci = sosCompIdx[0];
            // Example with a width of 100 and maxH 2: Y gives (200 + 1) / 2 = 100 pixels, or 13
            // blocks across; Cb gives (100 + 1) / 2 = 50 pixels, or 7 blocks.
            xMCUs = ((imageWidth  * compH[ci] + maxH - 1) / maxH + 7) / 8;
            yMCUs = ((imageHeight * compV[ci] + maxV - 1) / maxV + 7) / 8;
            blocksPerMCU = 1;
        }
        // Computed as a long so large header dimensions can't wrap, and capped so the array length
        // fits in an int.
        long totalCoeffsLong = (long) xMCUs * yMCUs * blocksPerMCU * 64L;
        if (totalCoeffsLong > Integer.MAX_VALUE - 8)
            throw new IOException("Image dimensions too large");
        int totalCoeffs = (int) totalCoeffsLong;
        int[] coeffs = new int[totalCoeffs];
        int pos = 0;

        // Each DC value is coded as a difference from the previous block of the same component, so
        // each component keeps its own predictor.
        int[] pred = new int[numComponents];
        int mcuCount = 0;
        int[] zz = new int[64];

        for (int my = 0; my < yMCUs; my++) {
            for (int mx = 0; mx < xMCUs; mx++) {

                for (int sc = 0; sc < sosNs; sc++) {
                    int ci = sosCompIdx[sc];
                    // Converts the SOS selectors to the id * 2 + class slots that parseDHT filled.
                    int dcTbl = sosTd[sc] * 2;
                    int acTbl = sosTa[sc] * 2 + 1;

                    // An interleaved scan visits each component's V by H blocks per MCU in row
                    // order; a one-component scan takes one block per MCU.
                    for (int v = 0; v < (oneBlockMCU ? 1 : compV[ci]); v++) {
                        for (int h = 0; h < (oneBlockMCU ? 1 : compH[ci]); h++) {

                            // The DC symbol is the bit count of the difference; a count of zero
                            // means no extra bits and a zero difference.
                            int t = huffDecode(dcTbl);
                            int diff = (t == 0) ? 0 : huffReceive(t);
                            // When t is 0, the shift 1 << -1 acts as 1 << 31, a negative value, so
                            // v stays 0.
                            diff = huffExtend(diff, t);
                            zz[0] = pred[ci] + diff;
                            pred[ci] = zz[0];

                            // zz is reused for every block, so AC values from the previous block
                            // must be cleared first.
                            for (int k = 1; k < 64; k++) zz[k] = 0;
                            int k = 1;
                            while (k < 64) {
                                // Each AC symbol packs a zero run in its high nibble and a bit
                                // count in its low nibble; e.g. 0x32 skips three zeros and then
                                // reads a 2-bit value.
                                int rs = huffDecode(acTbl);
                                int ssss = rs & 0xF;
                                int rrrr = rs >> 4;
                                if (ssss == 0) {
                                    // ZRL skips 16 zeros, anything else ends the block
                                    if (rrrr == 15) { k += 16; continue; }
                                    break;
                                }
                                k += rrrr;
                                if (k > 63) throw new IOException("Invalid AC coefficient index");
                                zz[k] = huffReceive(ssss);
                                zz[k] = huffExtend(zz[k], ssss);
                                k++;
                            }

                            // This can trigger when SOS lists a component twice, which gives an
                            // MCU more blocks than blocksPerMCU counted.
                            if (pos > coeffs.length - 64)
                                throw new IOException("Scan contains more blocks than frame");
                            // Blocks are stored in zigzag order, as decoded.
                            System.arraycopy(zz, 0, coeffs, pos, 64);
                            pos += 64;
                        }
                    }
                }

                mcuCount++;
                // After restartInterval MCUs the stream is byte-aligned at a marker. Leftover bits
                // are dropped, all predictors reset to zero, and the marker is consumed before
                // decoding resumes.
                if (restartInterval > 0 && mcuCount == restartInterval) {
                    mcuCount = 0;
                    bitsLeft = 0;
                    for (int i = 0; i < numComponents; i++) pred[i] = 0;
                    skipRestartMarker();
                }
            }
        }

        // Each component gets its own copy of its table, or 64 zeros if no DQT defined it, so
        // callers can't alter the reader's tables.
        int[][] qtClone = new int[numComponents][];
        for (int i = 0; i < numComponents; i++) {
            int tq = compQtId[i];
            qtClone[i] = quantTables[tq] != null ? quantTables[tq].clone() : new int[64];
        }

        return new CoeffData(coeffs, pos, imageWidth, imageHeight, numComponents,
                compH.clone(), compV.clone(), qtClone);
    }

    /**
     * Reads segments from SOI until SOS and fills the frame, table and restart state. It returns
     * with the stream just past the SOS marker code, and fails at EOI or when a byte that should
     * start a marker isn't 0xFF.
     */
    private void parseMarkers(DataInputStream dis) throws IOException {
        int marker = dis.readUnsignedByte();
        if (marker != 0xFF || dis.readUnsignedByte() != 0xD8) {
            throw new IOException("Not a JPEG file (missing SOI)");
        }

        while (true) {
            int ff = dis.readUnsignedByte();
            if (ff != 0xFF) throw new IOException("Expected marker, got 0x" + Integer.toHexString(ff));
            marker = dis.readUnsignedByte();

            while (marker == 0xFF) marker = dis.readUnsignedByte();

            // Only SOF0, DHT, DQT and DRI are parsed. Every other segment, including other frame
            // types, is skipped using its length field, which counts its own two bytes.
            switch (marker) {
                case 0xC0: parseSOF0(dis); break;
                case 0xC4: parseDHT(dis); break;
                case 0xDB: parseDQT(dis); break;
                case 0xDD: parseDRI(dis); break;
                case 0xDA: return;
                case 0xD9: throw new IOException("Unexpected EOI before SOS");
                default:
                    int len = read16(dis);
                    dis.skipBytes(len - 2);
                    break;
            }
        }
    }

    /**
     * Skips the segment length and the sample precision, then reads height before width, the order
     * the header uses.
     */
    private void parseSOF0(DataInputStream dis) throws IOException {
        read16(dis);
        dis.readUnsignedByte();
        imageHeight = read16(dis);
        imageWidth  = read16(dis);
        numComponents = dis.readUnsignedByte();
        if (numComponents == 0)
            throw new IOException("SOF0 has no components");

        compId   = new int[numComponents];
        compH    = new int[numComponents];
        compV    = new int[numComponents];
        compQtId = new int[numComponents];

        for (int i = 0; i < numComponents; i++) {
            compId[i] = dis.readUnsignedByte();
            int hv = dis.readUnsignedByte();
            compH[i] = hv >> 4;
            compV[i] = hv & 0xF;
            compQtId[i] = dis.readUnsignedByte();
            // A factor of zero would make the MCU size zero and divide by zero later, and a
            // selector above 3 would index past quantTables.
            if (compH[i] < 1 || compH[i] > 4 || compV[i] < 1 || compV[i] > 4)
                throw new IOException("Invalid sampling factors in SOF0");
            if (compQtId[i] > 3)
                throw new IOException("Invalid quantization table selector in SOF0");
        }
    }

    /**
     * One DHT segment may hold several tables, so tables are read until the segment length is used
     * up.
     */
    private void parseDHT(DataInputStream dis) throws IOException {
        int len = read16(dis) - 2;

        while (len > 0) {
            int tcth = dis.readUnsignedByte(); len--;
            int tc = tcth >> 4;
            int th = tcth & 0xF;
            if (tc > 1 || th > 1)
                throw new IOException("Invalid Huffman table class or id");
            // For example, class 1 (AC) with id 1 lands in slot 3.
            int tblIdx = th * 2 + tc;

            int[] bits = new int[17];
            int totalCodes = 0;
            for (int i = 1; i <= 16; i++) {
                bits[i] = dis.readUnsignedByte(); len--;
                totalCodes += bits[i];
            }

            int[] vals = new int[totalCodes];
            for (int i = 0; i < totalCodes; i++) {
                vals[i] = dis.readUnsignedByte(); len--;
            }
            huffVal[tblIdx] = vals;

            // Lists each code's length in order and ends with a 0 sentinel; e.g. counts 0, 2, 1
            // for lengths 1 to 3 give sizes 2, 2, 3, 0.
            int[] huffSize = new int[totalCodes + 1];
            int p = 0;
            for (int l = 1; l <= 16; l++)
                for (int j = 0; j < bits[l]; j++)
                    huffSize[p++] = l;
            huffSize[p] = 0;

            // Builds canonical codes: consecutive values within one length, shifted left when the
            // length grows. Sizes 2, 2, 3 give codes 00, 01, 100.
            int[] huffCode = new int[totalCodes + 1];
            int code = 0, si = huffSize[0]; p = 0;
            while (huffSize[p] != 0) {
                while (huffSize[p] == si) huffCode[p++] = code++;
                code <<= 1; si++;
            }

            // For each length, minCode and maxCode bound its codes and valPtr indexes its first
            // value in vals. A maxCode of -1 marks an unused length, so decoding always reads
            // another bit past it. In the example above, length 2 spans 0..1 at index 0 and length
            // 3 spans 4..4 at index 2.
            int[] minCode   = new int[17];
            int[] maxCode   = new int[18];
            int[] valPtr    = new int[17];
            int j = 0;
            for (int i = 1; i <= 16; i++) {
                if (bits[i] == 0) { maxCode[i] = -1; }
                else {
                    valPtr[i] = j;
                    minCode[i] = huffCode[j];
                    j += bits[i] - 1;
                    maxCode[i] = huffCode[j];
                    j++;
                }
            }
            huffMinCode[tblIdx] = minCode;
            huffMaxCode[tblIdx] = maxCode;
            huffValPtr[tblIdx]  = valPtr;
        }
    }

    private void parseDQT(DataInputStream dis) throws IOException {
        int len = read16(dis) - 2;

        while (len > 0) {
            int pqtq = dis.readUnsignedByte(); len--;
            int pq = pqtq >> 4;
            int tq = pqtq & 0xF;
            if (tq > 3)
                throw new IOException("Invalid quantization table id");
            // Entries are kept in segment order; pq 0 means 8-bit entries, and any other value
            // means 16-bit entries.
            int[] table = new int[64];
            for (int i = 0; i < 64; i++) {
                if (pq == 0) { table[i] = dis.readUnsignedByte(); len--; }
                else         { table[i] = read16(dis); len -= 2; }
            }
            quantTables[tq] = table;
        }
    }

    /**
     * Skips the segment length; an interval of 0 turns restart handling off.
     */
    private void parseDRI(DataInputStream dis) throws IOException {
        read16(dis);
        restartInterval = read16(dis);
    }

    /**
     * Adds one bit at a time until the code is no larger than the largest code of its length, then
     * offsets from that length's first code into vals. For example, bits 1, 0, 0 reach code 4 at
     * length 3, which gives index 2 + 4 - 4 = 2.
     */
    private int huffDecode(int tblIdx) throws IOException {
        if (huffMaxCode[tblIdx] == null)
            throw new IOException("Undefined Huffman table");
        int code = nextBit();
        int i = 1;
        while (code > huffMaxCode[tblIdx][i]) {
            code = (code << 1) | nextBit();
            i++;
            if (i > 16) throw new IOException("Invalid Huffman code (>16 bits)");
        }
        int j = huffValPtr[tblIdx][i] + code - huffMinCode[tblIdx][i];
        return huffVal[tblIdx][j];
    }

    /**
     * Reads nBits bits, most significant first; nBits 0 returns 0.
     */
    private int huffReceive(int nBits) throws IOException {
        int v = 0;
        for (int i = 0; i < nBits; i++) v = (v << 1) | nextBit();
        return v;
    }

    /**
     * Maps a t-bit magnitude to its signed value, where codes below 2^(t-1) are negative. For
     * example, t 3 with v 2 gives 2 - 8 + 1 = -5, while v 6 stays 6.
     */
    private static int huffExtend(int v, int t) {
        int vt = 1 << (t - 1);
        if (v < vt) v += (-1 << t) + 1;
        return v;
    }

    /**
     * Refills one byte at a time. After a 0xFF byte, the next byte is read and dropped as the zero
     * byte stuffed into entropy data.
     */
    private int nextBit() throws IOException {
        if (bitsLeft == 0) {
            bitBuffer = input.read();
            if (bitBuffer < 0) throw new IOException("Unexpected end of entropy data");
            // skip the stuffed byte after 0xFF
            if (bitBuffer == 0xFF) { input.read(); }
            bitsLeft = 8;
        }
        bitsLeft--;
        return (bitBuffer >> bitsLeft) & 1;
    }

    /**
     * Called with bitsLeft already 0; reads the 0xFF and then the marker code byte.
     */
    private void skipRestartMarker() throws IOException {
        int b1 = input.read();
        if (b1 == 0xFF) input.read();
    }

    /**
     * Big-endian, the byte order of all JPEG segment fields.
     */
    private static int read16(DataInputStream dis) throws IOException {
        int hi = dis.readUnsignedByte();
        int lo = dis.readUnsignedByte();
        return (hi << 8) | lo;
    }
}
