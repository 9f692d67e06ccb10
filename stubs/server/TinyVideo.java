package server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the backend's lesson videos: makes a tiny MP4 by code. The video track is H.264
 * (baseline) whose pictures are I_PCM macroblocks, i.e. the raw samples themselves, so no
 * encoder is needed: a 32x32 picture per frame, every frame a key frame, a grey ramp that moves.
 */
final class TinyVideo {

    private static final int WIDTH = 32;
    private static final int HEIGHT = 32;
    private static final int TIMESCALE = 1000;

    private TinyVideo() {
    }

    /** An MP4 of frames pictures at fps frames a second. */
    static byte[] mp4(int frames, int fps) {
        byte[] sps = nal(3, 7, sps());
        byte[] pps = nal(3, 8, pps());
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        int[] sizes = new int[frames];
        for (int i = 0; i < frames; i++) {
            byte[] slice = nal(3, 5, idrSlice(i));
            sizes[i] = 4 + slice.length;
            writeInt(samples, slice.length);
            samples.write(slice, 0, slice.length);
        }
        int delta = TIMESCALE / fps;
        long duration = (long) frames * delta;
        byte[] ftyp = box("ftyp", concat(ascii("isom"), int32(512), ascii("isom"), ascii("iso2"), ascii("avc1"), ascii("mp41")));
        byte[] moov = moov(sps, pps, sizes, delta, duration, 0);
        int dataOffset = ftyp.length + moov.length + 8;
        moov = moov(sps, pps, sizes, delta, duration, dataOffset);
        return concat(ftyp, moov, box("mdat", samples.toByteArray()));
    }

    private static byte[] moov(byte[] sps, byte[] pps, int[] sizes, int delta, long duration, int dataOffset) {
        byte[] matrix = concat(int32(0x00010000), int32(0), int32(0), int32(0), int32(0x00010000), int32(0), int32(0), int32(0), int32(0x40000000));
        byte[] mvhd = fullBox("mvhd", 0, 0, concat(int32(0), int32(0), int32(TIMESCALE), int32((int) duration),
                int32(0x00010000), int16(0x0100), new byte[10], matrix, new byte[24], int32(2)));
        byte[] tkhd = fullBox("tkhd", 0, 3, concat(int32(0), int32(0), int32(1), int32(0), int32((int) duration),
                new byte[8], int16(0), int16(0), int16(0), int16(0), matrix, int32(WIDTH << 16), int32(HEIGHT << 16)));
        byte[] mdhd = fullBox("mdhd", 0, 0, concat(int32(0), int32(0), int32(TIMESCALE), int32((int) duration), int16(0x55C4), int16(0)));
        byte[] hdlr = fullBox("hdlr", 0, 0, concat(int32(0), ascii("vide"), new byte[12], ascii("VideoHandler\0")));
        byte[] vmhd = fullBox("vmhd", 0, 1, new byte[8]);
        byte[] dinf = box("dinf", fullBox("dref", 0, 0, concat(int32(1), fullBox("url ", 0, 1, new byte[0]))));
        byte[] avcC = box("avcC", concat(new byte[]{1, 66, (byte) 0xC0, 10, (byte) 0xFF, (byte) 0xE1},
                int16(sps.length), sps, new byte[]{1}, int16(pps.length), pps));
        byte[] compressor = new byte[32];
        byte[] avc1 = box("avc1", concat(new byte[6], int16(1), int16(0), int16(0), new byte[12], int16(WIDTH), int16(HEIGHT),
                int32(0x00480000), int32(0x00480000), int32(0), int16(1), compressor, int16(0x0018), int16(0xFFFF), avcC));
        byte[] stsd = fullBox("stsd", 0, 0, concat(int32(1), avc1));
        byte[] stts = fullBox("stts", 0, 0, concat(int32(1), int32(sizes.length), int32(delta)));
        byte[] stsc = fullBox("stsc", 0, 0, concat(int32(1), int32(1), int32(sizes.length), int32(1)));
        ByteArrayOutputStream sz = new ByteArrayOutputStream();
        writeInt(sz, 0);
        writeInt(sz, sizes.length);
        for (int s : sizes) writeInt(sz, s);
        byte[] stsz = fullBox("stsz", 0, 0, sz.toByteArray());
        byte[] stco = fullBox("stco", 0, 0, concat(int32(1), int32(dataOffset)));
        byte[] stbl = box("stbl", concat(stsd, stts, stsc, stsz, stco));
        byte[] minf = box("minf", concat(vmhd, dinf, stbl));
        byte[] mdia = box("mdia", concat(mdhd, hdlr, minf));
        byte[] trak = box("trak", concat(tkhd, mdia));
        return box("moov", concat(mvhd, trak));
    }

