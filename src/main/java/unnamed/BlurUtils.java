package unnamed;

import android.graphics.Bitmap;

/**
 * A plain box blur on the pixels, run on a scaled-down copy so it stays cheap.
 */
public final class BlurUtils {

	private BlurUtils() {
	}

	/**
	 * Returns a new bitmap: the input scaled by scale (at least 1x1) and blurred with a box of
	 * radius pixels, once across and once down. The input is left untouched.
	 */
	public static Bitmap blur(Bitmap input, float scale, int radius) {
		int width = Math.max(1, Math.round(input.getWidth() * scale));
		int height = Math.max(1, Math.round(input.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(input, width, height, true);
		Bitmap output = scaled.copy(Bitmap.Config.ARGB_8888, true);
		if (radius < 1) {
			return output;
		}
		int[] pixels = new int[width * height];
		int[] line = new int[Math.max(width, height)];
		output.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int y = 0; y < height; y++) {
			blurLine(pixels, y * width, 1, width, radius, line);
		}
		for (int x = 0; x < width; x++) {
			blurLine(pixels, x, width, height, radius, line);
		}
		output.setPixels(pixels, 0, width, 0, 0, width, height);
		return output;
	}

	/**
	 * Averages each of count pixels (from start, step apart) with its neighbours up to radius
	 * away on both sides, edges repeated, keeping running sums per channel.
	 */
	private static void blurLine(int[] pixels, int start, int step, int count, int radius, int[] line) {
		for (int i = 0; i < count; i++) {
			line[i] = pixels[start + i * step];
		}
		int window = radius * 2 + 1;
		int a = 0, r = 0, g = 0, b = 0;
		for (int i = -radius; i <= radius; i++) {
			int c = line[Math.min(Math.max(i, 0), count - 1)];
			a += c >>> 24;
			r += (c >> 16) & 0xFF;
			g += (c >> 8) & 0xFF;
			b += c & 0xFF;
		}
		for (int i = 0; i < count; i++) {
			pixels[start + i * step] = ((a / window) << 24) | ((r / window) << 16)
					| ((g / window) << 8) | (b / window);
			int out = line[Math.max(i - radius, 0)];
			int in = line[Math.min(i + radius + 1, count - 1)];
			a += (in >>> 24) - (out >>> 24);
			r += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
			g += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
			b += (in & 0xFF) - (out & 0xFF);
		}
	}
}
