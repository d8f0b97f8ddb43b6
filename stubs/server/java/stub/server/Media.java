package stub.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Bytes the stand-in backend serves as its seeded files, made at start so no binary file is
 * committed: MP3 clips holding a plain tone, and solid-colour PNG pictures (default avatar,
 * banners).
 */
final class Media {

	private Media() {
	}

	/**
	 * An MPEG-1 Layer III stream, 48 kHz mono 32 kbit/s (96-byte frames of 1152 samples). Each
	 * granule carries the same single spectral line of value 1 (Huffman table 1, no scale
	 * factors), which decodes to a steady tone at line * 41.67 Hz, the even line nearest hz.
	 */
	static byte[] toneMp3(double seconds, double hz) {
		int line = Math.max(2, 2 * (int) Math.round(hz / (48000.0 / 576)));
		int pairs = line / 2 + 1;
		int bits = pairs - 1 + 2 + 1; // (0,0)="1" per pair below, (1,0)="01", sign bit
		int frames = (int) Math.ceil(seconds * 48000 / 1152);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int f = 0; f < frames; f++) {
			Bits b = new Bits();
			b.put(0xFFFB, 16); // sync, MPEG-1, Layer III, no CRC
			b.put(0x14, 8); // 32 kbit/s, 48 kHz, no padding
			b.put(0xC4, 8); // mono, original
			b.put(0, 9); // main_data_begin
			b.put(0, 5); // private bits
			b.put(0, 4); // scfsi
			for (int gr = 0; gr < 2; gr++) {
				b.put(bits, 12); // part2_3_length
				b.put(pairs, 9); // big_values
				b.put(200, 8); // global_gain: peak about -15 dB
				b.put(0, 4); // scalefac_compress: no scale factor bits
				b.put(0, 1); // long blocks
				b.put(1, 5);
				b.put(1, 5);
				b.put(1, 5); // table 1 in all three regions
				b.put(0, 4);
				b.put(0, 3); // region counts
				b.put(0, 3); // preflag, scalefac_scale, count1 table
			}
			for (int gr = 0; gr < 2; gr++) {
				for (int i = 0; i < pairs - 1; i++) {
					b.put(1, 1);
				}
				b.put(1, 2); // "01" = (1,0)
				b.put(0, 1); // sign: positive
			}
			byte[] frame = b.bytes(96);
			out.write(frame, 0, frame.length);
		}
		return out.toByteArray();
	}

	/** A w x h PNG of one colour (rgb as 0xRRGGBB). */
	static byte[] png(int w, int h, int rgb) {
		byte[] raw = new byte[h * (1 + 3 * w)];
		for (int y = 0, p = 0; y < h; y++) {
			raw[p++] = 0; // filter: none
			for (int x = 0; x < w; x++) {
				raw[p++] = (byte) (rgb >> 16);
				raw[p++] = (byte) (rgb >> 8);
				raw[p++] = (byte) rgb;
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(raw);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		Bits ihdr = new Bits();
		ihdr.put(w, 32);
		ihdr.put(h, 32);
		ihdr.put(0x08020000, 32); // 8-bit RGB, deflate, no filter method, no interlace
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' }, 0, 8);
		chunk(out, "IHDR", ihdr.bytes(13));
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		Bits b = new Bits();
		b.put(data.length, 32);
		out.write(b.bytes(4), 0, 4);
		out.write(t, 0, 4);
		out.write(data, 0, data.length);
		b = new Bits();
		b.put(crc.getValue(), 32);
		out.write(b.bytes(4), 0, 4);
	}

	/** Big-endian bit writer. */
	private static final class Bits {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int acc;
		private int n;

		void put(long value, int count) {
			for (int i = count - 1; i >= 0; i--) {
				acc = (acc << 1) | (int) ((value >> i) & 1);
				if (++n == 8) {
					out.write(acc);
					acc = 0;
					n = 0;
				}
			}
		}

		/** The bits written so far, zero-filled to size bytes. */
		byte[] bytes(int size) {
			byte[] b = java.util.Arrays.copyOf(out.toByteArray(), size);
			if (n > 0) {
				b[out.size()] = (byte) (acc << (8 - n));
			}
			return b;
		}
	}
}
