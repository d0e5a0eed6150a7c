/*
 * Implements the block XOR, two-input XOR and all-zero test over byte arrays, eight bytes at a
 * time. Each group of eight bytes is read and written as one long through a byte-array view. Each
 * method runs a word loop while at least eight bytes remain, then handles the last len % 8 bytes
 * one at a time. Any length and any offsets therefore work.
 */
package com.bralelix.sse.recovery.wirehair;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;

/** 64-bit word XOR via {@link VarHandle} (unaligned, native byte order). */
final class WordBlockOps implements BlockOps.Impl {

    /**
     * Native order is fine here because XOR and the zero test act on each bit in place, so the
     * result bytes don't depend on how the eight bytes map into the long.
     */
    private static final VarHandle LONGS =
            MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.nativeOrder());

    public WordBlockOps() {
    }

    @Override
    public void xor(byte[] dst, int dOff, byte[] src, int sOff, int len) {
        int i = 0;
        for (; i + 8 <= len; i += 8) {
            long d = (long) LONGS.get(dst, dOff + i);
            long s = (long) LONGS.get(src, sOff + i);
            LONGS.set(dst, dOff + i, d ^ s);
        }
        for (; i < len; i++) {
            dst[dOff + i] ^= src[sOff + i];
        }
    }

    @Override
    public void xorSet(byte[] dst, int dOff, byte[] a, int aOff, byte[] b, int bOff, int len) {
        int i = 0;
        for (; i + 8 <= len; i += 8) {
            long x = (long) LONGS.get(a, aOff + i);
            long y = (long) LONGS.get(b, bOff + i);
            LONGS.set(dst, dOff + i, x ^ y);
        }
        for (; i < len; i++) {
            dst[dOff + i] = (byte) (a[aOff + i] ^ b[bOff + i]);
        }
    }

    @Override
    public boolean isZero(byte[] a, int off, int len) {
        int i = 0;
        for (; i + 8 <= len; i += 8) {
            if ((long) LONGS.get(a, off + i) != 0L) {
                return false;
            }
        }
        for (; i < len; i++) {
            if (a[off + i] != 0) {
                return false;
            }
        }
        return true;
    }
}
