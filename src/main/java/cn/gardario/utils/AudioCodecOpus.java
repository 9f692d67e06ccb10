/*
 * Wraps a native Opus codec through JNI. The static block loads "opus-lib" and ends the JVM if
 * loading fails. init obtains a native handle through a one-element array and stores it in the
 * field. compress and extract pass that handle with each buffer. release frees it and resets the
 * field to zero, so init must come before any coding call.
 */
package cn.gardario.utils;

public class AudioCodecOpus {
	public long handle = 0;

	static {
		System.out.println("##############jopus v1.0#################");
		try {
			System.loadLibrary("opus-lib");
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	public final native int OpusFini(long handle);

	public final native int OpusInit(long[] handle, int complevel, int samplerate);

	public final native byte[] OpusCompress(long handle, byte[] data, int[] errcode);

	public final native byte[] OpusExtract(long handle, byte[] data, int[] errcode);

	public int release() {
		int ret = OpusFini(handle);
		handle = 0;
		return ret;
	}

	public int init(int complevel, int samplerate) {
		long[] h = new long[1];
		int ret;
		ret = OpusInit(h, complevel, samplerate);
		// The handle is copied whatever ret reports, so callers should check ret.
		handle = h[0];

		return ret;
	}

	public byte[] compress(byte[] buff, int[] errcode) {
		byte[] tmp = null;
		if (buff == null) {
			if (errcode != null) {
				// A null buffer skips the native call and reports -9989. extract also reports
				// -9988 for an empty buffer.
				errcode[0] = -9989;
			}
			return null;
		}

		try {
			tmp = OpusCompress(handle, buff, errcode);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("OpusCompress exceptions");
		}
		return tmp;
	}

	public byte[] extract(byte[] buff, int[] errcode) {
		byte[] tmp = null;
		if (buff == null) {
			if (errcode != null) {
				errcode[0] = -9989;
			}
			return null;
		}
		if (buff.length == 0) {
			if (errcode != null) {
				errcode[0] = -9988;
			}
			return null;
		}

		System.out.println("java decode handle" + handle);

		try {
			tmp = OpusExtract(handle, buff, errcode);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("OpusExtract exceptions");
		}
		return tmp;
	}
}
