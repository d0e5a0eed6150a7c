package com.bralelix.steganography.jpeg;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Carries selected metadata segments (EXIF APP1, XMP APP1, ICC APP2) from a source JPEG
 * into the freshly encoded destination JPEG.
 *
 * <p>All other source segments are ignored, and in the copied EXIF segment the link to
 * the thumbnail IFD1 is cleared.
 *
 * <p><b>Contract:</b> {@link #preserveMetadata(byte[], byte[])} <b>never throws</b>: on
 * any error, missing input or missing segment, the original destination JPEG is returned
 * unchanged. It operates purely on segment bytes - it does not decode or re-encode image
 * pixels, and the encoded file's own segments and scan data are left byte-for-byte intact.
 */
public final class JpegMetadataSplicer {

	private JpegMetadataSplicer() {
	}

	private static final int MARKER_SOI = 0xD8;
	private static final int MARKER_SOS = 0xDA;
	private static final int MARKER_APP0 = 0xE0;
	private static final int MARKER_APP1 = 0xE1;
	private static final int MARKER_APP2 = 0xE2;

	/** EXIF APP1 identifier payload: "Exif\0\0". */
	private static final byte[] SIG_EXIF = {0x45, 0x78, 0x69, 0x66, 0x00, 0x00};
	/** XMP APP1 identifier payload. */
	private static final byte[] SIG_XMP = "http://ns.adobe.com/xap/1.0/\u0000".getBytes(StandardCharsets.US_ASCII);
	/** ICC APP2 identifier payload. */
	private static final byte[] SIG_ICC = "ICC_PROFILE\u0000".getBytes(StandardCharsets.US_ASCII);

	/** EXIF Orientation tag (0x0112). */
	private static final int EXIF_TAG_ORIENTATION = 0x0112;

	/**
	 * Returns the encoded JPEG with the source's metadata segments spliced in.
	 *
	 * @param sourceJpeg   the original JPEG bytes (may be null)
	 * @param encodedJpeg  the newly encoded output JPEG bytes (may be null)
	 * @return the destination JPEG with source metadata carried over, or the destination
	 *         unchanged if anything is missing or goes wrong. Never throws; never null if
	 *         {@code encodedJpeg} is non-null.
	 */
	public static byte[] preserveMetadata(byte[] sourceJpeg, byte[] encodedJpeg) {
		try {
			if (sourceJpeg == null || encodedJpeg == null)
				return encodedJpeg;
			if (!isJpeg(sourceJpeg) || !isJpeg(encodedJpeg))
				return encodedJpeg;

			List<byte[]> segments = extractMetadataSegments(sourceJpeg);
			if (segments.isEmpty())
				return encodedJpeg;

			return splice(encodedJpeg, segments);
		} catch (Throwable t) {
			return encodedJpeg;
		}
	}

	private static boolean isJpeg(byte[] b) {
		return b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == MARKER_SOI;
	}

	/**
	 * Walks the source JPEG segment list and returns the chosen metadata segments
	 * (EXIF orientation-normalised, XMP, ICC) as raw {@code FFxx len data} byte chunks.
	 * Stops at SOS or a frame header: everything after that belongs to the image data.
	 */
	static List<byte[]> extractMetadataSegments(byte[] src) {
		List<byte[]> exif = new ArrayList<>();
		List<byte[]> xmp = new ArrayList<>();
		List<byte[]> icc = new ArrayList<>();

		int p = 2; // past SOI
		while (p + 4 <= src.length && (src[p] & 0xFF) == 0xFF) {
			int marker = src[p + 1] & 0xFF;

			if (marker == 0xFF) { // fill byte
				p++;
				continue;
			}
			if (marker == MARKER_SOI || marker == 0xD9) { // SOI / EOI (standalone, no payload)
				p += 2;
				continue;
			}
			// Stop at SOS or at any SOFn marker (0xC0..0xCF except DHT, JPG and DAC).
			if (marker == MARKER_SOS || (marker >= 0xC0 && marker <= 0xCF)
					&& marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
				break;
			}

			int len = ((src[p + 2] & 0xFF) << 8) | (src[p + 3] & 0xFF);
			if (len < 2 || p + 2 + len > src.length)
				break;

			int payload = p + 4;
			int payloadLen = len - 2;

			if (marker == MARKER_APP1 && startsWith(src, payload, payloadLen, SIG_EXIF)) {
				byte[] seg = copy(src, p, p + 2 + len);
				normalizeExif(seg);
				exif.add(seg);
			} else if (marker == MARKER_APP1 && startsWith(src, payload, payloadLen, SIG_XMP)) {
				xmp.add(copy(src, p, p + 2 + len));
			} else if (marker == MARKER_APP2 && startsWith(src, payload, payloadLen, SIG_ICC)) {
				icc.add(copy(src, p, p + 2 + len));
			}
			// everything else (other APPn, DQT, DHT...) is intentionally ignored -
			// it belongs to the source file's encoding, not to its metadata.

			p += 2 + len;
		}

		List<byte[]> out = new ArrayList<>();
		out.addAll(exif);
		out.addAll(xmp);
		out.addAll(icc);
		return out;
	}

	/**
	 * Inserts the metadata segments into the encoded JPEG immediately after the JFIF
	 * APP0 segment (if present), otherwise immediately after SOI. The encoded file's own
	 * segments are byte-for-byte untouched.
	 */
	static byte[] splice(byte[] encoded, List<byte[]> segments) {
		// Insert after APP0 if the encoded file has one, else right after SOI.
		int insertPos = 2;
		if (encoded.length >= 4 && (encoded[2] & 0xFF) == 0xFF && (encoded[3] & 0xFF) == MARKER_APP0) {
			int len = ((encoded[4] & 0xFF) << 8) | (encoded[5] & 0xFF);
			int app0End = 4 + len;
			if (app0End <= encoded.length)
				insertPos = app0End;
		}

		int extra = 0;
		for (byte[] s : segments)
			extra += s.length;

		byte[] out = new byte[encoded.length + extra];
		System.arraycopy(encoded, 0, out, 0, insertPos);
		int o = insertPos;
		for (byte[] s : segments) {
			System.arraycopy(s, 0, out, o, s.length);
			o += s.length;
		}
		System.arraycopy(encoded, insertPos, out, o, encoded.length - insertPos);
		return out;
	}

	// ------------------------------------------------------------------
	// EXIF Orientation normalisation
	// ------------------------------------------------------------------

	/**
	 * Forces the EXIF Orientation tag (0x0112) to 1 (no transform) and unlinks IFD1.
	 *
	 * <p>Given a whole APP1/Exif segment: walks IFD0, rewrites the Orientation value in
	 * place, and zeroes the "next IFD" pointer so the thumbnail IFD1 is no longer
	 * referenced. Silently a no-op on any unexpected structure.
	 */
	private static void normalizeExif(byte[] seg) {
		try {
			final int tiff = 10; // marker (2) + length (2) + Exif\0\0 (6) -> TIFF header start
			if (tiff + 8 > seg.length)
				return;

			boolean little;
			int b0 = seg[tiff] & 0xFF;
			int b1 = seg[tiff + 1] & 0xFF;
			if (b0 == 'I' && b1 == 'I')
				little = true;      // "II" little-endian
			else if (b0 == 'M' && b1 == 'M')
				little = false;     // "MM" big-endian
			else
				return;

			int ifd0Off = readInt(seg, tiff + 4, little);
			int ifd0 = tiff + ifd0Off;
			if (ifd0 + 2 > seg.length || ifd0 < tiff)
				return;

			int count = readShort(seg, ifd0, little);
			int entriesEnd = ifd0 + 2 + count * 12;
			if (entriesEnd + 4 > seg.length)
				return;

			for (int i = 0; i < count; i++) {
				int entry = ifd0 + 2 + i * 12;
				int tag = readShort(seg, entry, little);
				if (tag == EXIF_TAG_ORIENTATION) {
					// type (offset +2) and count (offset +4) are untouched; the value is
					// an inline SHORT at entry+8. Set it to 1 (no rotation/mirror).
					writeShort(seg, entry + 8, 1, little);
					seg[entry + 10] = 0;
					seg[entry + 11] = 0;
				}
			}

			// Drop the next-IFD pointer so the thumbnail IFD1 is not referenced.
			writeInt(seg, entriesEnd, 0, little);
		} catch (Throwable ignored) {
			// Best-effort only: a malformed Exif segment is spliced without further changes.
		}
	}

	// ------------------------------------------------------------------
	// Byte helpers
	// ------------------------------------------------------------------

	private static boolean startsWith(byte[] b, int off, int len, byte[] sig) {
		if (len < sig.length || off + sig.length > b.length)
			return false;
		for (int i = 0; i < sig.length; i++)
			if (b[off + i] != sig[i])
				return false;
		return true;
	}

	private static byte[] copy(byte[] src, int from, int to) {
		byte[] d = new byte[to - from];
		System.arraycopy(src, from, d, 0, d.length);
		return d;
	}

	private static int readShort(byte[] b, int o, boolean little) {
		int hi = b[o + (little ? 1 : 0)] & 0xFF;
		int lo = b[o + (little ? 0 : 1)] & 0xFF;
		return (hi << 8) | lo;
	}

	private static void writeShort(byte[] b, int o, int v, boolean little) {
		b[o + (little ? 0 : 1)] = (byte) (v & 0xFF);
		b[o + (little ? 1 : 0)] = (byte) ((v >> 8) & 0xFF);
	}

	private static int readInt(byte[] b, int o, boolean little) {
		int b0 = b[o] & 0xFF;
		int b1 = b[o + 1] & 0xFF;
		int b2 = b[o + 2] & 0xFF;
		int b3 = b[o + 3] & 0xFF;
		return little ? (b3 << 24) | (b2 << 16) | (b1 << 8) | b0
				: (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
	}

	private static void writeInt(byte[] b, int o, int v, boolean little) {
		if (little) {
			b[o] = (byte) (v & 0xFF);
			b[o + 1] = (byte) ((v >> 8) & 0xFF);
			b[o + 2] = (byte) ((v >> 16) & 0xFF);
			b[o + 3] = (byte) ((v >> 24) & 0xFF);
		} else {
			b[o] = (byte) ((v >> 24) & 0xFF);
			b[o + 1] = (byte) ((v >> 16) & 0xFF);
			b[o + 2] = (byte) ((v >> 8) & 0xFF);
			b[o + 3] = (byte) (v & 0xFF);
		}
	}

}
