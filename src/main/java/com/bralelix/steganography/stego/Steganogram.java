/*
 * Builds and reads hidden-message JPEGs. create encrypts the framed payload into bytes and encodes
 * the carrier with JpegWriter. It checks capacity against those very coefficients and lets F5 or
 * J-UNIWARD change them in place under a password-derived key. It then entropy-codes the result
 * and can splice the carrier's metadata back in. extract reads the coefficients, tries each
 * algorithm with the same key, and returns the first output that decrypts and passes the frame
 * check. probeCapacity and encryptedSize give the editor both sides of that capacity check before
 * create runs.
 */
package com.bralelix.steganography.stego;

import com.bralelix.sse.Encryptor;
import com.bralelix.sse.Helpers;
import com.bralelix.sse.components.SteganogramEditorResult;
import com.bralelix.steganography.jpeg.JpegCoeffReader;
import com.bralelix.steganography.jpeg.JpegMetadataSplicer;
import com.bralelix.steganography.jpeg.JpegWriter;
import com.bralelix.steganography.jpeg.RawImage;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

/**
 * Makes and reads steganograms: a framed payload ({@link PayloadHelper}), encrypted by the text
 * engine, hidden in the quantised coefficients of a freshly encoded JPEG.
 *
 * <p>The JPEG stores no algorithm id: {@link #extract} tries J-UNIWARD, then F5, and the
 * message's MAC decides. Both ends derive the embedding key from the password alone.
 */
public final class Steganogram {

    private Steganogram() {}

    /** The editor's algorithm id for F5; any other id means J-UNIWARD. */
    public static final int ALG_F5 = 1;

    /** Largest payload either algorithm's 23-bit length header can describe. */
    private static final int MAX_PAYLOAD = 0x7FFFFF;

    /** First character of the text handed to the engine: how the payload bytes became text. */
    private static final char AS_UTF8 = 'T';
    private static final char AS_LATIN1 = 'B';
    /** Closing character; it keeps the engine's trim() away from trailing payload bytes. */
    private static final char END = '.';

    /**
     * Capacity of a carrier, in encrypted-payload bytes, from the count-only pass of the JPEG
     * writer (no entropy coding).
     *
     * @param img     the carrier at its final size
     * @param quality JPEG quality
     * @param alg     {@link #ALG_F5}, or 0 for J-UNIWARD
     */
    public static int probeCapacity(RawImage img, int quality, int alg) {
        // Same capacity rule on the same coefficients create computes for an equal image and
        // quality, so the two figures agree.
        return capacity(new JpegWriter(img, quality).getCoefficients(), alg);
    }

    /**
     * J-UNIWARD's STC needs at least two cover positions per message bit after its 32 header
     * positions, so that bound is exact. F5 at k = 1 carries one bit per non-zero AC coefficient
     * but loses half of the magnitude-1 ones to shrinkage; four standard deviations of that loss
     * are kept in reserve so a payload within the figure practically always fits.
     */
    static int capacity(int[] coeff, int alg) {
        long nonZero = 0, ones = 0;
        for (int i = 0; i < coeff.length; i++) {
            // i % 64 == 0 is each block's DC position in natural order; DC and zero coefficients
            // are not counted.
            if (i % 64 == 0 || coeff[i] == 0) continue;
            nonZero++;
            if (coeff[i] == 1 || coeff[i] == -1) ones++;
        }
        // Example: 10000 non-zero AC with 4000 of magnitude 1 gives F5 10000 - 2000 - 4*63.2 - 32,
        // about 7715 bits or 964 bytes, and J-UNIWARD (10000 - 32) / 2 = 4984 bits or 623 bytes.
        double bits = alg == ALG_F5
                ? nonZero - ones / 2.0 - 4 * Math.sqrt(ones) - 32
                : (nonZero - 32) / 2.0;
        // Clamped to 0 for tiny carriers and to MAX_PAYLOAD so the length header can always
        // describe it.
        return (int) Math.max(0, Math.min(MAX_PAYLOAD, Math.floor(bits / 8)));
    }

