/*
 * Wraps a second native Opus library, "opusstd-lib", through JNI in the same way. init stores the
 * native handle, compress sends buffers to StdOpusCompress, extract sends them to OpusExtract, and
 * release frees the handle and zeroes it. A load failure is logged through printStackTrace and
 * ends the JVM.
 */
package cn.gardario.utils;

import lib.log.core.AppLog;

public class AudioCodecOpusStd {
	public long handle = 0;

	static {
		AppLog.debug("##############jopusStd v1.0#################");
		try {
			System.loadLibrary("opusstd-lib");
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	public final native int OpusFini(long handle);

	public final native int OpusInit(long[] handle, int complevel, int samplerate);

	public final native byte[] StdOpusCompress(long handle, byte[] data, int[] errcode);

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
		handle = h[0];

		return ret;
	}

	public byte[] compress(byte[] buff, int[] errcode) {
		byte[] tmp = null;
		if (buff == null) {
			if (errcode != null) {
				// Input errors here use the positive codes 55547 for a null buffer and 55548 for
				// an empty one, the latter only in extract.
				errcode[0] = 55547;
			}
			return null;
		}

		try {
			tmp = StdOpusCompress(handle, buff, errcode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tmp;
	}

	public byte[] extract(byte[] buff, int[] errcode) {
		byte[] tmp = null;
		if (buff == null) {
			if (errcode != null) {
				errcode[0] = 55547;
			}
			return null;
		}
		if (buff.length == 0) {
			if (errcode != null) {
				errcode[0] = 55548;
			}
			return null;
		}

		try {
			tmp = OpusExtract(handle, buff, errcode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tmp;
	}
}
