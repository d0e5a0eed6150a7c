/*
 * Holds a parsed recovery container and the binary rules for writing and reading it. As parse
 * enforces it, the layout is a 64-byte head, then the parity blocks of all segments back to back,
 * then one 48-byte table entry per segment, then a flat index of 32-bit CRCs, then an 88-byte
 * trailer ending in the magic. The encode methods fill each record with the little-endian put
 * helpers and close it with a CRC over its leading bytes. parse works backwards from a given end
 * offset: trailer first, then head, table and index, checking record CRCs and a SHA-256 before
 * building Segments whose indexEntry locates their CRCs.
 */
package com.bralelix.sse.recovery;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.CRC32;

/**
 * The recovery container: parity data plus a self-framing descriptor
 * (trailer, table, hashed index, fixed header). Offsets are
 * container-internal; the embedder supplies the base.
 */
public final class RecoveryContainer {

    /**
     * Stored at head offset 0 and trailer offset 80; missing at the trailer means no container,
     * missing at the head means damage.
     */
    public static final byte[] MAGIC = {'P', 'F', 'T', 'E', 'R', 'E', 'C', '1'};
    public static final int VERSION = 1;

    /**
     * Head layout: magic 0-7, version 8, flags 9, level 10, block size 12, segment size 16,
     * profile id 24, name hash 32-47, CRC of bytes 0-59 at 60.
     */
    public static final int HEAD_BYTES = 64;
    /**
     * Trailer layout: table offset 0, index offset 8, container length 16, protected length 24,
     * segment count 32, flags 36, structure hash 40-71, CRC of bytes 0-71 at 72, magic 80-87.
     */
    public static final int TRAIL_BYTES = 88;
    /**
     * Table entry layout: region offset 0, recovery block count 8, descriptor 12-43, CRC of bytes
     * 0-43 at 44.
     */
    public static final int TABLE_ENTRY_BYTES = 48;
    /**
     * parse reads only the message length at descriptor offset 16 and the block size at offset 24;
     * the other bytes are carried as they are.
     */
    public static final int DESCRIPTOR_BYTES = 32;

    /** flag bit: the container is embedded in the protected file */
    public static final int FLAG_EMBEDDED = 0x01;
    /** flag bit: the container is stored externally */
    public static final int FLAG_EXTERNAL = 0x02;

    /**
     * Taken from the trailer on parse, not from head byte 9.
     */
    public final int flags;
    /**
     * Head byte 10 read unsigned, so 0 to 255.
     */
    public final int levelPercent;
    public final int nominalBlockBytes;
    public final long nominalSegmentBytes;
    public final byte[] nameHash; // 16
    /** Number of bytes covered by the protection. */
    public final long protectedLength;
    /** Total container length in bytes (head to trailer inclusive). */
    public final long containerLength;
    public final Segment[] segments;
    /** CRCs of the source blocks followed by the CRCs of the recovery blocks, per segment (flat). */
    public final int[] crcIndex;
    public final byte[] structureHash; // 32 (SHA-256 over header + table + index)

    /** One protected region: its blocks and the derived parity locations. */
    public static final class Segment {
        public final int index;
        public final long regionOffset;
        public final long messageBytes;
        public final int blockBytes;
        public final int blockCount;
        public final int recoveryBlocks;
        public final byte[] descriptor;

        // container-internal layout
        public final long recoveryOffset;  // offset of the parity blocks within the container
        public final int indexEntry;       // offset (in entries) within crcIndex

        Segment(int index, long regionOffset, long messageBytes, int blockBytes,
                int recoveryBlocks, byte[] descriptor, long recoveryOffset, int indexEntry) {
            this.index = index;
            this.regionOffset = regionOffset;
            this.messageBytes = messageBytes;
            this.blockBytes = blockBytes;
            // Ceiling division: 10000 message bytes with 4096-byte blocks give (10000 + 4095) /
            // 4096 = 3 blocks.
            this.blockCount = (int) ((messageBytes + blockBytes - 1) / blockBytes);
            this.recoveryBlocks = recoveryBlocks;
            this.descriptor = descriptor;
            this.recoveryOffset = recoveryOffset;
            this.indexEntry = indexEntry;
        }

