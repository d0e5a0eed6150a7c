/*
 * Converts byte arrays to and from strings over a 62-character alphabet, using one of two layouts.
 * encode sends inputs up to 51,200 bytes through the BigInteger path and larger inputs through the
 * fixed-width chunk path. decode picks the path from the string's length alone, so the two
 * thresholds must keep each layout's output on its own side. Both paths share the alphabet, the
 * reverse lookup table and the long-based digit helpers.
 */
package com.bralelix.sse;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Hybrid Base62 codec that supports two modes:
 * - Chunked Mode (input >50KB)
 * - Batched Legacy Mode (input <=50KB)
 * Decoding picks the mode by the length of the encoded string.
 */
public final class HybridBase62 {

    /**
     * A digit's value is its index here, so '0' is zero and 'z' is 61. LOOKUP is built from this
     * order, so reordering it changes every encoded string.
     */
    private static final char[] ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

    private static final int BASE = ALPHABET.length;

    // 62^10: each legacy batch is emitted as exactly 10 characters
    private static final BigInteger BIG_BASE = BigInteger.valueOf(839299365868340224L);

    private static final int MAX_LEGACY_BYTES = 50 * 1024;
    /**
     * Legacy output for 51,200 bytes is about 68,800 characters. Chunked output for 51,201 bytes
     * is already 73,145 (7,314 ten-character chunks plus a five-character tail), so 70,000 lies
     * between them.
     */
    private static final int ROUTING_CHAR_THRESHOLD = 70000;
    
    private HybridBase62() {}
    
    private static final int[] LOOKUP = new int[128];
    static {
        // ASCII codes outside the alphabet stay -1.
        Arrays.fill(LOOKUP, -1);
        for (int i = 0; i < ALPHABET.length; i++) LOOKUP[ALPHABET[i]] = i;
    }
    
    // ---------------------------
    // PUBLIC API
    // ---------------------------
    
    public static String encode(byte[] data) {
    	// Null and empty input both give the empty string, which decode maps back to an empty
    	// array.
    	if (data == null || data.length == 0) return "";
        if (data.length <= MAX_LEGACY_BYTES) {
            return encodeBatchedLegacy(data);
        }
        return encodeChunked(data);
    }
    
    public static byte[] decode(String base62) {
    	if (base62 == null || base62.isEmpty()) return new byte[0];
        if (base62.length() > ROUTING_CHAR_THRESHOLD) {
            return decodeChunked(base62);
        }
        return decodeLegacy(base62);
    }

    // ---------------------------
    // 1. OPTIMIZED CHUNKED MODE
    // ---------------------------
    