    private static byte[] sps() {
        Bits b = new Bits();
        b.u(8, 66);          // profile_idc: baseline
        b.u(8, 0xC0);        // constraint_set0/1
        b.u(8, 10);          // level_idc 1.0
        b.ue(0);             // seq_parameter_set_id
        b.ue(0);             // log2_max_frame_num_minus4
        b.ue(2);             // pic_order_cnt_type
        b.ue(0);             // max_num_ref_frames
        b.u(1, 0);           // gaps_in_frame_num_value_allowed_flag
        b.ue(WIDTH / 16 - 1);
        b.ue(HEIGHT / 16 - 1);
        b.u(1, 1);           // frame_mbs_only_flag
        b.u(1, 1);           // direct_8x8_inference_flag
        b.u(1, 0);           // frame_cropping_flag
        b.u(1, 0);           // vui_parameters_present_flag
        b.trailing();
        return b.bytes();
    }

    private static byte[] pps() {
        Bits b = new Bits();
        b.ue(0);             // pic_parameter_set_id
        b.ue(0);             // seq_parameter_set_id
        b.u(1, 0);           // entropy_coding_mode_flag: CAVLC
        b.u(1, 0);           // bottom_field_pic_order_in_frame_present_flag
        b.ue(0);             // num_slice_groups_minus1
        b.ue(0);             // num_ref_idx_l0_default_active_minus1
        b.ue(0);             // num_ref_idx_l1_default_active_minus1
        b.u(1, 0);           // weighted_pred_flag
        b.u(2, 0);           // weighted_bipred_idc
        b.se(0);             // pic_init_qp_minus26
        b.se(0);             // pic_init_qs_minus26
        b.se(0);             // chroma_qp_index_offset
        b.u(1, 1);           // deblocking_filter_control_present_flag
        b.u(1, 0);           // constrained_intra_pred_flag
        b.u(1, 0);           // redundant_pic_cnt_present_flag
        b.trailing();
        return b.bytes();
    }

    private static byte[] idrSlice(int frame) {
        Bits b = new Bits();
        b.ue(0);             // first_mb_in_slice
        b.ue(7);             // slice_type: I (all slices)
        b.ue(0);             // pic_parameter_set_id
        b.u(4, 0);           // frame_num
        b.ue(frame % 2);     // idr_pic_id: consecutive IDR pictures differ
        b.u(1, 0);           // no_output_of_prior_pics_flag
        b.u(1, 0);           // long_term_reference_flag
        b.se(0);             // slice_qp_delta
        b.ue(1);             // disable_deblocking_filter_idc
        for (int mbY = 0; mbY < HEIGHT / 16; mbY++) {
            for (int mbX = 0; mbX < WIDTH / 16; mbX++) {
                b.ue(25);    // mb_type I_PCM
                b.align();
                for (int y = 0; y < 16; y++) {
                    for (int x = 0; x < 16; x++) {
                        b.u(8, 16 + ((mbX * 16 + x + mbY * 16 + y) * 3 + frame * 12) % 219);
                    }
                }
                for (int i = 0; i < 128; i++) b.u(8, 128);
            }
        }
        b.trailing();
        return b.bytes();
    }

    /** A NAL unit with its header, emulation prevention bytes added. */
    private static byte[] nal(int refIdc, int type, byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((refIdc << 5) | type);
        int zeros = 0;
        for (byte value : rbsp) {
            int v = value & 0xFF;
            if (zeros >= 2 && v <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        void u(int n, int value) {
            for (int i = n - 1; i >= 0; i--) bit((value >> i) & 1);
        }

        void ue(int value) {
            int v = value + 1;
            int len = 32 - Integer.numberOfLeadingZeros(v);
            u(len - 1, 0);
            u(len, v);
        }

        void se(int value) {
            ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        void align() {
            while (count != 0) bit(0);
        }

        void trailing() {
            bit(1);
            align();
        }

        private void bit(int b) {
            current = (current << 1) | b;
            if (++count == 8) {
                out.write(current);
                current = 0;
                count = 0;
            }
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    private static byte[] box(String type, byte[] payload) {
        return concat(int32(8 + payload.length), ascii(type), payload);
    }

    private static byte[] fullBox(String type, int version, int flags, byte[] payload) {
        return box(type, concat(int32((version << 24) | flags), payload));
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] int32(int v) {
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    private static byte[] int16(int v) {
        return new byte[]{(byte) (v >>> 8), (byte) v};
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        byte[] b = int32(v);
        out.write(b, 0, 4);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