        /**
         * Only the last block is short; in the example above block 2 holds 10000 - 2 * 4096 = 1808
         * bytes. block must lie in 0 to blockCount - 1.
         */
        public int sourceBlockBytes(int block) {
            return block == blockCount - 1
                    ? (int) (messageBytes - (long) (blockCount - 1) * blockBytes)
                    : blockBytes;
        }
    }

    RecoveryContainer(int flags, int levelPercent, int nominalBlockBytes, long nominalSegmentBytes,
                      byte[] nameHash, long protectedLength, long containerLength,
                      Segment[] segments, int[] crcIndex, byte[] structureHash) {
        this.flags = flags;
        this.levelPercent = levelPercent;
        this.nominalBlockBytes = nominalBlockBytes;
        this.nominalSegmentBytes = nominalSegmentBytes;
        this.nameHash = nameHash;
        this.protectedLength = protectedLength;
        this.containerLength = containerLength;
        this.segments = segments;
        this.crcIndex = crcIndex;
        this.structureHash = structureHash;
    }

    /* ---------- CRC index access (per segment) ---------- */

    public int sourceCrc(Segment s, int block) {
        // A segment's source CRCs fill entries indexEntry to indexEntry + blockCount - 1; the
        // block-check stream compares them with the int-truncated CRC32 of each content block.
        return crcIndex[s.indexEntry + block];
    }

    public int recoveryCrc(Segment s, int r) {
        // Recovery CRCs follow the segment's source CRCs, so parity block r sits blockCount
        // entries further on.
        return crcIndex[s.indexEntry + s.blockCount + r];
    }

    /** Total parity bytes. */
    public long totalRecoveryBytes() {
        // For a parsed container this equals tableOffset minus HEAD_BYTES, because parse requires
        // the parity to fill exactly that gap.
        long n = 0;
        for (Segment s : segments) {
            n += (long) s.recoveryBlocks * s.blockBytes;
        }
        return n;
    }

    public boolean isEmbedded() {
        // Only this bit is tested, so flags with both bits set still count as embedded.
        return (flags & FLAG_EMBEDDED) != 0;
    }

    /* ---------- encoding primitives (little-endian) ---------- */

    static void put16(byte[] d, int o, int v) {
        d[o] = (byte) v;
        d[o + 1] = (byte) (v >>> 8);
    }

    /**
     * Least significant byte first: 0x04030201 is stored as 01 02 03 04.
     */
    static void put32(byte[] d, int o, int v) {
        for (int i = 0; i < 4; i++) {
            d[o + i] = (byte) (v >>> (8 * i));
        }
    }

    static void put64(byte[] d, int o, long v) {
        for (int i = 0; i < 8; i++) {
            d[o + i] = (byte) (v >>> (8 * i));
        }
    }

    static int get16(byte[] d, int o) {
        return (d[o] & 0xff) | ((d[o + 1] & 0xff) << 8);
    }

    static int get32(byte[] d, int o) {
        int v = 0;
        // Builds from the highest byte down, so bytes 01 02 03 04 give 0x04030201, the inverse of
        // put32.
        for (int i = 3; i >= 0; i--) {
            v = (v << 8) | (d[o + i] & 0xff);
        }
        return v;
    }

    static long get64(byte[] d, int o) {
        long v = 0;
        for (int i = 7; i >= 0; i--) {
            v = (v << 8) | (d[o + i] & 0xff);
        }
        return v;
    }

    static int crc32(byte[] d, int off, int len) {
        CRC32 c = new CRC32();
        c.update(d, off, len);
        // Narrowed to int so it compares directly with the signed value get32 returns for the same
        // 32 bits.
        return (int) c.getValue();
    }

