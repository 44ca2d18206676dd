package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

import java.util.Arrays;

/**
 * Finds and reads the headers of the bitstreams the sources, sinks and RTP handlers meet. A parser
 * is made for a stream type; the header code names the header, the field code the value:
 * <ul>
 * <li>type 3, MPEG audio: headers 30 and 31, the 4 bytes of a frame header; fields 3004 bit
 * rate (kbit/s), 3006 sample rate (Hz), 3009 channels, 3011 frame size (bytes).</li>
 * <li>type 2, MPEG-2 transport stream: header 51, the program association table in a 188 byte
 * packet; fields 511 PMT PIDs and 512 program numbers (int arrays, same order, program 0
 * left out), 505 the CRC-32 of the section as its section length gives it.</li>
 * <li>type 4, MPEG-4 visual: header 1, the visual object sequence start (00 00 01 B0); header 16,
 * the configuration from its first start code through the video object layer; fields
 * 4318 vop_time_increment_resolution, 4319 fixed_vop_rate, 4320 fixed_vop_time_increment,
 * 4321 width, 4322 height, 4323 bytes of the configuration up to the end of the layer.</li>
 * <li>type 5, AAC: header 2, AudioSpecificConfig, field 5202 sample rate (Hz); header 3, ADTS,
 * field 5220 header length (7, or 9 with CRC).</li>
 * <li>type 9, H.264: header 102, a NAL unit header, fields 8000 nal_ref_idc and 8001
 * nal_unit_type; header 104, a sequence parameter set from profile_idc on, fields
 * 8035 pic_width_in_mbs_minus1, 8036 pic_height_in_map_units_minus1, 8037 frame_mbs_only_flag.</li>
 * <li>type 32, RTP: no headers.</li>
 * </ul>
 * The length argument counts from the offset and is cut to the data. Field -1 logs all fields
 * of the header. Values that can't be read are -1, headers that are not found null.
 */
public class BitstreamParser {
	/**
	 * Header codes. parseInt keys its fields by the last two digits of the field code.
	 */
	private static final int MP4V_VOS = 1, AAC_ASC = 2, AAC_ADTS = 3, MP4V_VOL = 16, MPA_HEADER = 30,
			MPA_HEADER_NC = 31, TS_PAT = 51, H264_NAL = 102, H264_SPS = 104;

	/**
	 * Column 0 is free format, which mpaFields rejects before a lookup.
	 */
	private static final int[][] MPA_BITRATES = {
		{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},   // MPEG-1 layer I
		{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},      // MPEG-1 layer II
		{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},       // MPEG-1 layer III
		{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},      // MPEG-2/2.5 layer I
		{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};          // MPEG-2/2.5 layer II, III

	/**
	 * AAC sampling frequency indexes 0 to 12. Indexes 13 and 14 give -1, and 15 is an explicit 24
	 * bit rate.
	 */
	private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
			22050, 16000, 12000, 11025, 8000, 7350};

	/**
	 * A parser for the stream type; the header codes tell the parsers apart.
	 */
	public static BitstreamParser createForType(int type) {
		return new BitstreamParser();
	}

	public byte[] getHeader(int header, byte[] data) {
		return getHeader(header, data, 0, data.length);
	}

	public byte[] getHeader(int header, byte[] data, int offset) {
		return getHeader(header, data, offset, data.length);
	}

