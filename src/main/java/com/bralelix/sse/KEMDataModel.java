package com.bralelix.sse;

import java.util.ArrayList;
import java.util.List;

/**
 * KEMDataModel - Data model for ML-KEM key pair and encapsulated secret storage.
 * Supports ML-KEM-512, ML-KEM-768 and ML-KEM-1024.
 *
 * All binary content (public key, private key, ciphertext, shared secret) is stored
 * strictly in its chosen encoding (Base64 or HEX) in the string fields.
 *
 * Text block format:
 * <pre>
 * #🔑# KEM - [Algorithm Name] #🔑#
 *
 * ENCODING: [Base64 / HEX]
 *
 * PUBLIC KEY:
 * [data]
 *
 * PRIVATE KEY:
 * [data]
 *
 * SHARED SECRET:
 * [data]
 *
 * ENCAPSULATED SECRET:
 * [data]
 *
 * NOTE:
 * [user comment]
 * </pre>
 */
public class KEMDataModel {

	// Variant constants
	public static final int VARIANT_ML_KEM_512 = 0;
	/**
	 * Variant values index VARIANT_DISPLAY_NAMES and the three length tables, so their order must
	 * match those arrays.
	 */
	public static final int VARIANT_ML_KEM_768 = 1;
	public static final int VARIANT_ML_KEM_1024 = 2;

	// Encoding constants
	public static final int ENCODING_BASE64 = 0;
	/**
	 * Encoding values index ENCODING_DISPLAY_NAMES, so the order must match.
	 */
	public static final int ENCODING_HEX = 1;

	// Header
	public static final String HEADER_PATTERN = "#🔑# KEM - ";
	public static final String HEADER_SUFFIX = " #🔑#";

	// Display names
	private static final String[] VARIANT_DISPLAY_NAMES = {
		"ML-KEM-512", "ML-KEM-768", "ML-KEM-1024"
	};
	private static final String[] ENCODING_DISPLAY_NAMES = {
		"Base64", "HEX"
	};

	// Expected byte lengths per variant
	private static final int[] PUBLIC_KEY_LENGTHS = {800, 1184, 1568};
	/**
	 * Byte lengths per variant, indexed by the variant constant (512, 768, 1024).
	 */
	private static final int[] SECRET_KEY_LENGTHS = {1632, 2400, 3168};
	private static final int[] CIPHERTEXT_LENGTHS  = {768, 1088, 1568};
	private static final int SHARED_SECRET_LENGTH  = 32;

	// Data fields — all values stored as raw encoded strings (same encoding as encoding field)
	private int variant = VARIANT_ML_KEM_1024;
	/**
	 * A parsed block with no ENCODING section keeps this HEX default.
	 */
	private int encoding = ENCODING_HEX;

	private String publicKey = "";
	private String privateKey = "";
	private String sharedSecret = "";
	private String encapsulatedSecret = "";
	private String note = "";

	// =================================================================================================================

	// Getters and setters

	public int getVariant() { return variant; }
	/**
	 * No range check here; an out-of-range variant makes later table lookups and toTextBlock throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setVariant(int variant) { this.variant = variant; }

	public int getEncoding() { return encoding; }
	public void setEncoding(int encoding) { this.encoding = encoding; }

	public String getPublicKey() { return publicKey; }
	public void setPublicKey(String publicKey) { this.publicKey = publicKey; }

	public String getPrivateKey() { return privateKey; }
	public void setPrivateKey(String privateKey) { this.privateKey = privateKey; }

	/** Returns shared secret in its chosen encoding (Base64 or HEX). */
	public String getSharedSecret() { return sharedSecret; }
	/** Accepts shared secret in its chosen encoding (Base64 or HEX). */
	public void setSharedSecret(String sharedSecret) { this.sharedSecret = sharedSecret; }