    static MessageDigest sha256() {
        try {
            // SHA-256 is required on every Java platform, so this wrap is not expected to fire.
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** First 16 bytes of SHA-256 over the UTF-8 name. */
    public static byte[] nameHash(String fileName) {
        byte[] h = new byte[16];
        if (fileName == null) {
            return h; // absent name: zeros
        }
        byte[] full = sha256().digest(fileName.getBytes(StandardCharsets.UTF_8));
        System.arraycopy(full, 0, h, 0, 16);
        return h;
    }

    /* ---------- container assembly (encode side) ---------- */

    static boolean hasMagic(byte[] d, int off) {
        for (int i = 0; i < 8; i++) {
            if (d[off + i] != MAGIC[i]) {
                return false;
            }
        }
        return true;
    }

    static byte[] encodeHead(int flags, int levelPercent, int blockBytes, long segmentBytes,
                             long profileId, byte[] nameHash) {
        byte[] h = new byte[HEAD_BYTES];
        System.arraycopy(MAGIC, 0, h, 0, 8);
        h[8] = (byte) VERSION;
        h[9] = (byte) flags;
        h[10] = (byte) levelPercent;
        put32(h, 12, blockBytes);
        put64(h, 16, segmentBytes);
        put64(h, 24, profileId);
        System.arraycopy(nameHash, 0, h, 32, 16);
        // The CRC also covers bytes 11 and 48-59, which are never written and stay zero.
        put32(h, 60, crc32(h, 0, 60));
        return h;
    }

    static byte[] encodeTableEntry(long regionOffset, int recoveryBlocks, byte[] descriptor) {
        byte[] e = new byte[TABLE_ENTRY_BYTES];
        put64(e, 0, regionOffset);
        put32(e, 8, recoveryBlocks);
        System.arraycopy(descriptor, 0, e, 12, DESCRIPTOR_BYTES);
        put32(e, 44, crc32(e, 0, 44));
        return e;
    }

    static byte[] encodeTrail(long tableOffset, long indexOffset, long containerLength,
                              long protectedLength, int segmentCount, int flags, byte[] structureHash) {
        byte[] t = new byte[TRAIL_BYTES];
        put64(t, 0, tableOffset);
        put64(t, 8, indexOffset);
        put64(t, 16, containerLength);
        put64(t, 24, protectedLength);
        put32(t, 32, segmentCount);
        put32(t, 36, flags);
        System.arraycopy(structureHash, 0, t, 40, 32);
        // Bytes 76-79 stay zero and lie outside the CRC, as does the magic.
        put32(t, 72, crc32(t, 0, 72));
        System.arraycopy(MAGIC, 0, t, 80, 8);
        return t;
    }

    /* ---------- parsing (self-framing from the trailer) ---------- */

    /** Cheap tail check: does the last 8 bytes carry the container magic? */
    public static boolean tailHasMagic(byte[] tail, int off, int len) {
        // Only the last eight bytes are examined; a true result does not promise that parse
        // succeeds.
        return len >= 8 && hasMagic(tail, off + len - 8);
    }

    /**
     * Parses and validates a complete container assumed to END at byte
     * {@code end} in {@code src} (exclusive). Corruption inside fails the
     * respective hash/crc check. Returns null when the range is too short or
     * no container magic is found at that end - a recognizable magic with
     * damaged or inconsistent fields THROWS (that is corruption, not absence).
     */
    public static RecoveryContainer parse(RegionSource src, long end) throws IOException {
        // A range this short cannot hold a container, so it counts as absence rather than damage.
        if (end < HEAD_BYTES + TRAIL_BYTES) {
            return null;
        }
        byte[] t = new byte[TRAIL_BYTES];
        src.readFully(end - TRAIL_BYTES, t, 0, TRAIL_BYTES);
        // Magic is tested before the CRC so unrelated data ending at end yields null instead of an
        // exception.
        if (!hasMagic(t, 80)) {
            return null;
        }
        if (get32(t, 72) != crc32(t, 0, 72)) {
            throw new IOException("recovery trailer damaged (crc)");
        }
        long tableOffset = get64(t, 0);
        long indexOffset = get64(t, 8);
        long containerLength = get64(t, 16);
        long protectedLength = get64(t, 24);
        int segmentCount = get32(t, 32);
        int flags = get32(t, 36);
        byte[] structureHash = new byte[32];
        System.arraycopy(t, 40, structureHash, 0, 32);

        // These bounds keep later reads in range: containerLength at most end keeps start
        // non-negative, and the index offset must lie before the trailer.
        if (containerLength < HEAD_BYTES + TRAIL_BYTES
                || containerLength > end
                || segmentCount <= 0
                || tableOffset < HEAD_BYTES
                || indexOffset < tableOffset
                || indexOffset > containerLength - TRAIL_BYTES) {
            throw new IOException("recovery trailer damaged (fields)");
        }
        // The head position comes from the claimed length, so a wrong length fails on the head
        // magic or CRC below.
        long start = end - containerLength;
        byte[] h = new byte[HEAD_BYTES];
        src.readFully(start, h, 0, HEAD_BYTES);
        if (!hasMagic(h, 0)) {
            throw new IOException("recovery header damaged (magic)");
        }
        if (get32(h, 60) != crc32(h, 0, 60)) {
            throw new IOException("recovery header damaged (crc)");
        }
        if (h[8] != VERSION) {
            throw new IOException("unsupported recovery container version " + h[8]);
        }
        int level = h[10] & 0xff;
        int nominalBlockBytes = get32(h, 12);
        long nominalSegmentBytes = get64(h, 16);
        byte[] nameHash = new byte[16];
        System.arraycopy(h, 32, nameHash, 0, 16);

        // Long arithmetic avoids overflow; with 2 segments the table is 96 bytes, so indexOffset
        // must equal tableOffset + 96.
        long tableBytes = (long) segmentCount * TABLE_ENTRY_BYTES;
        long indexBytes = containerLength - TRAIL_BYTES - indexOffset;
        // The index must be a positive whole number of 4-byte CRCs that fits one array.
        if (tableOffset + tableBytes != indexOffset
                || indexBytes <= 0 || indexBytes % 4 != 0 || indexBytes > Integer.MAX_VALUE) {
            throw new IOException("recovery trailer damaged (layout)");
        }
        byte[] table = new byte[(int) tableBytes];
        src.readFully(start + tableOffset, table, 0, table.length);
        byte[] index = new byte[(int) indexBytes];
        src.readFully(start + indexOffset, index, 0, index.length);
        // Index entries carry no CRC of their own, so this digest over head, table and index is
        // their only check.
        MessageDigest md = sha256();
        md.update(h);
        md.update(table);
        md.update(index);
        if (!MessageDigest.isEqual(md.digest(), structureHash)) {
            throw new IOException("recovery index damaged (hash)");
        }

        Segment[] segments = new Segment[segmentCount];
        // parity blocks follow the header directly
        long recoveryOffset = HEAD_BYTES;
        int indexEntry = 0;
        int totalEntries = index.length / 4;
        // Each segment's parity starts where the previous one ended and its index entries follow
        // the previous segment's; the running totals are checked after the loop.
        for (int s = 0; s < segmentCount; s++) {
            int eo = s * TABLE_ENTRY_BYTES;
            if (get32(table, eo + 44) != crc32(table, eo, 44)) {
                throw new IOException("recovery segment table damaged");
            }
            long regionOffset = get64(table, eo);
            int r = get32(table, eo + 8);
            byte[] desc = new byte[DESCRIPTOR_BYTES];
            System.arraycopy(table, eo + 12, desc, 0, DESCRIPTOR_BYTES);
            long messageBytes = get64(desc, 16);
            int blockBytes = get32(desc, 24);
            // Regions must end within the protected length, so block offsets derived from
            // regionOffset stay inside the protected data.
            if (messageBytes <= 0 || blockBytes <= 0 || r < 0
                    || regionOffset < 0 || regionOffset + messageBytes > protectedLength) {
                throw new IOException("recovery segment " + s + " damaged");
            }
            Segment seg = new Segment(s, regionOffset, messageBytes, blockBytes, r, desc,
                    recoveryOffset, indexEntry);
            segments[s] = seg;
            // e.g. r = 2 with 4096-byte blocks advances the parity offset by 8192.
            recoveryOffset += (long) r * blockBytes;
            indexEntry += seg.blockCount + r;
            // Fails early so an oversized count stops before later segments are built.
            if (indexEntry > totalEntries) {
                throw new IOException("recovery index too short");
            }
        }
        // Parity must end exactly at the table and the entries must use the whole index; any gap
        // or overlap counts as damage.
        if (recoveryOffset != tableOffset || indexEntry != totalEntries) {
            throw new IOException("recovery layout mismatch");
        }
        // Decoded once so sourceCrc and recoveryCrc are plain array lookups.
        int[] crcs = new int[totalEntries];
        for (int i = 0; i < totalEntries; i++) {
            crcs[i] = get32(index, 4 * i);
        }
        return new RecoveryContainer(flags, level, nominalBlockBytes, nominalSegmentBytes,
                nameHash, protectedLength, containerLength, segments, crcs, structureHash);
    }
}
