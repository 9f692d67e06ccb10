/*
 * Runs AudioCodecOpus and AudioCodecOpusStd through init(5, 16000), compress, extract and release
 * on a generated tone, and checks only sizes and codes, not the decoded samples. Each codec
 * reports its status through a one-element int array that it writes on every call, so each assert
 * reads the code of the call just before it. The null and empty checks run on codecs that were
 * never initialised. Only the malformed-stream case calls init first.
 */
package cn.gardario.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Both Opus codecs compress 16-bit PCM and extract it back; null and empty input give their codes. */
@RunWith(RobolectricTestRunner.class)
public class AudioCodecOpusTest {

    /** One second of a 440 Hz tone, 16 kHz mono 16-bit little-endian. */
    private static byte[] tone() {
        // 16000 samples of 2 bytes each gives 32000 bytes, which is one second at 16 kHz.
        byte[] pcm = new byte[16000 * 2];
        for (int i = 0; i < 16000; i++) {
            // Sample i falls at time i/16000 s. The amplitude of 8000 stays well inside the short
            // range of ±32767, so the cast never wraps.
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            // (byte) v keeps the low 8 bits and v >> 8 the high ones, low byte first, which makes
            // each sample little-endian.
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    @Test
    public void compressesAndExtractsPcm() {
        AudioCodecOpus codec = new AudioCodecOpus();
        assertEquals(0, codec.init(5, 16000));
        // The same array is reused across calls, so a stale code from an earlier call is
        // overwritten each time.
        int[] err = new int[1];
        byte[] packed = codec.compress(tone(), err);
        assertEquals(0, err[0]);
        // 32000 / 4 = 8000, so the packed stream must be under 8000 bytes.
        assertTrue(packed.length < tone().length / 4);
        byte[] pcm = codec.extract(packed, err);
        assertEquals(0, err[0]);
        // Extracting gives back exactly as many PCM bytes as were compressed (32000), not padded
        // or trimmed frames.
        assertEquals(tone().length, pcm.length);
        assertEquals(0, codec.release());

        AudioCodecOpusStd std = new AudioCodecOpusStd();
        assertEquals(0, std.init(5, 16000));
        // The Std codec is checked only for a round trip of the same length; its error codes are
        // not asserted here.
        assertEquals(tone().length, std.extract(std.compress(tone(), err), err).length);
        std.release();
    }

    @Test
    public void nullAndEmptyInputGiveTheirCodes() {
        AudioCodecOpus codec = new AudioCodecOpus();
        int[] err = new int[1];
        // The null check answers before any init, with its own code.
        assertNull(codec.compress(null, err));
        assertEquals(-9989, err[0]);
        // Empty input gets a code different from null input.
        assertNull(codec.extract(new byte[0], err));
        assertEquals(-9988, err[0]);
        AudioCodecOpusStd std = new AudioCodecOpusStd();
        // The Std codec uses other values for the same two cases, so callers cannot compare codes
        // across the two classes.
        assertNull(std.extract(null, err));
        assertEquals(55547, err[0]);
        assertNull(std.extract(new byte[0], err));
        assertEquals(55548, err[0]);
        // a broken stream is refused, not decoded
        codec.init(5, 16000);
        // Three arbitrary bytes must be rejected with a null result. Only the sign of the code is
        // fixed, not its value.
        assertNull(codec.extract(new byte[]{0, 9, 1}, err));
        assertTrue(err[0] < 0);
        codec.release();
    }
}
