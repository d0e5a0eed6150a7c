/*
 * Exercises the recovery engine end to end on random files in a scratch directory. It creates a
 * recovery container for each file, reads it back, then verifies and repairs copies that have been
 * damaged, truncated, cut, padded or rearranged, and compares the results with the original bytes.
 * Every assertion goes through expect, which updates the two counters that runChecks returns. A
 * single seeded Random supplies both file contents and damage choices, so changing the order of
 * the tests changes what later tests see. run drives one testFile per size and level pair, then
 * the parameter, rolling-CRC, moved-chunk and parallel checks.
 */
package com.bralelix.sse.recovery;

import com.bralelix.sse.recovery.wirehair.NativeBuffer;
import com.bralelix.sse.recovery.wirehair.Wirehair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Random;

/**
 * Self-test for the recovery engine. Works on files in a scratch directory.
 */
public final class RecoverySelfTest {

	/**
	 * Fixed seed shared by makeFile, damageScattered and the burst test; each call advances the
	 * same stream.
	 */
	private final Random rnd = new Random(42);
	private final File dir;
	/**
	 * Segment cap passed to every create call; several test sizes sit just below, at and above
	 * multiples of it.
	 */
	private final long cap;
	/**
	 * Incremented only by expect; failures never exceeds checks.
	 */
	private int checks;
	private int failures;

	private RecoverySelfTest(File dir, long cap) {
		this.dir = dir;
		this.cap = cap;
	}

	public static void main(String[] args) throws IOException {
		// Without arguments, the scratch directory goes under the JVM temp directory.
		File dir = new File(args.length > 0 ? args[0] : System.getProperty("java.io.tmpdir"), "pfte-recovery-selftest");
		// A non-numeric second argument makes parseLong throw before any check runs; 0x400000 is
		// 4194304 bytes.
		long cap = args.length > 1 ? Long.parseLong(args[1]) : 0x400000L; // 4 MiB
		long t0 = System.nanoTime();
		int[] r = runChecks(dir, cap);
		System.out.printf("checks %d failures %d (%.1f s)%n", r[0], r[1], (System.nanoTime() - t0) / 1e9);
		// Process exit statuses are commonly reduced modulo 256, so the count is clamped; without
		// the clamp, exactly 256 failures would read as success.
		System.exit(r[1] == 0 ? 0 : Math.min(255, r[1]));
	}

	/**
	 * Run every check. Returns {@code {checks, failures}}.
	 */
	public static int[] runChecks(File dir, long cap) throws IOException {
		// The result is ignored; if the directory cannot be made, the first makeFile throws
		// FileNotFoundException.
		dir.mkdirs();
		RecoverySelfTest t = new RecoverySelfTest(dir, cap);
		t.run();
		return new int[]{ t.checks, t.failures };
	}

	/**
	 * Every call counts as a check, but only the first 40 failures are printed, which keeps a
	 * badly broken run readable.
	 */
	private void expect(boolean ok, String what) {
		checks++;
		if (!ok) {
			failures++;
			if (failures <= 40) {
				System.out.println("FAIL " + what);
			}
		}
	}

	private void run() throws IOException {
		// The fixed sizes straddle 4096 and 8192 byte boundaries; the cap-relative ones hit one,
		// two, three and more segments, including a single byte past a boundary.
		long[] sizes = {
				2, 3, 100, 4095, 4096, 4097, 8191, 8192, 8193, 65536, 1000000,
				cap - 1, cap, cap + 1, cap + 4096, cap + 4097,
				2 * cap + 1, 3 * cap + 1, 10000000
		};
		for (long size : sizes) {
			// Each size runs at 1% and 5%, and every pair rebuilds its file and container from
			// scratch.
			for (int level : new int[]{1, 5}) {
				testFile(size, level);
			}
		}

		testParams();
		testRollingCrc();
		testSecondLook();
		testParallel();
	}

	// ------------------------------------------------------------------

	private void testRollingCrc() {
		byte[] data = new byte[20000];
		rnd.nextBytes(data);
		// Windows of 1, odd sizes and sizes just past 4096 cover both degenerate and unaligned
		// sliding windows over the same 20000 random bytes.
		for (int w : new int[]{1, 2, 3, 7, 64, 1000, 4096, 4099, 8192}) {
			expect(RecoveryAlignment.checkRollingCrc(data, w),
					"sliding-window CRC equals CRC32 both ways, window " + w);
		}
	}

	// ------------------------------------------------------------------