	/**
	 * Returns the bytes of the first header at or after offset. For an H.264 NAL unit these are
	 * the NAL header byte and its position (high byte, low byte) in data.
	 */
	public byte[] getHeader(int header, byte[] data, int offset, int length) {
		int end = end(data, offset, length);
		int pos = getNextHeaderStart(header, data, offset, length);
		if(pos < 0) return null;
		int to;
		switch(header) {
		case H264_NAL:
			// Only the low 16 bits of the position are kept, so positions above 65535 wrap.
			return new byte[] {data[pos + 3], (byte)((pos + 3) >> 8), (byte)(pos + 3)};
		case MPA_HEADER:
		case MPA_HEADER_NC:
			to = pos + 4;
			break;
		case MP4V_VOS:
			to = nextStartCode(data, pos + 4, end);
			break;
		default:   // MP4V_VOL: through the end of the layer
			int vol = nextVideoObjectLayer(data, pos, end);
			if(vol < 0) return null;
			to = nextStartCode(data, vol + 4, end);
		}
		// Without a later start code the header runs to the end of the range.
		if(to < 0 || to > end) to = end;
		return Arrays.copyOfRange(data, pos, to);
	}

	/**
	 * Returns the position of the first header at or after offset (of the start code for start
	 * code headers), -1 if there is none.
	 */
	public int getNextHeaderStart(int header, byte[] data, int offset, int length) {
		int end = end(data, offset, length);
		for(int p = Math.max(0, offset); p + 4 <= end; p++) {
			switch(header) {
			case MPA_HEADER:
			case MPA_HEADER_NC:
				if(mpaFields(data, p, null)) return p;
				break;
			case MP4V_VOS:
				if(DSJUtils.MPEGStart(data, p) && (data[p+3] & 0xff) == 0xb0) return p;
				break;
			case MP4V_VOL:   // first start code of a configuration: VOS, visual object, VO or VOL
				int c = data[p+3] & 0xff;
				// Codes 00 to 2f are video object (00 to 1f) and video object layer (20 to 2f)
				// starts.
				if(DSJUtils.MPEGStart(data, p) && (c <= 0x2f || c == 0xb0 || c == 0xb5)) return p;
				break;
			case H264_NAL:
				if(DSJUtils.MPEGStart(data, p)) return p;
				break;
			// AAC, SPS and PAT headers can't be searched for; the result is -1 at once.
			default:
				return -1;
			}
		}
		return -1;
	}

	public int parseInt(int header, byte[] data, int field) {
		return parseInt(header, data, 0, data.length, field);
	}

	/**
	 * Reads a field of the header at offset (for header 16, of the first layer found from there).
	 */
	public int parseInt(int header, byte[] data, int offset, int length, int field) {
		// Slot = field % 100, so 3004 reads v[4] and 8035 reads v[35]. Unread slots stay -1.
		int[] v = new int[64];
		Arrays.fill(v, -1);
		int end = end(data, offset, length);
		try {
			switch(header) {
			case MPA_HEADER:
			case MPA_HEADER_NC:
				if(offset + 4 <= end) mpaFields(data, offset, v);
				break;
			case AAC_ASC:
				parseAudioSpecificConfig(new Bits(data, offset, end), v);
				break;
			case AAC_ADTS:
				if(offset + 7 <= end && (data[offset] & 0xff) == 0xff && (data[offset+1] & 0xf6) == 0xf0)
					v[20] = (data[offset+1] & 1) == 0 ? 9 : 7;
				break;
			case MP4V_VOL:
				parseVideoObjectLayer(data, offset, end, v);
				break;
			case H264_NAL:
				int p = offset;
				// Skips a 4 or 3 byte start code. Without one, offset is taken to be the NAL
				// header byte.
				if(DSJUtils.MPEGStart(data, p, 4)) p += 4;
				else if(DSJUtils.MPEGStart(data, p)) p += 3;
				v[0] = (data[p] >> 5) & 3;
				v[1] = data[p] & 0x1f;
				break;
			case H264_SPS:
				// Emulation prevention bytes are removed first so the bit fields line up. The data
				// from offset must start at profile_idc.
				parseSequenceParameterSet(new Bits(unescape(data, offset, end), 0, -1), v);
				break;
			case TS_PAT:
				int s = patSection(data, offset, end);
				// The CRC covers table_id through the byte before the section's last 4 (its CRC).
				// The whole section must lie in range.
				if(s >= 0 && s + 3 + sectionLength(data, s) <= end) v[5] = crc32(data, s, s + sectionLength(data, s) - 1);
				break;
			}
		} catch(ArrayIndexOutOfBoundsException e) {
			// a header cut short keeps the fields read so far
		}
		// Field -1 logs every read slot at level 4 and returns 0.
		if(field == -1) {
			StringBuffer sb = new StringBuffer("BitstreamParser, header " + header + ":");
			for(int i = 0; i < v.length; i++) if(v[i] != -1) sb.append(" [").append(i).append("] ").append(v[i]);
			DSJUtils.logln(4, sb.toString());
			return 0;
		}
		return field < 0 ? -1 : v[field % 100];
	}

