/*
 * Turns a message size, block size and seed attempt into the fixed parameters that the encoder and
 * decoder share, and converts them to and from a 32-byte descriptor. The constructor checks the
 * dimensions and computes the block count by rounding up. It then takes the dense count and seeds
 * from WirehairTools and maps the block size and block count to a structure class with a degree
 * range. Finally it derives the precode and packet-row seeds from a hash of all of these, offset
 * by the attempt. Both sides get identical parameters only when they build from the same three
 * inputs, which is what the descriptor carries.
 */
package com.bralelix.sse.recovery.wirehair;

/**
 * V2 profile: the parameters derived from message size, block size and
 * seed attempt.
 *
 * <p>Descriptor encoding:
 *
 * <pre>
 * bytes 0-3   magic ASCII "WHV2"
 * bytes 4-5   descriptor version uint16 LE  (1)
 * bytes 6-7   declared total size uint16 LE (32)
 * bytes 8-15  profile id uint64 LE          (PROFILE_ID_CERTIFIED_2026_07)
 * bytes 16-23 message bytes uint64 LE
 * bytes 24-27 block bytes uint32 LE
 * byte 28     attempt uint8 (0..255)
 * bytes 29-31 reserved, must be 0
 * </pre>
 */
final class V2Profile {

    /** Profile id written to descriptors. */
    static final long PROFILE_ID_CERTIFIED_2026_07 = 5415960886813981129L;

    /** Total descriptor size in bytes. */
    static final int DESCRIPTOR_BYTES = 32;

    /** Descriptor version. */
    static final int ENCODING_VERSION = 1;

    /** Maximum seed attempts encodable in the attempt byte. */
    static final int MAX_SEED_ATTEMPTS = 256;

    /** Salts deriving the precode and packet-row seeds. */
    static final long PRECODE_SEED_SALT = 8516979179917763439L;
    static final long RECOVERY_ROW_SEED_SALT = 8516995625096541797L;

    /** Dense and heavy row counts. */
    static final int DENSE_ROWS = 12;
    static final int HEAVY_ROWS = 12;
    static final int PACKET_MIX_COUNT = 3;

    static final int SOLVER_KS_BMAX_TOP16 = 1;
    static final int SOLVER_CANDIDATE_LIMIT = 16;

    /** Structure classes; each selects a degree range. */
    static final int STRUCT_LT_M1_C16 = 0;
    static final int STRUCT_LT_M1_C32 = 1;
    static final int STRUCT_LT_M1_C64 = 2;
    static final int STRUCT_LT_M2_C96 = 3;
    static final int STRUCT_ROBUST_D1_001_D2_003 = 4;
    static final int STRUCT_ROBUST_D1_001_D2_012 = 5;
    static final int STRUCT_RS_C001_D50_C128 = 6;
    static final int STRUCT_RS_C003_D10_C128 = 7;

    private static final int SMALL_MEDIUM_BLOCK_BYTES = 12288;
    private static final int MEDIUM_LARGE_BLOCK_BYTES = 327680;

    /**
     * Every field is assigned once in the constructor, so a profile never changes; a different
     * attempt means a new instance from withAttempt.
     */
    final long messageBytes;
    final int blockBytes;
    final int blockCount;
    final int attempt;
    final int denseCount;
    final int peelSeed;
    final int denseSeed;
    final int policyStructure;
    final int policyMinDegree;
    final int policyMaxDegree;
    final int sourceHits;
    /** Seed of the precode matrix for the selected attempt. */
    final long precodeSeed;
    /** Seed of the packet rows for the selected attempt. */
    final int packetPeelSeed;
    /** Precode rows = denseCount + dense rows + heavy rows. */
    final int precodeCount;
    /** Primes used when sampling source and precode columns. */
    final int sourcePrime;
    final int precodePrime;