    private static String encodeChunked(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 10 / 7 + 10);
        for (int i = 0; i < data.length; ) {
            // Seven bytes fit in 56 bits, which is below 62^10, so a full chunk fits in ten digits
            // of a non-negative long.
            int chunkByteLen = Math.min(7, data.length - i);
            
            // Speed optimization: Keep long accumulator to map precisely 
            long val = 0;
            for (int j = 0; j < chunkByteLen; j++) {
                val = (val << 8) | (data[i + j] & 0xFF);
            }
            
            String s = encodePrimitive(val);
            
            // Left-pad with zero digits up to the fixed character length of the chunk
            int targetLen = getExpectedCharLength(chunkByteLen);
            // targetLen shrinks with each pad, so the loop adds exactly targetLen minus s.length()
            // zeros. For example, an 8-digit value in a full chunk gets two.
            while (s.length() < targetLen) {
                sb.append(ALPHABET[0]);
                targetLen--;
            }
            sb.append(s);
            
            i += chunkByteLen;
        }
        return sb.toString();
    }

    private static byte[] decodeChunked(String base62) {
        // Seven bytes per ten characters, plus room for one tail chunk.
        byte[] result = new byte[(base62.length() * 7 / 10) + 7];
        int resultPos = 0;
        
        for (int i = 0; i < base62.length(); ) {
            int remaining = base62.length() - i;
            int chunkChars = Math.min(10, remaining);
            int expectedBytes = 7;
            
            // Handle tail precisely
            if (remaining < 10) {
                expectedBytes = getExpectedByteLength(remaining);
                chunkChars = remaining;
            }
            
            long val = decodePrimitiveToLong(base62, i, i + chunkChars);
            
            // Writes the value big-endian into the chunk's byte slots, in the same order
            // encodeChunked packed it.
            for (int k = expectedBytes - 1; k >= 0; k--) {
                result[resultPos + k] = (byte) (val & 0xFF);
                val >>>= 8;
            }
            resultPos += expectedBytes;
            i += chunkChars;
        }
        
        return Arrays.copyOf(result, resultPos);
    }

    // Strict logic mapping to guarantee output length consistency
    private static int getExpectedCharLength(int byteLen) {
        // Each count is the fewest base-62 digits that cover 2^(8*byteLen). For example, 2 bytes
        // need 3 digits because 62^2 = 3,844 is below 65,536 but 62^3 = 238,328 is not. All the
        // lengths differ, so getExpectedByteLength can invert them.
        switch(byteLen) {
            case 7: return 10;
            case 6: return 9;
            case 5: return 7;
            case 4: return 6;
            case 3: return 5;
            case 2: return 3;
            case 1: return 2;
            default: throw new IllegalArgumentException("Invalid chunk size");
        }
    }
    
    private static int getExpectedByteLength(int charLen) {
        switch(charLen) {
            case 10: return 7;
            case 9: return 6;
            case 7: return 5;
            case 6: return 4;
            case 5: return 3;
            case 3: return 2;
            case 2: return 1;
            default: throw new IllegalArgumentException("Invalid char chunk size: " + charLen);
        }
    }

    // ---------------------------
    // 2. BATCHED LEGACY MODE
    // ---------------------------
    
    private static String encodeBatchedLegacy(byte[] data) {
        // Signum 1 reads the bytes as an unsigned big-endian number.
        BigInteger n = new BigInteger(1, data);
        StringBuilder sb = new StringBuilder();

        while (n.compareTo(BigInteger.ZERO) > 0) {
            BigInteger[] div = n.divideAndRemainder(BIG_BASE);
            n = div[0]; // Quotient
            long remainder = div[1].longValue();
            // Digits are collected least significant first and reversed at the end. Lower groups
            // are padded to ten digits so that group boundaries hold. Only the most significant
            // group is left unpadded, so the result has no spurious leading digits.
            if (n.compareTo(BigInteger.ZERO) == 0) {
                String s = encodePrimitive(remainder);
                for (int i = s.length() - 1; i >= 0; --i) sb.append(s.charAt(i));
            } else {
                for (int i = 0; i < 10; ++i) {
                    sb.append(ALPHABET[(int) (remainder % BASE)]);
                    remainder /= BASE;
                }
            }
        }
        
        // BigInteger drops leading zero bytes, so each one is written back as a '0' digit that
        // lands at the front after the reverse. For example, {0, 1} gives "1", then "10", reversed
        // to "01".
        int leadingZeros = 0;
        for(byte b : data) {
            if (b == 0) leadingZeros++;
            else break;
        }
        for(int i=0; i<leadingZeros; i++) sb.append(ALPHABET[0]);
        
        return sb.reverse().toString();
    }

    private static byte[] decodeLegacy(String base62) {
        BigInteger result = BigInteger.ZERO;
        BigInteger BASE_BIG = BigInteger.valueOf(BASE);

        for (int i = 0; i < base62.length(); ++i) {
            char c = base62.charAt(i);
            // Horner evaluation: shift the running value by one base-62 digit, then add the next
            // digit.
            result = result.multiply(BASE_BIG).add(BigInteger.valueOf(LOOKUP[c]));
        }
        
        byte[] bytes = result.toByteArray();
        
        // toByteArray adds a zero byte when the top bit would otherwise read as negative, and that
        // byte is dropped here.
        boolean hasSignByte = bytes.length > 1 && bytes[0] == 0 && bytes[1] < 0;
        
        int leadingZeroChars = 0;
        // Each leading '0' character stands for one zero byte, so "01" decodes to {0, 1}.
        while (leadingZeroChars < base62.length() && base62.charAt(leadingZeroChars) == ALPHABET[0]) {
            leadingZeroChars++;
        }

        // An all-'0' string has value zero, whose toByteArray is a single zero byte, so it returns
        // that many zero bytes instead.
        if (leadingZeroChars == base62.length()) return new byte[leadingZeroChars];
        
        int finalStart = hasSignByte ? 1 : 0;
        int lengthWithoutSign = bytes.length - finalStart;
        
        byte[] finalResult = new byte[leadingZeroChars + lengthWithoutSign];
        System.arraycopy(bytes, finalStart, finalResult, leadingZeroChars, lengthWithoutSign);

        return finalResult;
    }
    
    // ---------------------------
	// SHARED HELPERS
	// ---------------------------
    
    private static String encodePrimitive(long value) {
		if (value == 0) return String.valueOf(ALPHABET[0]);
		// Fills from index 10 backwards. For example, 62 writes '0' then '1', leaves i at 8, and
		// returns "10".
		char[] buf = new char[11]; //at most 10 digits are written
	    int i = 10;
	    while (value > 0) {
	        buf[i--] = ALPHABET[(int) (value % BASE)];
	        value /= BASE;
	    }
	    return new String(buf, i + 1, 10 - i);
	}
	
	private static long decodePrimitiveToLong(String text, int i, int end) {
		// Ten digits reach at most 62^10 - 1, about 8.4e17, which fits in a long.
		long val = 0;
	    // Inlined base62 math logic strictly without moving to generic big integer
		for (int j = i; j < end; ++j) val = val * BASE + LOOKUP[text.charAt(j)];
		return val;
	}
	
	/**
     * Returns a regex that can be used to validate the encoded format
     */
    public static String getAlphabetRegex() {
    	return "^[0-9a-zA-Z]+$";
    }
	
}