	/**
	 * Far into a large file, a chunk is cut and the same chunk is inserted again a few
	 * blocks later. Checks it comes out as one cut and one insertion and that the file
	 * is repairable.
	 */
	private void testSecondLook() throws IOException {
		// 8 MiB with a 512 KiB segment cap, so the container has many segments and the moved chunk
		// lands far from the start.
		long size = 8L * 1024 * 1024;
		File orig = makeFile("second-look.bin", size);
		File rec = new File(dir, "second-look.bin.recovery");
		RecoveryFiles.create(orig, rec, 5, 512 * 1024, null);
		RecoveryContainer c = RecoveryFiles.read(rec);

		long total = 0;
		for (RecoveryContainer.Segment s : c.segments) {
			total += s.blockCount;
		}
		// step is roughly one sixty-fourth of all blocks and never zero. The cut starts just after
		// block 40*step and the chunk is reinserted just before block 41*step, so both edits fall
		// between the same two step-spaced points.
		long step = Math.max(1, total / 64);
		int bb = c.nominalBlockBytes;
		// Example: with 1024 blocks in total, step is 16, so from = 641*bb+100 and dest =
		// 655*bb+50, about 14 blocks apart.
		int len = 2000, from = (int) ((40 * step + 1) * bb + 100), dest = (int) ((41 * step - 1) * bb + 50);
		// If the first pass already finds it, the second look is not exercised; say so.
		byte[] original = readAll(orig);
		File moved = new File(dir, "second-look-moved.bin");
		writeMoved(moved, original, from, len, dest);
		// alignmentFor may return null; only a non-null alignment that already shows holes
		// triggers the note.
		RecoveryAlignment quick = RecoveryFiles.alignmentFor(moved, c);
		// This is informational and counts as no check.
		if (quick != null && quick.holeCount() > 0) {
			System.out.println("second look: the first pass already found it (not exercised)");
		}

		RecoveryVerifier.Report r = RecoveryFiles.verify(moved, rec, null);
		RecoveryAlignment a = r.alignment;
		// The moved chunk must show up as exactly two holes, len bytes missing and len bytes
		// extra, both in the middle of the file.
		expect(a.holeCount() == 2 && a.missingInMiddle() == len && a.extraInMiddle() == len,
				"second look: a moved chunk between two samples found (" + a.describe() + ")");
		expect(r.repairable, "second look: repairable (" + r.damagedBlocks + " damaged)");
		if (r.repairable) {
			File fixed = new File(dir, "second-look-fixed.bin");
			RecoveryFiles.repair(moved, rec, fixed, r, null);
			expect(Arrays.equals(readAll(fixed), original), "second look: repaired file matches the original");
			fixed.delete();
		}
		// All three files are removed so later tests reuse the directory cleanly.
		moved.delete();
		rec.delete();
		orig.delete();
	}

	/**
	 * Writes original with bytes [from, from+len) taken out and put back at dest, so the length
	 * stays the same. It requires from+len <= dest. Example: from 10, len 5, dest 30 writes 0..9,
	 * 15..29, 10..14, then 30 to the end.
	 */
	private static void writeMoved(File to, byte[] original, int from, int len, int dest) throws IOException {
		try (FileOutputStream out = new FileOutputStream(to)) {
			out.write(original, 0, from);
			out.write(original, from + len, dest - from - len);
			out.write(original, from, len);
			out.write(original, dest, original.length - dest);
		}
	}

	// ------------------------------------------------------------------

