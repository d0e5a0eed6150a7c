package com.bralelix.steganography.stego;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Payload helper for encoding text or file into byte array for steganographic
 * embedding, and decoding it back into text or file.
 *
 * <p>Encoding scheme:
 * <pre>
 * File:  [0xFF][nameLen:2 bytes LE][filename UTF-8][file data]
 * Text:  [UTF-8 text bytes]
 * </pre>
 *
 * <p>The 0xFF marker is used by {@link #decode(byte[])} to distinguish the two formats:
 * <ul>
 *   <li>Starts with {@code 0xFF} — file payload</li>
 *   <li>Anything else — plain text payload</li>
 * </ul>
 */
public class PayloadHelper {

    /**
     * 0xFF never occurs in UTF-8, so the output of encodeText never starts with the marker.
     */
    private static final int FILE_MARKER = 0xFF;

    /**
     * Encode plain text for embedding.
     *
     * @param text the text to embed
     * @return UTF-8 encoded bytes
     */
    public static byte[] encodeText(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Encode a file (filename + data) for embedding.
     *
     * @param filename the original filename (UTF-8)
     * @param fileData raw file bytes
     * @return encoded payload with marker, length, filename, and data
     */
    public static byte[] encodeFile(String filename, byte[] fileData) {
        byte[] nameBytes = filename.getBytes(StandardCharsets.UTF_8);
        // The two-byte length field holds 0–65535. Only the low 16 bits of nameLen are written.
        int nameLen = nameBytes.length;

        // [0xFF][nameLen:2 bytes LE][name UTF-8][file data]
        byte[] payload = new byte[1 + 2 + nameLen + fileData.length];
        payload[0] = (byte) FILE_MARKER;
        // Example: nameLen 300 is stored as 0x2C, 0x01.
        payload[1] = (byte) (nameLen & 0xFF);
        payload[2] = (byte) ((nameLen >> 8) & 0xFF);
        System.arraycopy(nameBytes, 0, payload, 3, nameLen);
        System.arraycopy(fileData, 0, payload, 3 + nameLen, fileData.length);

        return payload;
    }

    /**
     * Decode a payload — auto-detects text vs file.
     *
     * @param raw the extracted payload bytes
     * @return a {@link PayloadResult} containing text or file data
     */
    public static PayloadResult decode(byte[] raw) {
        if (raw == null || raw.length == 0) {
            // Null or empty input decodes to empty text rather than failing.
            return PayloadResult.text("");
        }

        // At least three bytes are needed to read the length. If the stated name runs past the
        // end, decoding falls back to text.
        if ((raw[0] & 0xFF) == FILE_MARKER && raw.length >= 3) {
            // Potential file payload
            int nameLen = (raw[1] & 0xFF) | ((raw[2] & 0xFF) << 8);
            if (3 + nameLen <= raw.length) {
                String filename = new String(raw, 3, nameLen, StandardCharsets.UTF_8);
                // The file data may be empty when the payload ends right after the name.
                byte[] fileData = Arrays.copyOfRange(raw, 3 + nameLen, raw.length);
                return PayloadResult.file(filename, fileData);
            }
        }

        // Plain text
        return PayloadResult.text(new String(raw, StandardCharsets.UTF_8));
    }

    // ==================== DATA CLASS ====================

    /**
     * Result of decoding a payload.
     */
    public static class PayloadResult {
        public final boolean isFile;
        public final String text; // non-null for text payloads
        public final String filename; // non-null for file payloads
        public final byte[] fileData; // non-null for file payloads

        private PayloadResult(boolean isFile, String text, String filename, byte[] fileData) {
            this.isFile = isFile;
            this.text = text;
            this.filename = filename;
            this.fileData = fileData;
        }

        public static PayloadResult text(String text) {
            return new PayloadResult(false, text, null, null);
        }

        public static PayloadResult file(String filename, byte[] data) {
            return new PayloadResult(true, null, filename, data);
        }

        @Override
        public String toString() {
            if (isFile) {
                return "File[" + filename + ", " + fileData.length + " bytes]";
            }
            // Text longer than 50 characters is shown cut to 50, followed by "...".
            return "Text[" + (text.length() > 50 ? text.substring(0, 50) + "..." : text) + "]";
        }
    }
}
