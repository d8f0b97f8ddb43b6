package stub.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Bytes the stand-in backend serves as its seeded files, made at start so no binary file is
 * committed: MP3 clips holding a plain tone, and solid-colour PNG pictures (default avatar,
 * banners).
 */
final class Media {

	private static final int RATE = 16000;

	private Media() {
	}

	/** A sine tone of hz, seconds long, encoded by jump3r: 16 kHz mono 32 kbit/s MP3. */
	static byte[] toneMp3(double seconds, double hz) {
		byte[] pcm = new byte[2 * (int) (seconds * RATE)];
		for (int i = 0; i < pcm.length / 2; i++) {
			short v = (short) (8000 * Math.sin(2 * Math.PI * hz * i / RATE));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		LameEncoder encoder = new LameEncoder(new AudioFormat(RATE, 16, 1, true, false), 32,
				LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_LOW, false);
		byte[] buf = new byte[encoder.getMP3BufferSize()];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int p = 0; p < pcm.length; p += encoder.getPCMBufferSize()) {
			out.write(buf, 0, encoder.encodeBuffer(pcm, p, Math.min(encoder.getPCMBufferSize(), pcm.length - p), buf));
		}
		out.write(buf, 0, encoder.encodeFinish(buf));
		encoder.close();
		return out.toByteArray();
	}

	/** A w x h PNG of one colour (rgb as 0xRRGGBB). */
	static byte[] png(int w, int h, int rgb) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[w * h];
		Arrays.fill(pixels, rgb);
		image.setRGB(0, 0, w, h, pixels, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