	private void testParallel() throws IOException {
		// Without parallel capability, the method only prints why and runs no parallel checks.
		if (!Wirehair.parallelCapable()) {
			// Say why the parallel checks are skipped.
			String why = Wirehair.usingNative() ? "no off-heap support in the native library"
					: Wirehair.unavailableReason();
			System.out.println("parallel: skipped (" + why + ")");
			return;
		}

		// Baseline taken before any parallel work, so the leak check after cancellation compares
		// like with like.
		int before = NativeBuffer.liveCount();
		// Sizes include tiny, near-cap and multi-cap files, so segments are split unevenly across
		// four threads.
		long[] sizes = {3, 8193, cap - 1, cap, cap + 1, cap + 2,
				cap + 4097, 3 * cap + 1, 4 * cap, 7 * cap + 12345};
		for (long size : sizes) {
			for (int level : new int[]{5, 50}) {
				String tag = "parallel " + size + "/" + level + "%";
				File orig = makeFile("par-" + size + "-" + level + ".bin", size);
				File r1 = new File(dir, orig.getName() + ".t1.recovery");
				File r4 = new File(dir, orig.getName() + ".t4.recovery");
				// The same file is encoded with 1 and 4 threads; the containers must be
				// byte-identical, so the thread count may not change the output.
				RecoveryFiles.create(orig, r1, level, cap, null, 1);
				RecoveryFiles.create(orig, r4, level, cap, null, 4);
				expect(Arrays.equals(readAll(r1), readAll(r4)), tag + " container identical to sequential");

				RecoveryContainer c = RecoveryFiles.read(r4);
				// The damage is deterministic, so both verify runs below see exactly the same
				// broken bytes.
				File dmg = damageEverySegment(orig, c, orig.getName() + ".dmg");

				RecoveryVerifier.Report a = RecoveryFiles.verify(dmg, r4, null, 1);
				RecoveryVerifier.Report b = RecoveryFiles.verify(dmg, r4, null, 4);
				// The reports are compared field by field through sameReport, not just by totals.
				expect(sameReport(a, b), tag + " parallel verify equals sequential");
				expect(b.damagedBlocks > 0 && b.repairable,
						tag + " damage detected and repairable (" + b.damagedBlocks + ")");

				File fixed = new File(dir, orig.getName() + ".fixed");
				// repair returns the number of blocks it rebuilt, which must equal the damaged
				// count from verify.
				int n = RecoveryFiles.repair(dmg, r4, fixed, b, null, 4);
				expect(n == b.damagedBlocks, tag + " parallel repair block count " + n);
				expect(Arrays.equals(readAll(fixed), readAll(orig)), tag + " parallel repair bytes equal");
				expect(RecoveryFiles.verify(fixed, r4, null, 4).isIntact(), tag + " repaired file verifies");
				fixed.delete();
				dmg.delete();
				r4.delete();
				r1.delete();
				orig.delete();
			}
		}

		// Cancellation through the progress callback, and no leftover files or off-heap buffers.
		File big = makeFile("par-cancel.bin", 5 * cap);
		File rc = new File(dir, "par-cancel.recovery");
		boolean canceled = false;
		try {
			// The callback returns true while its second argument is below 2 and false from 2 on.
			// The test then expects create to throw an IOException mentioning "canceled".
			RecoveryFiles.create(big, rc, 5, cap, (done, segs) -> segs < 2, 4);
		} catch (IOException e) {
			// String.valueOf turns a null message into "null", so an exception without a message
			// counts as not canceled and does not throw here.
			canceled = String.valueOf(e.getMessage()).contains("canceled");
		}
		expect(canceled, "parallel create canceled through the progress callback");
		// Both the final name and the ".tmp" name must be absent, so a canceled run may leave
		// neither a finished nor a partial container.
		expect(!rc.exists() && !new File(dir, "par-cancel.recovery.tmp").exists(),
				"parallel cancel leaves no files behind");
		big.delete();
		// Any off-heap buffer still live compared with the baseline counts as a leak from the
		// parallel paths above.
		expect(NativeBuffer.liveCount() == before, "no off-heap buffers leaked ("
				+ NativeBuffer.liveCount() + " live, " + before + " before)");

		// The planner's decisions themselves.
		int cpu = RecoveryThreads.cpuCap();
		// The planner's CPU cap must lie between 1 and 6 inclusive.
		expect(cpu >= 1 && cpu <= 6, "cpu cap " + cpu);
		// A 256 MiB segment at 5% level; the chosen count must not exceed the CPU cap.
		int t = RecoveryThreads.forEncoding(256 * 1024 * 1024, 5);
		expect(t >= 1 && t <= cpu, "auto encoding threads: " + RecoveryThreads.describe(t, true));
		// An absurd segment size gets a single thread.
		expect(RecoveryThreads.forEncoding(1L << 44, 5) == 1, "absurd segment size -> 1 thread");
		System.out.println("parallel: " + RecoveryThreads.describe(t, true)
				+ ", repair " + RecoveryThreads.forRepair(256 * 1024 * 1024) + ", verify "
				+ RecoveryThreads.forVerification());
	}

	/** Two verify reports describe the same damage. */
	private static boolean sameReport(RecoveryVerifier.Report a, RecoveryVerifier.Report b) {
		// Counts, flags and segment count are compared first, so the per-segment loop can index b
		// safely by a's length.
		if (a.damagedBlocks != b.damagedBlocks || a.damagedRecoveryBlocks != b.damagedRecoveryBlocks
				|| a.repairable != b.repairable || a.regionLengthMismatch != b.regionLengthMismatch
				|| a.segments.length != b.segments.length) {
			return false;
		}
		for (int i = 0; i < a.segments.length; i++) {
			// Arrays.equals treats two null arrays as equal and compares element by element
			// otherwise.
			if (!Arrays.equals(a.segments[i].damagedBlocks, b.segments[i].damagedBlocks)) {
				return false;
			}
			if (!Arrays.equals(a.segments[i].recoveryOk, b.segments[i].recoveryOk)) {
				return false;
			}
		}
		return true;
	}

	/** Scattered damage in every segment of a parallel-created container. */
	private File damageEverySegment(File orig, RecoveryContainer c, String name) throws IOException {
		File dmg = new File(dir, name);
		RecoveryFiles.copyFile(orig, dmg);
		try (RandomAccessFile w = new RandomAccessFile(dmg, "rw")) {
			for (RecoveryContainer.Segment s : c.segments) {
				// Half of min(blockCount, recoveryBlocks - 2), and at least one. Example: 100
				// blocks and 7 recovery blocks give min(100, 5) = 5, so 2 bytes are flipped, well
				// inside repair range.
				int count = Math.max(1, Math.min(s.blockCount, s.recoveryBlocks - 2) / 2);
				for (int i = 0; i < count; i++) {
					// The long multiply avoids int overflow for large i. Example: i = 1, index 0,
					// 100 blocks gives 7919 % 100 = block 19.
					int b = (int) ((i * 7919L + s.index) % s.blockCount);
					// The in-block offset is reduced modulo sourceBlockBytes(b), so the flipped
					// byte stays among that block's source bytes.
					long pos = s.regionOffset + (long) b * s.blockBytes
							+ (b * 31) % s.sourceBlockBytes(b);
					w.seek(pos);
					int v = w.read();
					w.seek(pos);
					// XOR with a nonzero constant always changes the byte.
					w.write(v ^ 0x5A);
				}
			}
		}
		return dmg;
	}

	// ------------------------------------------------------------------

