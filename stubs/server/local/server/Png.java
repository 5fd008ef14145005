package local.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Part of the local stand-in for the app's server: a minimal PNG encoder for the plain placeholder
 * images (product icons, banners, splash) and the payment captcha (digits drawn with a 3x5 font).
 */
final class Png {

	/** One 15-bit row-major 3x5 glyph per digit, top row in the high bits. */
	private static final int[] DIGITS = {
			0b111101101101111, 0b010110010010111, 0b111001111100111, 0b111001111001111, 0b101101111001001,
			0b111100111001111, 0b111100111101111, 0b111001001001001, 0b111101111101111, 0b111101111001111};

	private static final int[] COLOURS = {0x1E88E5, 0x43A047, 0xFB8C00, 0x8E24AA, 0xE53935, 0x00897B, 0x3949AB, 0x6D4C41};

	private Png() {
	}

	/** A solid image whose colour is picked from the name, so different images tell apart. */
	static byte[] placeholder(String name, int width, int height) {
		int[] pixels = new int[width * height];
		java.util.Arrays.fill(pixels, COLOURS[Math.floorMod(name.hashCode(), COLOURS.length)]);
		return encode(width, height, pixels);
	}

	/** The digits of the code, dark on a light ground, each glyph cell drawn as a 6x6 block. */
	static byte[] digits(String code) {
		final int scale = 6, cell = 4 * scale, margin = 2 * scale;
		int width = margin * 2 + code.length() * cell - scale, height = margin * 2 + 5 * scale;
		int[] pixels = new int[width * height];
		java.util.Arrays.fill(pixels, 0xF5F5F5);
		for (int i = 0; i < code.length(); i++) {
			int glyph = DIGITS[code.charAt(i) - '0'];
			for (int bit = 0; bit < 15; bit++) {
				if ((glyph >> (14 - bit) & 1) == 0) {
					continue;
				}
				int x0 = margin + i * cell + (bit % 3) * scale, y0 = margin + (bit / 3) * scale;
				for (int y = y0; y < y0 + scale; y++) {
					for (int x = x0; x < x0 + scale; x++) {
						pixels[y * width + x] = 0x263238;
					}
				}
			}
		}
		return encode(width, height, pixels);
	}

	static byte[] encode(int width, int height, int[] rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				for (int y = 0; y < height; y++) {
					z.write(0);
					for (int x = 0; x < width; x++) {
						int p = rgb[y * width + x];
						z.write(p >> 16 & 0xFF);
						z.write(p >> 8 & 0xFF);
						z.write(p & 0xFF);
					}
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(out);
			data.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(header);
			h.writeInt(width);
			h.writeInt(height);
			h.write(new byte[]{8, 2, 0, 0, 0});
			chunk(data, "IHDR", header.toByteArray());
			chunk(data, "IDAT", raw.toByteArray());
			chunk(data, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes());
		crc.update(body);
		out.writeInt(body.length);
		out.writeBytes(type);
		out.write(body);
		out.writeInt((int) crc.getValue());
	}
}