    /**
     * Size the framed payload will have once encrypted (what {@link #create} embeds); the
     * editor's live capacity check compares it with {@link #probeCapacity}.
     *
     * @param cipher text-engine cipher code
     * @param codec  {@link Encryptor#textCompressionCodec} to use
     */
    public static int encryptedSize(byte[] framedPayload, char[] password, int cipher, int codec) throws Exception {
        // Really encrypts and keeps only the length, so compression and the engine's framing are
        // both in the figure.
        return encrypt(framedPayload, password, cipher, codec).length;
    }

    /**
     * Makes a steganogram with the editor's choices: carrier, final size, quality, algorithm
     * and metadata.
     *
     * @param framedPayload {@link PayloadHelper#encodeText} or {@link PayloadHelper#encodeFile}
     * @param cipher        text-engine cipher code
     * @param codec         {@link Encryptor#textCompressionCodec} to use
     * @return the JPEG file's bytes
     * @throws Exception with a user-presentable message when the encrypted payload exceeds
     *                   {@link #probeCapacity}, or when the carrier cannot be read
     */
    public static byte[] create(SteganogramEditorResult r, byte[] framedPayload, char[] password, int cipher, int codec)
            throws Exception {
        RawImage img = Helpers.loadToRawImage(r.carrier, r.finalWidth, r.finalHeight);
        // Encrypting first means the length compared below is exactly what gets embedded.
        byte[] data = encrypt(framedPayload, password, cipher, codec);
        JpegWriter writer = new JpegWriter(img, r.jpegQuality);
        int[] coeff = writer.getCoefficients();
        // Taken from the coefficients about to be changed, before any embedding alters the
        // non-zero counts.
        int cap = capacity(coeff, r.stegoAlgorithm);
        if (data.length > cap) {
            throw new Exception(Encryptor.text("ssecore.Steganogram.TooLarge", data.length + " B", cap + " B"));
        }
        byte[] key = embeddingKey(password);
        if (r.stegoAlgorithm == ALG_F5) {
            // Both algorithms change coeff in place, the array writer will code; F5 is given no
            // context.
            new F5Algorithm().embed(coeff, coeff.length, data, key, null);
        } else {
            // J-UNIWARD weighs each change on the decompressed cover, so the plane comes from the
            // coefficients before embedding.
            EmbedContext ctx = new EmbedContext(writer.decodeLumaPlane(), img.width, img.height,
                    writer.getLumaQuantNatural());
            new JuniwardAlgorithm().embed(coeff, coeff.length, data, key, ctx);
        }
        // Must follow embedding, since write() codes coeff as it now stands.
        byte[] jpeg = writer.write();
        if (r.preserveMetadata) {
            // The carrier file is read again here to carry its metadata over into the new stream.
            jpeg = JpegMetadataSplicer.preserveMetadata(Files.readAllBytes(r.carrier.toPath()), jpeg);
        }
        return jpeg;
    }

    /** Reads the file and hands it to {@link #extract(byte[], char[])}. */
    public static byte[] extract(File jpeg, char[] password) throws Exception {
        return extract(Files.readAllBytes(jpeg.toPath()), password);
    }

    /**
     * Recovers the framed payload (decode it with {@link PayloadHelper#decode}).
     *
     * @throws Exception with a user-presentable message when no message opens with this
     *                   password (wrong password, no hidden data, not a steganogram)
     */
    public static byte[] extract(byte[] jpeg, char[] password) throws Exception {
        JpegCoeffReader.CoeffData cd;
        try {
            // Any reader failure becomes the same user message as finding nothing.
            cd = new JpegCoeffReader().readCoefficients(jpeg);
        } catch (Exception notBaseline) {
            throw new Exception(Encryptor.text("ssecore.Steganogram.NothingFound"));
        }
        byte[] key = embeddingKey(password);
        // J-UNIWARD is tried first; F5 runs only when that attempt throws.
        StegoAlgorithm[] algorithms = {new JuniwardAlgorithm(), new F5Algorithm()};
        for (StegoAlgorithm a : algorithms) {
            try {
                // A wrong algorithm or key yields noise, which the engine rejects by header or MAC.
                return decrypt(a.extract(cd.coefficients, cd.count, key), password);
            } catch (Exception tryNext) {
                // next algorithm
            }
        }
        // Reached when no algorithm's output both decrypted and passed the frame check in decrypt.
        throw new Exception(Encryptor.text("ssecore.Steganogram.NothingFound"));
    }

