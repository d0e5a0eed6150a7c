package com.bralelix.steganography.stego;

/**
 * "Encrypted Share Link" format.
 *
 * <p>A shareable encrypted link is a Base62 payload placed after a fixed
 * prefix, split into hyphen-separated chunks and closed by a terminator.
 *
 * <p><b>URL format</b>:
 * <pre>
 * [PREFIX]&lt;base62, chunked with '-'&gt;~
 * </pre>
 */
public final class EncryptedUrlBuilder {

    private EncryptedUrlBuilder() {}

    /** Share-page prefix. */
    public static final String PREFIX = "https://share.example/#";

    /** Terminator character appended to every link. */
    public static final char TERMINATOR = '~';

    /** Chunk size before a hyphen is inserted. Pure cosmetic. */
    public static final int CHUNK_SIZE = 50;

    /**
     * Build the shareable encrypted link from the Base62-encoded payload.
     *
     * @param base62 Base62 payload (ASCII).
     * @return a shareable URL starting with {@link #PREFIX} and ending with
     *         {@code ~}; chunked with hyphens.
     */
    public static String buildShareableUrl(String base62) {
        // Chunking counts from the start of the prefix, so the first chunk includes the prefix.
        // Hyphen positions depend on the combined length.
        String raw = PREFIX + base62;
        int rawLen = raw.length();
        // Pre-size: raw + one hyphen per chunk + 1 tilde
        StringBuilder sb = new StringBuilder(rawLen + rawLen / CHUNK_SIZE + 1);
        int i = 0;
        while (i < rawLen) {
            int end = Math.min(i + CHUNK_SIZE, rawLen);
            sb.append(raw, i, end);
            i = end;
            // No hyphen follows the last chunk. A raw length of exactly 100 gets one hyphen, not
            // two.
            if (i < rawLen) {
                sb.append('-');
            }
        }
        sb.append(TERMINATOR);
        return sb.toString();
    }

    /**
     * Check whether a string looks like one of our encrypted URLs (starts with
     * {@link #PREFIX}).
     */
    public static boolean isEncryptedUrl(String url) {
        // The trim matches the one in parseToBase62, so pasted whitespace does not defeat
        // detection.
        return url != null && url.trim().startsWith(PREFIX);
    }

    /**
     * Extract the Base62 payload from a shareable URL, reversing
     * {@link #buildShareableUrl(String)} (strips prefix and trailing tilde).
     *
     * <p>Accepts both the full URL and the bare Base62 body.
     *
     * @param url user-pasted URL string (trimmed here).
     * @return the cleaned Base62 body with chunking hyphens removed. Returns
     *         {@code null} if the input is null.
     */
    public static String parseToBase62(String url) {
        if (url == null) return null;
        String body = url.trim();

        // Strip everything up to and including the fragment marker, if present.
        int fragIdx = body.indexOf('#');
        if (fragIdx >= 0) {
            body = body.substring(fragIdx + 1);
        }

        // Strip one trailing terminator.
        int len = body.length();
        // Only one terminator is removed, so "~~" leaves one '~' in the body.
        if (len > 0 && body.charAt(len - 1) == TERMINATOR) {
            body = body.substring(0, len - 1);
        }

        // Remove chunking hyphens.
        return body.replace("-", "");
    }
}