    private V2Profile(long messageBytes, int blockBytes, int attempt) {
        if (messageBytes <= 0 || blockBytes <= 0) {
            throw new IllegalArgumentException("invalid dimensions");
        }
        // Ceiling division: 10000 message bytes in 4096-byte blocks gives 2 + 1 = 3 blocks.
        long count = messageBytes / blockBytes + (messageBytes % blockBytes != 0 ? 1 : 0);
        if (count < WirehairTools.MIN_N || count > WirehairTools.MAX_N) {
            throw new IllegalArgumentException("block count " + count
                    + " outside [2, 64000]");
        }
        // The attempt has to fit the single unsigned byte at descriptor offset 28.
        if (attempt < 0 || attempt >= MAX_SEED_ATTEMPTS) {
            throw new IllegalArgumentException("attempt");
        }
        this.messageBytes = messageBytes;
        this.blockBytes = blockBytes;
        this.blockCount = (int) count;
        this.attempt = attempt;
        int k = blockCount;
        denseCount = WirehairTools.getDenseCount(k);
        peelSeed = WirehairTools.getPeelSeed(k);
        denseSeed = WirehairTools.getDenseSeed(k, denseCount);
        policyStructure = selectStructure(classifyBlockBytes(blockBytes), classifyBlockCount(k));
        policyMinDegree = minDegree(policyStructure);
        policyMaxDegree = maxDegree(policyStructure);
        // Each source column hits 3 staircase rows from 10000 blocks upward and 2 below that;
        // V2Precode.build caps this at denseCount.
        sourceHits = k >= 10000 ? 3 : 2;
        // matrixSeed reads blockCount, blockBytes, peelSeed, denseSeed, denseCount, the degree
        // range and the structure, so this call must stay after all of them are assigned, or it
        // would hash default zeros.
        long baseSeed = matrixSeed(0, PRECODE_SEED_SALT);
        // Attempt 0 keeps the base seed and each further attempt adds a fixed step with long
        // wraparound, so each attempt value yields its own seed.
        precodeSeed = baseSeed + (long) attempt * -7046029254386353131L;
        long packetSeed64 = matrixSeed(0, RECOVERY_ROW_SEED_SALT);
        // Folds the 64-bit hash to 32 bits by XORing its high and low halves before the
        // per-attempt step is added.
        int basePacketSeed = (int) packetSeed64 ^ (int) (packetSeed64 >>> 32);
        packetPeelSeed = basePacketSeed + attempt * -1640531527;
        precodeCount = denseCount + DENSE_ROWS + HEAVY_ROWS;
        // Keeping k + precodeCount at or below 65535 bounds every intermediate column index, from
        // 0 to k + precodeCount - 1, below 65535.
        if (precodeCount < 2 || precodeCount > 65521
                || (long) k + precodeCount > 65535L) {
            throw new IllegalArgumentException("packet row domain invalid");
        }
        // Primes at or above the source and precode column counts, which V2PacketRows.row passes
        // to the column sampling.
        sourcePrime = WirehairTools.nextPrime16(k);
        precodePrime = WirehairTools.nextPrime16(precodeCount);
    }

    static V2Profile of(long messageBytes, int blockBytes, int attempt) {
        return new V2Profile(messageBytes, blockBytes, attempt);
    }

    /**
     * The constructor runs again, so every check and derived value is recomputed; with the same
     * size and block inputs only precodeSeed and packetPeelSeed change.
     */
    V2Profile withAttempt(int newAttempt) {
        return new V2Profile(messageBytes, blockBytes, newAttempt);
    }

    /** Data bytes of block/packet id (only the final message block may be shorter). */
    int packetDataBytes(int id) {
        // With 10000 bytes in 4096-byte blocks, block 2 holds 10000 - 2 * 4096 = 1808 bytes and
        // blocks 0 and 1 hold 4096 each.
        return id == blockCount - 1
                ? (int) (messageBytes - (long) (blockCount - 1) * blockBytes)
                : blockBytes;
    }

    // 64-bit avalanche mixer (SplitMix64 finalizer) for seed combination
    static long mix64(long x) {
        x ^= x >>> 30; x *= -4658895280553007687L;
        x ^= x >>> 27; x *= -7723592293110705685L;
        x ^= x >>> 31;
        return x;
    }

    /**
     * Each parameter is scaled by its own constant, mixed and XORed in, so changing any one of
     * them changes the seed; with rowCount 0, as both callers pass, that term is mix64(0) = 0.
     */
    long matrixSeed(int rowCount, long salt) {
        long seed = salt;
        seed ^= mix64(blockCount * -7046029254386353131L);
        seed ^= mix64(blockBytes * -4658895280553007687L);
        seed ^= mix64(rowCount * -7723592293110705685L);
        seed ^= mix64(peelSeed * -2960836687051489901L);
        seed ^= mix64(denseSeed * -6884282663029611473L);
        seed ^= mix64(denseCount * -1800455987208640293L);
        // Packs the minimum degree into the high 32 bits and the maximum into the low 32 bits, so
        // degree ranges 1..64 and 2..64 hash differently.
        seed ^= mix64(((long) policyMinDegree << 32) | policyMaxDegree);
        seed ^= mix64((1L << 52) | ((long) policyStructure << 16) | 1);
        return mix64(seed);
    }

    /**
     * Block-size class with integer boundaries:
     * small &lt; 12288 &le; medium &lt; 327680 &le; large.
     */
    private static int classifyBlockBytes(int blockBytes) {
        long bb = blockBytes & 0xFFFFFFFFL;
        if (bb < SMALL_MEDIUM_BLOCK_BYTES) return 0;
        if (bb < MEDIUM_LARGE_BLOCK_BYTES) return 1;
        return 2;
    }

    /** Block-count range band. */
    private static int classifyBlockCount(int k) {
        // Upper bounds are inclusive: k = 3200 is band 1 and k = 3201 is band 2.
        if (k <= 1000) return 0;
        if (k <= 3200) return 1;
        if (k <= 12000) return 2;
        return 3;
    }