	private File makeFile(String name, long size) throws IOException {
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			byte[] buf = new byte[65536];
			// Writes in 64 KiB chunks. Every chunk draws a full buffer from rnd even when only
			// part is written, and size 0 yields an empty file.
			for (long left = size; left > 0; ) {
				rnd.nextBytes(buf);
				int n = (int) Math.min(buf.length, left);
				out.write(buf, 0, n);
				left -= n;
			}
		}
		return f;
	}

	private static byte[] readAll(File f) throws IOException {
		try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
			// The length is cast to int, so this helper only handles files shorter than 2 GiB.
			byte[] b = new byte[(int) r.length()];
			r.readFully(b);
			return b;
		}
	}

	/**
	 * Fixed file names in the scratch directory are overwritten by every call, so each size and
	 * level pair starts from fresh files.
	 */
	private void testFile(long size, int level) throws IOException {
		String tag = "size=" + size + " level=" + level;
		File orig = makeFile("orig.bin", size);
		byte[] original = readAll(orig);
		File rec = RecoveryFiles.recoveryFileFor(orig);

		long clen;
		try {
			// create returns the container length it wrote. Any exception fails one check and
			// skips the rest of this size and level.
			clen = RecoveryFiles.create(orig, rec, level, cap, null);
		} catch (Exception e) {
			expect(false, tag + " create threw " + e);
			return;
		}
		expect(clen == rec.length(), tag + " container length");

		RecoveryContainer c = RecoveryFiles.read(rec);
		expect(c.protectedLength == size, tag + " protected length");
		// The container stores a name hash; the original name must match and an unrelated name
		// must not.
		expect(RecoveryFiles.matchesName(c, orig.getName()), tag + " name hash");
		expect(!RecoveryFiles.matchesName(c, "other.bin"), tag + " name hash mismatch detected");

		long covered = 0;
		for (RecoveryContainer.Segment s : c.segments) {
			// Each segment must have at least 2 blocks and exactly the recovery-block count the
			// params formula gives for its block count.
			expect(s.blockCount >= 2, tag + " segment " + s.index + " has >= 2 blocks");
			expect(s.recoveryBlocks == RecoveryParams.recoveryBlocksFor(level, s.blockCount),
					tag + " R for segment " + s.index);
			// The furthest segment end must equal the file size; this shows the end is reached,
			// not that no gap exists.
			covered = Math.max(covered, s.regionOffset + s.messageBytes);
		}
		expect(covered == size, tag + " segments cover the file");
		double ratio = (double) c.totalRecoveryBytes() / size;
		// The bound is the level fraction plus a slack of three nominal blocks per segment
		// relative to size; files under 100000 bytes are exempt. Example: one segment of 4096-byte
		// blocks over 1000000 bytes at 5% gives 0.05 + 0.012288 = 0.062288.
		expect(ratio <= level / 100.0 + 0.0 + c.segments.length * 3.0 * c.nominalBlockBytes / size + 1e-9
				|| size < 100000, tag + " overhead ratio " + ratio);

		// verify intact
		RecoveryVerifier.Report r0 = RecoveryFiles.verify(orig, rec, null);
		expect(r0.isIntact() && r0.repairable, tag + " intact verifies");

		// scattered damage, spread over all segments
		File dmg = damageScattered(orig, c, original, tag);
		RecoveryVerifier.Report r1 = RecoveryFiles.verify(dmg, rec, null);
		expect(r1.damagedBlocks > 0 && r1.repairable, tag + " scattered damage detected+repairable ("
				+ r1.damagedBlocks + ")");
		File fixed = new File(dir, "fixed.bin");
		// The repair count must equal verify's damaged count, and the output must match the
		// original and verify intact.
		int n = RecoveryFiles.repair(dmg, rec, fixed, r1, null);
		expect(n == r1.damagedBlocks, tag + " scattered repaired " + n);
		expect(Arrays.equals(readAll(fixed), original), tag + " scattered repaired bytes equal");
		expect(RecoveryFiles.verify(fixed, rec, null).isIntact(), tag + " scattered repaired verifies");

		// damage localized to one segment
		if (size >= 100000) {
			// One randomly chosen segment gets a contiguous burst plus one broken recovery block.
			RecoveryContainer.Segment s = c.segments[rnd.nextInt(c.segments.length)];
			// The burst is one block shorter than recoveryBlocks - 2, which makes up for the
			// recovery block broken below. Example: 10 recovery blocks give a 7-block burst
			// against 9 usable ones.
			int burst = Math.max(1, s.recoveryBlocks - 3);
			// The start is chosen so the burst fits inside the segment's block range.
			int start = rnd.nextInt(Math.max(1, s.blockCount - burst));
			File dmg1 = new File(dir, "burst.bin");
			RecoveryFiles.copyFile(orig, dmg1);
			try (RandomAccessFile w = new RandomAccessFile(dmg1, "rw")) {
				w.seek(s.regionOffset + (long) start * s.blockBytes);
				// The junk length is clamped to the bytes left in the segment's message, so a
				// burst near the end does not run past it.
				byte[] junk = new byte[(int) Math.min((long) burst * s.blockBytes,
						s.messageBytes - (long) start * s.blockBytes)];
				rnd.nextBytes(junk);
				w.write(junk);
			}
			// also damage one recovery block of the same segment
			File recDmg = new File(dir, "burst.bin.recovery");
			RecoveryFiles.copyFile(rec, recDmg);
			try (RandomAccessFile w = new RandomAccessFile(recDmg, "rw")) {
				// Hits byte 3 of the last recovery block of the chosen segment, so exactly one
				// recovery block should become unusable.
				w.seek(s.recoveryOffset + (long) (s.recoveryBlocks - 1) * s.blockBytes + 3);
				w.write(0x55);
			}
			RecoveryVerifier.Report r2 = RecoveryFiles.verify(dmg1, recDmg, null);
			RecoveryVerifier.SegmentReport sr = r2.segments[s.index];
			expect(sr.usableRecoveryBlocks == s.recoveryBlocks - 1, tag + " damaged recovery block detected");
			expect(r2.repairable, tag + " burst repairable (" + r2.damagedBlocks + " of "
					+ sr.usableRecoveryBlocks + ")");
			File fixed1 = new File(dir, "fixed2.bin");
			int n1 = RecoveryFiles.repair(dmg1, recDmg, fixed1, r2, null);
			expect(n1 == r2.damagedBlocks && Arrays.equals(readAll(fixed1), original), tag + " burst repaired");
			recDmg.delete();
			dmg1.delete();

			// more damaged blocks than the segment can repair -> unrepairable, repair refuses
			if (s.blockCount > s.recoveryBlocks + 2) {
				File dmg2 = new File(dir, "toomuch.bin");
				RecoveryFiles.copyFile(orig, dmg2);
				try (RandomAccessFile w = new RandomAccessFile(dmg2, "rw")) {
					// Writes the first byte of each of the first recoveryBlocks + 2 blocks, which
					// is more damaged blocks than recovery blocks.
					for (int i = 0; i < s.recoveryBlocks + 2; i++) {
						w.seek(s.regionOffset + (long) i * s.blockBytes);
						w.write(0x7E);
					}
				}
				RecoveryVerifier.Report r3 = RecoveryFiles.verify(dmg2, rec, null);
				expect(!r3.repairable, tag + " over-damaged segment reported unrepairable");
				boolean threw = false;
				try {
					// Repair with an unrepairable report is expected to throw IOException rather
					// than write a partial result.
					RecoveryFiles.repair(dmg2, rec, new File(dir, "fixed3.bin"), r3, null);
				} catch (IOException e) {
					threw = true;
				}
				expect(threw, tag + " repair refuses over-damaged segment");
				dmg2.delete();
			}
		}

		// truncated file: the loss is found and located, and its size is exact
		if (size > 10) {
			// Pass 0 drops the last 5 bytes and pass 1 drops the first 5, so verify must report
			// the same loss at the correct end.
			for (int end = 0; end < 2; end++) {
				boolean fromStart = end == 1;
				String what = tag + (fromStart ? " start" : " end") + "-truncation";
				File tr = new File(dir, "trunc.bin");
				if (fromStart) {
					try (FileOutputStream out = new FileOutputStream(tr)) {
						// Writing from offset 5 drops the first 5 bytes.
						out.write(original, 5, (int) (size - 5));
					}
				} else {
					RecoveryFiles.copyFile(orig, tr);
					try (RandomAccessFile w = new RandomAccessFile(tr, "rw")) {
						// setLength truncates the copy in place to drop the last 5 bytes.
						w.setLength(size - 5);
					}
				}
				RecoveryVerifier.Report r4 = RecoveryFiles.verify(tr, rec, null);
				expect(r4.regionLengthMismatch && r4.missingBlocks > 0, what + " reported as missing blocks");
				expect(r4.alignment.missingBytes() == 5, what + " alignment found the 5 missing bytes");
				expect(r4.alignment.missingAtStart() == (fromStart ? 5 : 0), what + " loss placed at the right end");
				if (r4.repairable) {
					File fixed1 = new File(dir, "fixed4.bin");
					RecoveryFiles.repair(tr, rec, fixed1, r4, null);
					expect(RecoveryFiles.verify(fixed1, rec, null).isIntact(), what + " repaired file verifies");
					expect(fixed1.length() == size && Arrays.equals(readAll(fixed1), original),
							what + " repaired file matches the original");
					fixed1.delete();
				}
				tr.delete();
			}
		}

		// byte insertions, deletions and displacements: later blocks shift, yet the
		// modification is local. Sizes stay within the repair capacity of this file.
		if (size >= 100000) {
			// Smallest recoveryBlocks - 2 over all segments; each edit pattern below is skipped
			// when it could exceed this.
			long minCapacity = Long.MAX_VALUE;
			for (RecoveryContainer.Segment s : c.segments) {
				minCapacity = Math.min(minCapacity, Math.max(0, s.recoveryBlocks - 2));
			}
			// cuts of varying sizes
			long[][] patterns = {
					{ size / 2, 100 },                                 // partial block
					{ size / 2, c.nominalBlockBytes + 500 },           // whole blocks inside
					{ size / 5, 40, size / 2, 700, size * 4 / 5, 1 },  // three cuts, including 1 byte
			};
			for (int pi = 0; pi < patterns.length; pi++) {
				long[] pat = patterns[pi];
				int cuts = pat.length / 2;
				long totalCut = 0;
				for (int i = 0; i < cuts; i++) {
					totalCut += pat[2 * i + 1];
				}
				// Each cut is charged totalCut / nominalBlockBytes + 2 blocks. Example with
				// 4096-byte blocks: the 4596-byte cut needs 1 * (1 + 2) = 3, and the three small
				// cuts totalling 741 bytes need 3 * (0 + 2) = 6.
				if (minCapacity < cuts * (totalCut / c.nominalBlockBytes + 2)) {
					continue; // beyond this file's repair capacity
				}
				String what = tag + " cut x" + cuts + " (" + totalCut + " B)";
				File cut = new File(dir, "cut.bin");
				writeWithCuts(cut, original, pat);
				RecoveryVerifier.Report rc = RecoveryFiles.verify(cut, rec, null);
				RecoveryAlignment a = rc.alignment;
				expect(a.holeCount() == cuts, what + " found " + a.holeCount() + " cut(s)");
				if (a.holeCount() == cuts) {
					// every cut size exact, not just the total
					boolean sizesOk = true;
					for (int i = 0; i < cuts; i++) {
						// Each hole's size must match its own cut length, not just the sum.
						if (a.cutSize(i) != pat[2 * i + 1]) {
							sizesOk = false;
						}
					}
					expect(sizesOk, what + " every cut size exact");
					expect(a.missingInMiddle() == totalCut, what + " middle accounting " + a.missingInMiddle());
				}
				expect(a.missingBytes() == totalCut, what + " total missing " + a.missingBytes());
				expect(rc.missingBlocks > 0, what + " reported as missing blocks");
				if (rc.repairable) {
					File fixed1 = new File(dir, "fixed5.bin");
					RecoveryFiles.repair(cut, rec, fixed1, rc, null);
					expect(fixed1.length() == size && Arrays.equals(readAll(fixed1), original),
							what + " repaired file matches the original");
					expect(RecoveryFiles.verify(fixed1, rec, null).isIntact(), what + " repaired file verifies");
					fixed1.delete();

					// both copy paths must produce byte-identical re-aligned files
					File byRandom = new File(dir, "aligned-ra.bin");
					File byStream = new File(dir, "aligned-st.bin");
					// The random-access and stream overloads build the re-aligned file separately
					// and must agree byte for byte.
					RecoveryFiles.writeAlignedCopy(cut, byRandom, a, size);
					InputStream in = new FileInputStream(cut);
					try {
						RecoveryFiles.writeAlignedCopy(in, byStream, a, size);
					} finally {
						in.close();
					}
					expect(Arrays.equals(readAll(byRandom), readAll(byStream)),
							what + " stream copy equals the random-access copy");
					byRandom.delete();
					byStream.delete();
				}
				cut.delete();
			}

			// insertions: later blocks shift the other way, the steps go negative
			long[][] insertPatterns = {
					{ size / 2 + 101, 100 },
					{ size / 2 + 101, c.nominalBlockBytes + 500 },
					{ size / 5 + 7, 40, size / 2 + 101, 700, size * 4 / 5 + 33, 1 },
			};
			for (long[] pat : insertPatterns) {
				int runs = pat.length / 2;
				long totalIns = 0;
				for (int i = 0; i < runs; i++) {
					totalIns += pat[2 * i + 1];
				}
				// An insertion is budgeted at one block per run, unlike cuts.
				if (minCapacity < runs) {
					continue;
				}
				String what = tag + " insert x" + runs + " (" + totalIns + " B)";
				File grown = new File(dir, "grown.bin");
				writeWithInserts(grown, original, pat);
				RecoveryVerifier.Report rg = RecoveryFiles.verify(grown, rec, null);
				RecoveryAlignment a = rg.alignment;
				expect(a.holeCount() == runs, what + " found " + a.holeCount() + " insertion(s)");
				if (a.holeCount() == runs) {
					// every insertion size exact and negative, not just the total
					boolean sizesOk = true;
					for (int i = 0; i < runs; i++) {
						// An insertion shows up as a negative step equal to minus its length.
						if (a.stepAt(i) != -pat[2 * i + 1]) {
							sizesOk = false;
						}
					}
					expect(sizesOk, what + " every insertion size exact and negative");
					expect(a.extraInMiddle() == totalIns, what + " middle accounting " + a.extraInMiddle());
					expect(a.missingInMiddle() == 0, what + " nothing counted as missing");
				}
				if (rg.repairable) {
					File fixed1 = new File(dir, "fixed6.bin");
					RecoveryFiles.repair(grown, rec, fixed1, rg, null);
					expect(fixed1.length() == size && Arrays.equals(readAll(fixed1), original),
							what + " repaired file matches the original");
					fixed1.delete();
				}
				grown.delete();
			}

			// junk at the start pushes the content along while the length stays the same
			for (long moved : new long[]{3, 2048}) {
				// Skipped when the file is too small for the shift or the segments can repair
				// fewer than 2 blocks.
				if (size <= moved * 2 || minCapacity < 2) {
					continue;
				}
				String what = tag + " displaced " + moved + " B at the right length";
				File shifted = new File(dir, "shifted.bin");
				try (FileOutputStream out = new FileOutputStream(shifted)) {
					byte[] junk = new byte[(int) moved];
					Arrays.fill(junk, (byte) 0x7E);
					out.write(junk);
					out.write(original, 0, original.length - (int) moved);
				}
				expect(shifted.length() == size, what + " same length as the original");
				RecoveryVerifier.Report rs = RecoveryFiles.verify(shifted, rec, null);
				RecoveryAlignment a = rs.alignment;
				// The displacement must read as extra bytes at the start and the same count
				// missing at the end.
				expect(a.extraAtStart() == moved && a.missingAtEnd() == moved,
						what + " seen as displaced (" + a.describe() + ")");
				if (rs.repairable) {
					File fixed1 = new File(dir, "fixed7.bin");
					RecoveryFiles.repair(shifted, rec, fixed1, rs, null);
					expect(fixed1.length() == size && Arrays.equals(readAll(fixed1), original),
							what + " repaired file matches the original");
					fixed1.delete();
				}
				shifted.delete();
			}

			// a cut near the end and an insertion near the start
			if (minCapacity >= 3) {
				String what = tag + " cut near the end";
				File cut = new File(dir, "cut-end.bin");
				// Example: size 1000000 puts the 700-byte cut at 970013.
				long at = size * 97 / 100 + 13;
				writeWithCuts(cut, original, new long[]{ at, 700 });
				RecoveryVerifier.Report r = RecoveryFiles.verify(cut, rec, null);
				expect(r.alignment.holeCount() == 1 && r.alignment.cutSize(0) == 700,
						what + " found (" + r.alignment.describe() + ")");
				expect(r.repairable, what + " repairable (" + r.damagedBlocks + " damaged)");
				if (r.repairable) {
					File fixed1 = new File(dir, "fixed8.bin");
					RecoveryFiles.repair(cut, rec, fixed1, r, null);
					expect(Arrays.equals(readAll(fixed1), original), what + " repaired file matches the original");
					fixed1.delete();
				}
				cut.delete();

				what = tag + " insertion near the start";
				File grown = new File(dir, "grown-start.bin");
				// 300 bytes of 0x7E inserted about 3% into the file; this case checks detection
				// and repairability only.
				writeWithInserts(grown, original, new long[]{ size * 3 / 100 + 7, 300 });
				r = RecoveryFiles.verify(grown, rec, null);
				expect(r.alignment.holeCount() == 1 && r.alignment.stepAt(0) == -300,
						what + " found (" + r.alignment.describe() + ")");
				expect(r.repairable, what + " repairable (" + r.damagedBlocks + " damaged)");
				grown.delete();
			}

			// a chunk moved from one part of the file to another: found as a cut and an
			// insertion; then an insertion three times this file's whole repair budget
			if (minCapacity >= 3) {
				String what = tag + " chunk moved";
				File moved = new File(dir, "moved.bin");
				// Example: size 1000000 gives from 300007, len 2000 and dest 600101, satisfying
				// writeMoved's from+len <= dest.
				int from = (int) (size * 3 / 10 + 7), len = (int) Math.min(2000, size / 50);
				int dest = (int) (size * 6 / 10 + 101);
				writeMoved(moved, original, from, len, dest);
				RecoveryVerifier.Report r = RecoveryFiles.verify(moved, rec, null);
				RecoveryAlignment a = r.alignment;
				expect(a.holeCount() == 2 && a.missingInMiddle() == len && a.extraInMiddle() == len,
						what + " found as a cut and an insertion (" + a.describe() + ")");
				if (r.repairable) {
					File fixed1 = new File(dir, "fixed9.bin");
					RecoveryFiles.repair(moved, rec, fixed1, r, null);
					expect(Arrays.equals(readAll(fixed1), original), what + " repaired file matches the original");
					fixed1.delete();
				}
				moved.delete();

				// Sum over segments of recoveryBlocks - 2, the total number of blocks the
				// container could rebuild.
				long budget = 0;
				for (RecoveryContainer.Segment s : c.segments) {
					budget += Math.max(0, s.recoveryBlocks - 2);
				}
				// Example: a budget of 10 with 4096-byte blocks gives 122880 bytes. The test runs
				// only when that is positive, at most 4 MiB and smaller than the file.
				long big = 3 * budget * c.nominalBlockBytes;
				if (big > 0 && big <= 4194304 && big < size) {
					what = tag + " insertion of " + big + " B (3x the repair budget)";
					File huge = new File(dir, "grown-big.bin");
					writeWithInserts(huge, original, new long[]{ size / 2 + 101, big });
					r = RecoveryFiles.verify(huge, rec, null);
					expect(r.alignment.holeCount() == 1 && r.alignment.stepAt(0) == -big,
							what + " found (" + r.alignment.describe() + ")");
					// Even three times the whole repair budget, a located insertion must still
					// leave the file repairable.
					expect(r.repairable, what + " repairable (" + r.damagedBlocks + " damaged)");
					huge.delete();
				}
			}
		}

		// A damaged index must be rejected
		File recBad = new File(dir, "bad.recovery");
		RecoveryFiles.copyFile(rec, recBad);
		try (RandomAccessFile w = new RandomAccessFile(recBad, "rw")) {
			// One byte 90 bytes before the end is flipped, and read must throw an IOException. A
			// fixed value could equal the byte already there (1 in 256), so it is XORed in.
			w.seek(recBad.length() - RecoveryContainer.TRAIL_BYTES - 2);
			int v = w.read();
			w.seek(recBad.length() - RecoveryContainer.TRAIL_BYTES - 2);
			w.write(v ^ 0x11);
		}
		boolean threw = false;
		try {
			// read must throw IOException on the altered index; returning normally counts as a
			// failure.
			RecoveryFiles.read(recBad);
		} catch (IOException e) {
			threw = true;
		}
		expect(threw, tag + " damaged index rejected");
		recBad.delete();
		rec.delete();
		orig.delete();
	}

	/** Write {@code original} with a chunk deleted at each of the given [offset, length] points. */
	private static void writeWithCuts(File to, byte[] original, long[] cuts) throws IOException {
		try (FileOutputStream out = new FileOutputStream(to)) {
			// prev is the next original offset to copy; pairs must be ascending and
			// non-overlapping. Example: {10, 3, 20, 5} writes 0..9, 13..19 and 25 to the end, 8
			// bytes shorter.
			int prev = 0;
			for (int i = 0; i < cuts.length; i += 2) {
				int at = (int) cuts[i];
				out.write(original, prev, at - prev);
				prev = at + (int) cuts[i + 1];
			}
			out.write(original, prev, original.length - prev);
		}
	}

	/** Write {@code original} with a {@code 0x7E} chunk inserted at each of the given [offset, length] points. */
	private static void writeWithInserts(File to, byte[] original, long[] inserts) throws IOException {
		try (FileOutputStream out = new FileOutputStream(to)) {
			// Offsets are in original coordinates, and prev becomes at because nothing is skipped.
			// Example: {10, 4} writes 0..9, four 0x7E bytes, then 10 to the end.
			int prev = 0;
			for (int i = 0; i < inserts.length; i += 2) {
				int at = (int) inserts[i];
				out.write(original, prev, at - prev);
				byte[] junk = new byte[(int) inserts[i + 1]];
				Arrays.fill(junk, (byte) 0x7E);
				out.write(junk);
				prev = at;
			}
			out.write(original, prev, original.length - prev);
		}
	}

	private File damageScattered(File orig, RecoveryContainer c, byte[] original, String tag) throws IOException {
		File dmg = new File(dir, "scattered.bin");
		RecoveryFiles.copyFile(orig, dmg);
		try (RandomAccessFile w = new RandomAccessFile(dmg, "rw")) {
			for (RecoveryContainer.Segment s : c.segments) {
				// Up to recoveryBlocks - 2 damage picks per segment, never more than its block
				// count; at least one pick is made even when that budget is zero or negative.
				int maxDamage = Math.min(s.blockCount, s.recoveryBlocks - 2);
				int count = 1 + rnd.nextInt(Math.max(1, maxDamage));
				for (int i = 0; i < count; i++) {
					// Blocks are drawn with replacement, so the number of distinct damaged blocks
					// can be below count.
					int b = rnd.nextInt(s.blockCount);
					long pos = s.regionOffset + (long) b * s.blockBytes + rnd.nextInt(s.sourceBlockBytes(b));
					w.seek(pos);
					int v = w.read();
					w.seek(pos);
					// The XOR value is 1 to 255, never zero, so each picked byte really changes.
					w.write(v ^ (1 + rnd.nextInt(255)));
				}
			}
		}
		return dmg;
	}

	private void testParams() {
		// 10 GB
		RecoveryParams p = RecoveryParams.choose(10L * 1024 * 1024 * 1024, 5, 256L * 1024 * 1024);
		expect(p.blockBytes == 8192 && p.segmentBytes <= 256L * 1024 * 1024
				&& p.segmentBytes / p.blockBytes <= 60000, "10 GB params " + p);
		// unknown length
		RecoveryParams q = RecoveryParams.choose(-1, 3, 256L * 1024 * 1024);
		expect(q.blockBytes == 8192 && q.segmentBytes == 256L * 1024 * 1024, "unknown-length params " + q);
		// tiny file
		RecoveryParams t = RecoveryParams.choose(3, 5, 256L * 1024 * 1024);
		expect(t.blockBytes == 2 && t.segmentBytes / t.blockBytes >= 2, "tiny params " + t);
		// just over one segment: two even segments
		RecoveryParams a = RecoveryParams.choose(64L * 1024 * 1024 + 1, 5, 64L * 1024 * 1024);
		expect(a.segmentBytes * 2 >= 64L * 1024 * 1024 + 1 && a.blockBytes == 4096,
				"two even segments " + a);
		// 5% of 32768 blocks is 1638.4; the pinned value 1641 sits just above that share.
		expect(RecoveryParams.recoveryBlocksFor(5, 32768) == 1641, "R(5%, 32768) = 1641");
	}

}