	/**
	 * Reads a list field: the PMT PIDs (511) or program numbers (512) of a program association
	 * table; null if the packet holds none.
	 */
	public int[] getIntValues(int header, byte[] data, int offset, int length, int field) {
		int end = end(data, offset, length);
		int s = header == TS_PAT ? patSection(data, offset, end) : -1;
		if(s < 0) return null;
		// The program loop ends before the 4 byte CRC. Entries start after the 8 byte section
		// header, 4 bytes each.
		int last = Math.min(end, s + 3 + sectionLength(data, s) - 4);
		// Sized for all entries and trimmed to those kept after program 0 is skipped.
		int[] values = new int[Math.max(0, (last - s - 8) / 4)];
		int n = 0;
		for(int p = s + 8; p + 4 <= last; p += 4) {
			int program = (data[p] & 0xff) << 8 | (data[p+1] & 0xff);
			if(program == 0) continue;   // network PID
			// The PMT PID is the low 13 bits.
			values[n++] = field == 511 ? (data[p+2] & 0x1f) << 8 | (data[p+3] & 0xff) : program;
		}
		// Any other field gives null, even when a section was found.
		return field == 511 || field == 512 ? Arrays.copyOf(values, n) : null;
	}

	/** end index of the range: the length counts from offset and is cut to the data */
	private static int end(byte[] data, int offset, int length) {
		// Summed as long so a large length can't wrap. Offset 10 with length Integer.MAX_VALUE
		// gives data.length; a negative sum gives 0.
		return (int)Math.min(data.length, Math.max(0, (long)offset + length));
	}

	private static int nextStartCode(byte[] data, int from, int end) {
		for(int p = from; p + 3 <= end; p++) if(DSJUtils.MPEGStart(data, p)) return p;
		return -1;
	}

	private static int nextVideoObjectLayer(byte[] data, int from, int end) {
		for(int p = from; p + 4 <= end; p++) if(DSJUtils.MPEGStart(data, p) && (data[p+3] & 0xf0) == 0x20) return p;
		return -1;
	}

