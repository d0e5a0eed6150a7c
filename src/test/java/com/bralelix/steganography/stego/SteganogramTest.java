/*
 * Tests Steganogram, which hides an encrypted payload in a JPEG it writes, together with the
 * JpegCoeffReader parsing behind it. A PNG and a JPEG of one noisy 256 x 256 image are written
 * once, before all tests, into a shared static temp directory. settings turns a carrier, an
 * algorithm and a size into the editor result that create takes. The tests round-trip text and
 * files, reject a wrong password, probe the capacity from both sides and embed in a thin strip.
 * They also feed the coefficient reader JPEGs with altered sampling factors or a leftover restart
 * interval.
 */
package com.bralelix.steganography.stego;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralelix.sse.Helpers;
import com.bralelix.sse.components.SteganogramEditorResult;
import com.bralelix.steganography.jpeg.JpegCoeffReader;
import com.bralelix.steganography.jpeg.JpegWriter;
import com.bralelix.steganography.jpeg.RawImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class SteganogramTest {

    private static final char[] PASSWORD = "correct horse".toCharArray();
    private static final int LZMA = 1;

    @TempDir
    static File dir;
    static File png, jpg;

    @BeforeAll
    static void carriers() throws Exception {
        // Gradients with noise: enough non-zero AC coefficients, like a photo.
        Random r = new Random(7);
        // Red follows x and green follows y, each plus noise below 40 and capped at 255, and blue
        // is the low byte of x ^ y; at x = 3, y = 5, blue is 6.
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 256; y++)
            for (int x = 0; x < 256; x++)
                img.setRGB(x, y, (Math.min(255, x + r.nextInt(40)) << 16) | (Math.min(255, y + r.nextInt(40)) << 8)
                        | ((x ^ y) & 0xFF));
        png = new File(dir, "carrier.png");
        jpg = new File(dir, "carrier.jpg");
        ImageIO.write(img, "png", png);
        ImageIO.write(img, "jpg", jpg);
    }

    private static SteganogramEditorResult settings(File carrier, int alg, int size) {
        // The first two arguments are the output width and height, since the round trip reads the
        // width back. The 90 matches the quality at which the capacity is probed.
        return new SteganogramEditorResult(size, size, 90, alg, carrier, null, null, true, 256, 256, false);
    }

    /** Text, then a file, into a PNG and a JPEG carrier (the JPEG one resized), with each algorithm. */
    @ParameterizedTest
    @CsvSource({"png,0", "png,1", "jpg,0", "jpg,1"})
    void embedsAndReadsBackTextAndFile(String kind, int alg) throws Exception {
        File carrier = kind.equals("png") ? png : jpg;
        // A 200-pixel output from the 256-pixel JPEG carrier forces a resize.
        int size = kind.equals("png") ? 256 : 200;

        byte[] jpeg = Steganogram.create(settings(carrier, alg, size),
                PayloadHelper.encodeText("Meet at dawn \u2014 \u00e0 l'aube"), PASSWORD, 0, LZMA);
        PayloadHelper.PayloadResult text = PayloadHelper.decode(Steganogram.extract(jpeg, PASSWORD));
        assertEquals("Meet at dawn \u2014 \u00e0 l'aube", text.text);
        assertEquals(size, ImageIO.read(new java.io.ByteArrayInputStream(jpeg)).getWidth());

        byte[] data = new byte[300];
        new Random(alg).nextBytes(data);
        jpeg = Steganogram.create(settings(carrier, alg, size), PayloadHelper.encodeFile("a.bin", data), PASSWORD, 4, LZMA);
        PayloadHelper.PayloadResult file = PayloadHelper.decode(Steganogram.extract(jpeg, PASSWORD));
        assertTrue(file.isFile);
        assertEquals("a.bin", file.filename);
        assertArrayEquals(data, file.fileData);
    }

    @Test
    void wrongPasswordRecoversNothing() throws Exception {
        byte[] jpeg = Steganogram.create(settings(png, Steganogram.ALG_F5, 256),
                PayloadHelper.encodeText("secret"), PASSWORD, 0, LZMA);
        // Any exception passes; all that is required is that the wrong password yields no payload.
        assertThrows(Exception.class, () -> Steganogram.extract(jpeg, "wrong horse".toCharArray()));
    }

    /** A payload just within the probed capacity embeds; a few bytes more is refused. */
    @ParameterizedTest
    @ValueSource(ints = {0, 1})
    void capacityBoundsThePayload(int alg) throws Exception {
        // The capacity is probed at quality 90 on the PNG loaded at 256 x 256, the same settings
        // the payload is embedded with below.
        int cap = Steganogram.probeCapacity(Helpers.loadToRawImage(png, 256, 256), 90, alg);
        Random r = new Random(3);
        byte[] data = new byte[0];
        int size = 0;
        // 7-bit random bytes: one byte each in UTF-8, and hardly compressible, so the encrypted
        // size tracks the length and a few corrections reach just below the capacity.
        for (int n = cap - 200, i = 0; i < 6 && !(size <= cap && size > cap - 24); i++) {
            data = new byte[n];
            for (int j = 0; j < n; j++) data[j] = (byte) r.nextInt(128);
            size = Steganogram.encryptedSize(PayloadHelper.encodeFile("f", data), PASSWORD, 0, LZMA);
            n += (cap - 12 - size);
        }
        assertTrue(size <= cap && size > cap - 24, "payload " + size + " vs capacity " + cap);

        byte[] jpeg = Steganogram.create(settings(png, alg, 256), PayloadHelper.encodeFile("f", data), PASSWORD, 0, LZMA);
        assertArrayEquals(data, PayloadHelper.decode(Steganogram.extract(jpeg, PASSWORD)).fileData);

        // 64 more hardly compressible bytes must push the encrypted size past the capacity, and
        // create must then refuse it.
        byte[] more = java.util.Arrays.copyOf(data, data.length + 64);
        for (int j = data.length; j < more.length; j++) more[j] = (byte) r.nextInt(128);
        assertTrue(Steganogram.encryptedSize(PayloadHelper.encodeFile("f", more), PASSWORD, 0, LZMA) > cap);
        assertThrows(Exception.class, () -> Steganogram.create(settings(png, alg, 256),
                PayloadHelper.encodeFile("f", more), PASSWORD, 0, LZMA));
    }

    /** J-UNIWARD in a strip lower than the 16 pixels its cost map pads by. */
    @Test
    void juniwardEmbedsInAStripBelowSixteenPixels() throws Exception {
        // Height 8 is the strip; quality 100 and algorithm 0 replace what settings would give.
        SteganogramEditorResult strip = new SteganogramEditorResult(256, 8, 100, 0, png, null, null, false, 256, 256, false);
        byte[] jpeg = Steganogram.create(strip, PayloadHelper.encodeText("secret"), PASSWORD, 0, LZMA);
        assertEquals("secret", PayloadHelper.decode(Steganogram.extract(jpeg, PASSWORD)).text);
    }

    /** A lone grayscale component reads the same whether the frame declares 1x1 or 2x2 sampling. */
    @Test
    void readsOneComponentScanWithSamplingAboveOne() throws Exception {
        // 5 x 3 blocks, which 16-pixel MCUs would wrongly count as 3 x 2 x 4.
        BufferedImage gray = new BufferedImage(40, 24, BufferedImage.TYPE_BYTE_GRAY);
        Random r = new Random(5);
        for (int y = 0; y < 24; y++)
            for (int x = 0; x < 40; x++) gray.getRaster().setSample(x, y, 0, r.nextInt(256));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(gray, "jpg", out);
        byte[] jpeg = out.toByteArray();
        JpegCoeffReader.CoeffData plain = new JpegCoeffReader().readCoefficients(jpeg);
        int sof = 2;
        while (jpeg[sof] != (byte) 0xFF || jpeg[sof + 1] != (byte) 0xC0) sof++;
        jpeg[sof + 11] = 0x22;   // the lone component's H and V
        JpegCoeffReader.CoeffData sampled = new JpegCoeffReader().readCoefficients(jpeg);
        // Only the declared sampling differs, so the count and every coefficient must equal the
        // plain read.
        assertEquals(plain.count, sampled.count);
        assertArrayEquals(plain.coefficients, sampled.coefficients);
    }

    /** A reader reused after an image with a restart interval reads one without it like a new reader. */
    @Test
    void reusedReaderDropsEarlierRestartInterval() throws Exception {
        // 48 x 16 random 24-bit pixels, encoded without any DRI segment.
        int[] px = new int[48 * 16];
        Random r = new Random(10);
        for (int i = 0; i < px.length; i++) px[i] = r.nextInt(0x1000000);
        byte[] plain = new JpegWriter(new RawImage(48, 16, px), 90).write();
        // One MCU and an interval of one: valid with a DRI marker and no restart marker.
        byte[] one = new JpegWriter(new RawImage(16, 16, java.util.Arrays.copyOf(px, 256)), 90).write();
        ByteArrayOutputStream withDri = new ByteArrayOutputStream();
        // The DRI segment goes right after the two SOI bytes: marker FF DD, length 4 and an
        // interval of 1 MCU.
        withDri.write(one, 0, 2);
        withDri.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xDD, 0, 4, 0, 1});
        withDri.write(one, 2, one.length - 2);
        JpegCoeffReader reader = new JpegCoeffReader();
        // This read leaves the reader holding an interval of 1. The plain image read next must
        // ignore it and match what a fresh reader returns.
        reader.readCoefficients(withDri.toByteArray());
        assertArrayEquals(new JpegCoeffReader().readCoefficients(plain).coefficients,
                reader.readCoefficients(plain).coefficients);
    }
}