    /**
     * Example: 4096-byte blocks (class 0) with k = 500 (band 0) select
     * STRUCT_ROBUST_D1_001_D2_012, which gives degrees 1 to 64.
     */
    private static int selectStructure(int byteClass, int band) {
        switch (byteClass) {
            case 0:
                switch (band) {
                    case 0: return STRUCT_ROBUST_D1_001_D2_012;
                    case 1: return STRUCT_LT_M1_C32;
                    case 2: return STRUCT_ROBUST_D1_001_D2_003;
                    default: return STRUCT_LT_M2_C96;
                }
            case 1:
                switch (band) {
                    case 0: return STRUCT_LT_M1_C16;
                    case 1: return STRUCT_LT_M1_C32;
                    case 2: return STRUCT_LT_M1_C64;
                    default: return STRUCT_RS_C001_D50_C128;
                }
            default:
                switch (band) {
                    case 0: return STRUCT_LT_M1_C16;
                    case 1: return STRUCT_LT_M1_C32;
                    case 2: return STRUCT_LT_M1_C64;
                    default: return STRUCT_RS_C003_D10_C128;
                }
        }
    }

    private static int minDegree(int structure) {
        return structure == STRUCT_LT_M2_C96 ? 2 : 1;
    }

    private static int maxDegree(int structure) {
        switch (structure) {
            case STRUCT_LT_M1_C16: return 16;
            case STRUCT_LT_M1_C32: return 32;
            case STRUCT_LT_M1_C64:
            case STRUCT_ROBUST_D1_001_D2_003:
            case STRUCT_ROBUST_D1_001_D2_012:
                return 64;
            case STRUCT_LT_M2_C96: return 96;
            default: return 128;
        }
    }

    /**
     * Bytes 29 to 31 stay zero from array creation, which is what fromDescriptor requires; the
     * attempt is already limited to 0..255, so the byte cast loses nothing.
     */
    byte[] toDescriptor() {
        byte[] d = new byte[DESCRIPTOR_BYTES];
        d[0] = 'W'; d[1] = 'H'; d[2] = 'V'; d[3] = 0x32;
        put16(d, 4, ENCODING_VERSION);
        put16(d, 6, DESCRIPTOR_BYTES);
        put64(d, 8, PROFILE_ID_CERTIFIED_2026_07);
        put64(d, 16, messageBytes);
        put32(d, 24, blockBytes);
        d[28] = (byte) attempt;
        return d;
    }

    /**
     * The header checks run before any field is read, and the constructor then checks the message
     * and block sizes and the block count.
     */
    static V2Profile fromDescriptor(byte[] d, int off, int len) {
        if (d == null || len != DESCRIPTOR_BYTES) {
            throw new IllegalArgumentException("descriptor size");
        }
        if (!(d[off] == 'W' && d[off + 1] == 'H' && d[off + 2] == 'V' && d[off + 3] == 0x32)) {
            throw new IllegalArgumentException("descriptor magic");
        }
        if (get16(d, off + 4) != ENCODING_VERSION) {
            throw new IllegalArgumentException("descriptor version");
        }
        if (get16(d, off + 6) != DESCRIPTOR_BYTES) {
            throw new IllegalArgumentException("descriptor declared size");
        }
        if (get64(d, off + 8) != PROFILE_ID_CERTIFIED_2026_07) {
            throw new IllegalArgumentException("unsupported profile");
        }
        if (d[off + 29] != 0 || d[off + 30] != 0 || d[off + 31] != 0) {
            throw new IllegalArgumentException("reserved bytes");
        }
        long messageBytes = get64(d, off + 16);
        int blockBytes = get32(d, off + 24);
        // get32 returns a signed int, so a stored block size of 2^31 or more reads as negative and
        // is rejected here; a negative message size is rejected by the constructor.
        if (blockBytes <= 0) throw new IllegalArgumentException("block bytes");
        // Masking reads the attempt byte unsigned, so a stored 0xFF becomes attempt 255 rather
        // than -1.
        return new V2Profile(messageBytes, blockBytes, d[off + 28] & 0xFF);
    }

    /**
     * The whole array must be exactly DESCRIPTOR_BYTES long, because the length is passed as len.
     */
    static V2Profile fromDescriptor(byte[] d) {
        return fromDescriptor(d, 0, d.length);
    }

    /**
     * Little-endian: the low byte goes first, so 32 is written as 0x20 0x00.
     */
    private static void put16(byte[] d, int o, int v) {
        d[o] = (byte) v; d[o + 1] = (byte) (v >>> 8);
    }
    private static void put32(byte[] d, int o, int v) {
        for (int i = 0; i < 4; i++) d[o + i] = (byte) (v >>> (8 * i));
    }
    private static void put64(byte[] d, int o, long v) {
        for (int i = 0; i < 8; i++) d[o + i] = (byte) (v >>> (8 * i));
    }
    private static int get16(byte[] d, int o) {
        return (d[o] & 0xFF) | ((d[o + 1] & 0xFF) << 8);
    }
    private static int get32(byte[] d, int o) {
        int v = 0;
        // Reads from the highest address down, so d[o] ends up as the least significant byte:
        // bytes 01 00 00 00 give 1.
        for (int i = 3; i >= 0; i--) v = (v << 8) | (d[o + i] & 0xFF);
        return v;
    }
    private static long get64(byte[] d, int o) {
        long v = 0;
        for (int i = 7; i >= 0; i--) v = (v << 8) | (d[o + i] & 0xFF);
        return v;
    }
}