	/**
	 * True if an MPEG audio frame header is at p; the fields go to v if it is not null.
	 */
	private static boolean mpaFields(byte[] d, int p, int[] v) {
		// 11 sync bits.
		if(p + 4 > d.length || (d[p] & 0xff) != 0xff || (d[p+1] & 0xe0) != 0xe0) return false;
		int version = (d[p+1] >> 3) & 3, layer = 4 - ((d[p+1] >> 1) & 3);
		int bitrateIndex = (d[p+2] >> 4) & 15, rateIndex = (d[p+2] >> 2) & 3;
		// These reject version 1 (reserved), layer bits 00, free format (0), bit rate index 15,
		// rate index 3 and emphasis 2.
		if(version == 1 || layer == 4 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3 || (d[p+3] & 3) == 2) return false;
		if(v == null) return true;
		int bitrate = MPA_BITRATES[version == 3 ? layer - 1 : (layer == 1 ? 3 : 4)][bitrateIndex];
		// Halved for MPEG-2 and quartered for MPEG-2.5: index 0 gives 44100, 22050 or 11025.
		int rate = new int[] {44100, 48000, 32000}[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
		int padding = (d[p+2] >> 1) & 1;
		v[4] = bitrate;
		v[6] = rate;
		// Channel mode 3 is mono.
		v[9] = ((d[p+3] >> 6) & 3) == 3 ? 1 : 2;
		if(layer == 1) v[11] = (12000 * bitrate / rate + padding) * 4;
		else v[11] = (layer == 3 && version != 3 ? 72000 : 144000) * bitrate / rate + padding;
		return true;
	}

	private static void parseAudioSpecificConfig(Bits b, int[] v) {
		// Type 31 means 6 more bits follow.
		if(b.u(5) == 31) b.u(6);   // escaped audio object type
		int index = b.u(4);
		v[2] = index == 15 ? b.u(24) : index < SAMPLE_RATES.length ? SAMPLE_RATES[index] : -1;
	}

	private static void parseVideoObjectLayer(byte[] data, int offset, int end, int[] v) {
		int vol = nextVideoObjectLayer(data, offset, end);
		if(vol < 0) return;
		int volEnd = nextStartCode(data, vol + 4, end);
		// Counted from offset, not from the layer start, through the layer's end.
		v[23] = (volEnd < 0 ? end : volEnd) - offset;
		Bits b = new Bits(data, vol + 4, end);
		b.u(1);   // random_accessible_vol
		b.u(8);   // video_object_type_indication
		int verid = 1;
		if(b.u(1) == 1) {   // is_object_layer_identifier
			verid = b.u(4);
			b.u(3);
		}
		if(b.u(4) == 15) b.u(16);   // extended pixel aspect ratio
		if(b.u(1) == 1) {   // vol_control_parameters
			b.u(3);   // chroma_format, low_delay
			if(b.u(1) == 1) b.skip(79);   // vbv_parameters with their markers
		}
		int shape = b.u(2);
		// Grayscale shape with verid other than 1 adds a 4 bit extension.
		if(shape == 3 && verid != 1) b.u(4);
		// Marker bit.
		b.u(1);
		int resolution = b.u(16);
		v[18] = resolution;
		b.u(1);
		v[19] = b.u(1);
		if(v[19] == 1) {
			int bits = 1;
			while(bits < 16 && (1 << bits) < resolution) bits++;
			v[20] = b.u(bits);
		}
		// Width and height are present only for rectangular shape, else their slots stay -1.
		if(shape == 0) {   // rectangular
			b.u(1);
			v[21] = b.u(13);
			b.u(1);
			v[22] = b.u(13);
		}
	}

	private static void parseSequenceParameterSet(Bits b, int[] v) {
		int profile = b.u(8);
		b.u(16);   // constraint flags, level_idc
		b.ue();    // seq_parameter_set_id
		// Only these profiles carry chroma format, bit depths and scaling matrices.
		if(profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83
				|| profile == 86 || profile == 118 || profile == 128 || profile == 138 || profile == 139
				|| profile == 134 || profile == 135) {
			int chroma = b.ue();
			// separate_colour_plane_flag.
			if(chroma == 3) b.u(1);
			b.ue();   // bit depths
			b.ue();
			// qpprime_y_zero_transform_bypass_flag.
			b.u(1);
			if(b.u(1) == 1) {   // scaling matrices
				// 8 lists, or 12 for chroma format 3. The first 6 are 4x4 (16 entries), the rest
				// 8x8 (64).
				for(int i = 0; i < (chroma != 3 ? 8 : 12); i++) {
					if(b.u(1) == 0) continue;
					for(int j = 0, last = 8, next = 8; j < (i < 6 ? 16 : 64); j++) {
						// delta_scale is read only while next is not 0. Keeping last and next
						// keeps the reader in step.
						if(next != 0) next = (last + b.se() + 256) % 256;
						if(next != 0) last = next;
					}
				}
			}
		}
		b.ue();   // log2_max_frame_num_minus4
		int pocType = b.ue();
		// log2_max_pic_order_cnt_lsb_minus4.
		if(pocType == 0) b.ue();
		else if(pocType == 1) {
			b.u(1);
			b.se();
			b.se();
			for(int i = b.ue(); i > 0; i--) b.se();
		}
		b.ue();   // max_num_ref_frames
		// gaps_in_frame_num_value_allowed_flag.
		b.u(1);
		// Fields 8035 to 8037. Width in pixels is (value + 1) * 16: 119 gives 1920.
		v[35] = b.ue();
		v[36] = b.ue();
		v[37] = b.u(1);
	}

	/** the bytes without the emulation prevention bytes (00 00 03) */
	private static byte[] unescape(byte[] data, int offset, int end) {
		byte[] out = new byte[Math.max(0, end - offset)];
		int n = 0;
		for(int i = offset; i < end; i++) {
			// A 03 is dropped whenever the last two output bytes are 00.
			if(data[i] == 3 && n >= 2 && out[n-1] == 0 && out[n-2] == 0) continue;
			out[n++] = data[i];
		}
		return Arrays.copyOf(out, n);
	}

	/**
	 * Start of the program association section in the packet at offset, -1 if there is none. A
	 * packet that doesn't start with the sync byte 0x47 is taken to start with the pointer field.
	 */
	private static int patSection(byte[] d, int offset, int end) {
		int p = offset;
		if(p < end && (d[p] & 0xff) == 0x47) {
			if(p + 5 > end || (d[p+1] & 0x5f) != 0x40 || d[p+2] != 0) return -1;   // payload start, PID 0
			int adaptation = (d[p+3] >> 4) & 3;
			// Adaptation field control 2 means no payload.
			if(adaptation == 2) return -1;
			// Control 3 skips the adaptation field's length byte and its contents.
			p += adaptation == 3 ? 5 + (d[p+4] & 0xff) : 4;
		}
		if(p >= end) return -1;
		// Skips the pointer field and the bytes it counts.
		p += 1 + (d[p] & 0xff);
		// Table id 0 is the PAT. Its 8 byte section header must lie in range.
		return p + 8 <= end && d[p] == 0 ? p : -1;
	}

	private static int sectionLength(byte[] d, int s) {
		// 12 bits.
		return (d[s+1] & 0x0f) << 8 | (d[s+2] & 0xff);
	}

	/** CRC-32/MPEG-2 of data[from..to) */
	private static int crc32(byte[] data, int from, int to) {
		// Starts from all ones; most significant bit first, no reflection, no final XOR.
		int crc = 0xffffffff;
		for(int i = from; i < to; i++) {
			crc ^= (data[i] & 0xff) << 24;
			for(int k = 0; k < 8; k++) crc = crc < 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
		}
		return crc;
	}

	/** reads bits most significant first; end -1 is the end of the data */
	private static final class Bits {
		private byte[] data;
		private int pos, end;

		Bits(byte[] data, int offset, int end) {
			this.data = data;
			// Position in bits.
			this.pos = offset << 3;
			this.end = end < 0 ? data.length : end;
		}

		/** the next n bits, n up to 32 */
		int u(int n) {
			int r = DSJUtils.getBits(data, pos, n);
			skip(n);
			return r;
		}

		void skip(int n) {
			pos += n;
			// Moving past end throws; parseInt catches it and keeps the fields read so far.
			if(pos > end << 3) throw new ArrayIndexOutOfBoundsException(pos);
		}

		/** unsigned Exp-Golomb */
		int ue() {
			int zeros = 0;
			while(u(1) == 0) zeros++;
			return (1 << zeros) - 1 + u(zeros);
		}

		/** signed Exp-Golomb */
		int se() {
			int k = ue();
			// 1, 2, 3, 4 map to 1, -1, 2, -2.
			return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
		}
	}
}