    // ---------------------------------------------------------------------------------------

    /**
     * The engine's text path takes a String and trims it, so the bytes travel as text: UTF-8
     * when they are valid UTF-8 (text payloads, which then compress as text), else one Latin-1
     * char per byte (file payloads), tagged at the start and closed by {@link #END}. The
     * Base64 message is decoded back to the bytes that get embedded.
     */
    private static byte[] encrypt(byte[] framed, char[] password, int cipher, int codec) throws Exception {
        String body;
        char tag;
        try {
            // newDecoder reports malformed input instead of replacing it, so any invalid UTF-8
            // sends the bytes to the Latin-1 branch, which maps every byte to one char.
            body = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(framed)).toString();
            tag = AS_UTF8;
        } catch (CharacterCodingException binary) {
            body = new String(framed, StandardCharsets.ISO_8859_1);
            tag = AS_LATIN1;
        }
        // The codec is a static Encryptor field, shared by all instances, set here before this
        // encryption.
        Encryptor.textCompressionCodec = codec;
        Encryptor e = new Encryptor(password, cipher, 2, true);
        try {
            // The engine returns Base64 text; decoding it yields the raw bytes that capacity
            // counts and the algorithms embed.
            return Base64.getDecoder().decode(e.encryptString(tag + body + END, Encryptor.ENCODING_BASE64, 0, true));
        } finally {
            // Runs even when encryption throws.
            e.wipeMasterKeys();
        }
    }

    private static byte[] decrypt(byte[] message, char[] password) throws Exception {
        // The cipher argument need not match the sender's; EncryptorTest shows one instance
        // decrypting every cipher code.
        Encryptor e = new Encryptor(password, 0, 2, true);
        String s;
        try {
            // Re-encodes the extracted bytes as the Base64 text encrypt obtained from the engine.
            s = e.decryptString(Base64.getEncoder().encodeToString(message));
        } finally {
            e.wipeMasterKeys();
        }
        // Output that decrypts but lacks the frame still throws, so extract moves on to the next
        // algorithm.
        if (s.length() < 2 || s.charAt(s.length() - 1) != END) throw new Exception("unexpected payload frame");
        String body = s.substring(1, s.length() - 1);
        // encrypt chose this tag only for valid UTF-8, so re-encoding returns exactly the bytes it
        // decoded.
        if (s.charAt(0) == AS_UTF8) return body.getBytes(StandardCharsets.UTF_8);
        if (s.charAt(0) == AS_LATIN1) return body.getBytes(StandardCharsets.ISO_8859_1);
        throw new Exception("unexpected payload frame");
    }

    /**
     * SHA-256 over a fixed label and the password's UTF-8 bytes. It only steers where the bits
     * go; secrecy and integrity rest on the engine's own key derivation and MAC.
     */
    static byte[] embeddingKey(char[] password) throws Exception {
        // Encodes straight from the char array, so the password never becomes an immutable String.
        ByteBuffer pw = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        byte[] pwBytes = new byte[pw.remaining()];
        pw.get(pwBytes);
        // Also clears the encoder's own buffer when it has a backing array, since it holds the
        // same bytes.
        if (pw.hasArray()) Arrays.fill(pw.array(), (byte) 0);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The fixed label separates this digest from any other SHA-256 of the same password.
        md.update("steganogram embedding key v1".getBytes(StandardCharsets.US_ASCII));
        md.update(pwBytes);
        Arrays.fill(pwBytes, (byte) 0);
        return md.digest();
    }
}