	public String getEncapsulatedSecret() { return encapsulatedSecret; }
	public void setEncapsulatedSecret(String encapsulatedSecret) { this.encapsulatedSecret = encapsulatedSecret; }

	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }

	/** Returns display name for given variant. */
	public static String getVariantDisplayName(int variant) {
		return VARIANT_DISPLAY_NAMES[variant];
	}

	/** Returns display name for given encoding. */
	public static String getEncodingDisplayName(int encoding) {
		return ENCODING_DISPLAY_NAMES[encoding];
	}

	/** Returns current algorithm name string. */
	public String getAlgorithmName() {
		return VARIANT_DISPLAY_NAMES[variant];
	}

	/** Returns expected public key byte length for current variant. */
	public int getPublicKeyByteLength() {
		return PUBLIC_KEY_LENGTHS[variant];
	}

	/** Returns expected private key byte length for current variant. */
	public int getSecretKeyByteLength() {
		return SECRET_KEY_LENGTHS[variant];
	}

	/** Returns expected ciphertext byte length for current variant. */
	public int getCiphertextByteLength() {
		return CIPHERTEXT_LENGTHS[variant];
	}

	/** Returns expected shared secret byte length (always 32). */
	public int getSharedSecretByteLength() {
		return SHARED_SECRET_LENGTH;
	}

	/** Returns expected encoded string length for given byte length and given encoding. */
	public static int expectedEncodedLength(int byteLength, int encoding) {
		// HEX uses two chars per byte; Base64 pads to whole 4-char groups. Example: 32 bytes gives
		// 64 HEX or (34/3)*4 = 44 Base64 chars; 1568 bytes gives 3136 HEX or 2092 Base64.
		return (encoding == ENCODING_HEX) ? byteLength * 2 : ((byteLength + 2) / 3) * 4;
	}

	// Length validation

	/** Returns true if public key field length is valid for current variant + encoding (or empty). */
	public boolean isPublicKeyValid() {
		return validateField(publicKey, getPublicKeyByteLength());
	}

	/** Returns true if private key field length is valid (or empty). */
	public boolean isPrivateKeyValid() {
		return validateField(privateKey, getSecretKeyByteLength());
	}

	/** Returns true if encapsulated secret field length is valid (or empty). */
	public boolean isEncapsulatedSecretValid() {
		return validateField(encapsulatedSecret, getCiphertextByteLength());
	}

	/** Returns true if shared secret field length is valid (or empty). */
	public boolean isSharedSecretValid() {
		return validateField(sharedSecret, getSharedSecretByteLength());
	}

	private boolean validateField(String value, int expectedByteLength) {
		// Null or empty counts as valid, so an unfilled field never fails the check.
		if (value == null || value.isEmpty()) return true; // empty = not required to fill
		// Whitespace is removed first so values wrapped over several lines measure the same as one
		// line.
		String cleaned = value.replaceAll("\\s+", "");
		int expectedLen = expectedEncodedLength(expectedByteLength, encoding);
		return cleaned.length() == expectedLen;
	}

	// Encoding validation

	/** Returns true if text contains only Base64 characters and whitespace. */
	public static boolean isValidBase64(String text) {
		// Checks only the character set, not padding position; an empty string matches.
		return text.matches("[A-Za-z0-9+/=\\s]*");
	}

	/** Returns true if text contains only hex characters and whitespace. */
	public static boolean isValidHex(String text) {
		return text.matches("[0-9a-fA-F\\s]*");
	}

	// =================================================================================================================
	// Text block serialization / deserialization
	// =================================================================================================================

	/**
	 * Checks if text contains a KEM header block.
	 *
	 * @param text Text to check
	 * @return true if header found
	 */
	public static boolean containsKEMBlock(String text) {
		return text != null && text.contains(HEADER_PATTERN);
	}

	/**
	 * Parses KEMDataModel from text containing a KEM block.
	 * Returns null if text is null or has no KEM header.
	 *
	 * Fields are stored as-is (raw encoded strings) — no re-encoding is performed.
	 *
	 * @param text Full text content that contains a KEM block
	 * @return KEMDataModel or null
	 */
	public static KEMDataModel parse(String text) {
		if (text == null || !text.contains(HEADER_PATTERN)) return null;

		KEMDataModel data = new KEMDataModel();
		String[] lines = text.split("\n");

		// Parse header line: "#🔑# KEM - [Algorithm Name] #🔑#"
		for (String line : lines) {
			if (line.contains(HEADER_PATTERN)) {
				// Takes the text after the header prefix; the suffix is cut off below if present.
				String headerContent = line.substring(line.indexOf(HEADER_PATTERN) + HEADER_PATTERN.length());
				// Strip the closing " #🔑#" suffix
				int suffixIdx = headerContent.indexOf(HEADER_SUFFIX);
				if (suffixIdx >= 0) headerContent = headerContent.substring(0, suffixIdx);
				headerContent = headerContent.trim();
				for (int i = 0; i < VARIANT_DISPLAY_NAMES.length; i++) {
					// No display name is a substring of another, so the match is unambiguous; if
					// none matches, the variant stays at the ML-KEM-1024 default.
					if (headerContent.contains(VARIANT_DISPLAY_NAMES[i])) {
						data.variant = i;
						break;
					}
				}
				// Only the first header line sets the variant.
				break;
			}
		}

		// Parse sections
		String[] sectionHeaders = {"ENCODING:", "PUBLIC KEY:", "PRIVATE KEY:", "SHARED SECRET:",
				"ENCAPSULATED SECRET:", "NOTE:"};
		String currentSection = null;
		StringBuilder currentValue = new StringBuilder();

		for (String line : lines) {
			String trimmedLine = line.trim();

			// Skip header line
			if (trimmedLine.contains(HEADER_PATTERN)) continue;

			// A section header line starts with a known section name (case-insensitive)
			boolean isSectionHeader = false;
			String upperTrimmed = trimmedLine.toUpperCase();
			for (String sectionHeader : sectionHeaders) {
				// Case-insensitive prefix match, so a line starting with a section name opens a new
				// section. The note is written last, so its lines never open one.
				if (!"NOTE:".equals(currentSection) && (upperTrimmed.equals(sectionHeader) || upperTrimmed.startsWith(sectionHeader))) {
					isSectionHeader = true;

					// Save previous section value
					if (currentSection != null) {
						// The previous section is stored before switching, otherwise its value
						// would be lost.
						applySection(data, currentSection, currentValue.toString().trim());
					}

					currentSection = sectionHeader;
					// Extract value after section header (if on same line)
					String afterHeader = trimmedLine.substring(sectionHeader.length()).trim();
					// A value on the header line itself is kept, e.g. "ENCODING: HEX" gives "HEX".
					currentValue = new StringBuilder(afterHeader);
					break;
				}
			}

			if (isSectionHeader) continue;

			// Accumulate value lines
			if (currentSection != null) {
				// Stored as-is — no re-encoding
				if (currentValue.length() == 0) {
					currentValue.append(trimmedLine);
				} else {
					// Lines are rejoined with "\n"; lines before the first section header are
					// ignored.
					currentValue.append("\n").append(trimmedLine);
				}
			}
		}

		// Save last section
		if (currentSection != null) {
			applySection(data, currentSection, currentValue.toString().trim());
		}

		return data;
	}

	private static void applySection(KEMDataModel data, String section, String value) {
		// Fields are stored as-is — no re-encoding
		switch (section) {
			case "ENCODING:":
				// Any value other than HEX (case-insensitive), including an empty one, selects
				// Base64.
				if (value.toUpperCase().equals("HEX")) data.encoding = ENCODING_HEX;
				else data.encoding = ENCODING_BASE64;
				break;
			case "PUBLIC KEY:":
				data.publicKey = value;
				break;
			case "PRIVATE KEY:":
				data.privateKey = value;
				break;
			case "SHARED SECRET:":
				data.sharedSecret = value;
				break;
			case "ENCAPSULATED SECRET:":
				data.encapsulatedSecret = value;
				break;
			case "NOTE:":
				data.note = value;
				break;
		}
	}

	/**
	 * Serializes KEMDataModel to text block format.
	 * All field values are stored as-is (already raw encoded strings).
	 *
	 * @return Formatted text block
	 */
	public String toTextBlock() {
		List<String> lines = new ArrayList<>();

		// Header
		lines.add(HEADER_PATTERN + getVariantDisplayName(variant) + HEADER_SUFFIX);
		lines.add("");

		// Encoding
		lines.add("ENCODING: " + getEncodingDisplayName(encoding));
		lines.add("");

		// Public Key
		if (publicKey != null && !publicKey.isEmpty()) {
			// Empty fields are left out; parse then leaves them as "", so a round trip keeps them
			// empty.
			lines.add("PUBLIC KEY:");
			lines.add(publicKey);
			lines.add("");
		}

		// Private Key
		if (privateKey != null && !privateKey.isEmpty()) {
			lines.add("PRIVATE KEY:");
			lines.add(privateKey);
			lines.add("");
		}

		// Shared Secret
		if (sharedSecret != null && !sharedSecret.isEmpty()) {
			lines.add("SHARED SECRET:");
			lines.add(sharedSecret);
			lines.add("");
		}

		// Encapsulated Secret
		if (encapsulatedSecret != null && !encapsulatedSecret.isEmpty()) {
			lines.add("ENCAPSULATED SECRET:");
			lines.add(encapsulatedSecret);
			lines.add("");
		}

		// Note
		if (note != null && !note.isEmpty()) {
			lines.add("NOTE:");
			lines.add(note);
		}

		StringBuilder sb = new StringBuilder();
		// Joined with "\n" and no trailing newline.
		for (int i = 0; i < lines.size(); i++) {
			if (i > 0) sb.append("\n");
			sb.append(lines.get(i));
		}
		return sb.toString();
	}

}
