package com.jalvolin.cameramagiceffects;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import java.util.Random;

/**
 * The photo effects of ImageEditor. Each method returns a new bitmap computed from the pixels of
 * the one it is given, which it leaves unchanged.
 */
public class ImageEffects {

	/**
	 * Shared by snow and noise, so their results differ from call to call.
	 */
	private static final Random random = new Random();

	/**
	 * Receives one pixel's channels, each 0 to 255, and returns the new packed colour.
	 */
	private interface PixelRule {
		int apply(int alpha, int red, int green, int blue);
	}

	/** Applies the rule to every pixel of a copy of src. */
	private static Bitmap eachPixel(Bitmap src, PixelRule rule) {
		// The result is always ARGB_8888, whatever the config of src.
		int[] pixels = getPixels(src);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			pixels[i] = rule.apply(Color.alpha(p), Color.red(p), Color.green(p), Color.blue(p));
		}
		return fromPixels(pixels, src.getWidth(), src.getHeight());
	}

	private static int[] getPixels(Bitmap src) {
		// One int per pixel. A 4000x3000 photo needs 48 MB here and as much again for the result.
		int[] pixels = new int[src.getWidth() * src.getHeight()];
		src.getPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
		return pixels;
	}

	private static Bitmap fromPixels(int[] pixels, int width, int height) {
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, width, 0, 0, width, height);
		return out;
	}

	/**
	 * Holds the value to 0..255, then drops the fraction: 255.9 gives 255, 127.6 gives 127, and -3
	 * gives 0.
	 */
	private static int clamp(double value) {
		return (int) Math.max(0, Math.min(255, value));
	}

	/**
	 * Truncated weighted sum. For rgb(200, 100, 50) it is 59.8 + 58.7 + 5.7 = 124.2, so 124.
	 */
	private static int luminance(int red, int green, int blue) {
		return clamp(0.299 * red + 0.587 * green + 0.114 * blue);
	}

	/**
	 * Each channel is scaled by its own factor. A factor of 0.5 turns rgb(200, 100, 50) into (100,
	 * 50, 25).
	 */
	public static Bitmap doColorFilter(Bitmap src, final double red, final double green, final double blue) {
		return eachPixel(src, (a, r, g, b) -> Color.argb(a, clamp(r * red), clamp(g * green), clamp(b * blue)));
	}

	public static Bitmap doInvert(Bitmap src) {
		return eachPixel(src, (a, r, g, b) -> Color.argb(a, 255 - r, 255 - g, 255 - b));
	}

	public static Bitmap doGreyScale(Bitmap src) {
		return eachPixel(src, (a, r, g, b) -> {
			int grey = luminance(r, g, b);
			return Color.argb(a, grey, grey, grey);
		});
	}

	/**
	 * value is added to every channel, and a negative value darkens. Alpha is kept.
	 */
	public static Bitmap doBrightness(Bitmap src, final int value) {
		return eachPixel(src, (a, r, g, b) -> Color.argb(a, clamp(r + value), clamp(g + value), clamp(b + value)));
	}

	/** The distance from mid-grey is multiplied by ((100 + value) / 100)^2: 0 keeps the image, 100 makes it four times. */
	public static Bitmap createContrast(Bitmap src, double value) {
		// A value of 50 gives 2.25, and -100 gives 0, flattening every channel to 127. Below -100
		// the square rises again: -200 gives 1.
		final double contrast = Math.pow((100 + value) / 100, 2);
		return eachPixel(src, (a, r, g, b) -> Color.argb(a, clamp((r - 127.5) * contrast + 127.5),
				clamp((g - 127.5) * contrast + 127.5), clamp((b - 127.5) * contrast + 127.5)));
	}

	/**
	 * depth times each factor is added to the grey. Grey 124 with depth 100 and factors 0.5, 0.5,
	 * 0 gives (174, 174, 124).
	 */
	public static Bitmap createSepiaToningEffect(Bitmap src, final int depth, final double red, final double green, final double blue) {
		return eachPixel(src, (a, r, g, b) -> {
			int grey = luminance(r, g, b);
			return Color.argb(a, clamp(grey + depth * red), clamp(grey + depth * green), clamp(grey + depth * blue));
		});
	}

	/** Saturation multiplied by level, held at 1. */
	public static Bitmap saturationFilter(Bitmap src, final int level) {
		return eachPixel(src, (a, r, g, b) -> {
			float[] hsv = new float[3];
			Color.RGBToHSV(r, g, b, hsv);
			// Capped at full saturation. A level of 0 removes the colour.
			hsv[1] = Math.min(1f, hsv[1] * level);
			return Color.HSVToColor(a, hsv);
		});
	}

	/** Hue turned by level degrees. */
	public static Bitmap hueFilter(Bitmap src, final int level) {
		return eachPixel(src, (a, r, g, b) -> {
			float[] hsv = new float[3];
			Color.RGBToHSV(r, g, b, hsv);
			// Wraps past 360: red at 0 turned by 120 lands on green at 120.
			hsv[0] = (hsv[0] + level) % 360;
			return Color.HSVToColor(a, hsv);
		});
	}

	public static Bitmap emboss(Bitmap src) {
		// The corners weigh -1 each and the centre 4, so the weights add up to 0.
		return convolve(src, new int[] { -1, 0, -1, 0, 4, 0, -1, 0, -1 }, 127);
	}

	public static Bitmap engrave(Bitmap src) {
		// The top-left neighbour weighs -2 against the centre's 2, so a flat area gives the offset
		// 95.
		return convolve(src, new int[] { -2, 0, 0, 0, 2, 0, 0, 0, 0 }, 95);
	}

	/**
	 * A 3x3 convolution whose weights add up to 0, so flat areas become the grey offset and edges
	 * stand out. Pixels beyond the border repeat the nearest edge pixel.
	 */
	private static Bitmap convolve(Bitmap src, int[] kernel, int offset) {
		int width = src.getWidth(), height = src.getHeight();
		int[] in = getPixels(src);
		int[] out = new int[in.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int r = 0, g = 0, b = 0;
				// k walks the 3x3 block row by row. k % 3 - 1 is the column offset and k / 3 - 1
				// the row offset, each from -1 to 1.
				for (int k = 0; k < 9; k++) {
					int nx = Math.max(0, Math.min(width - 1, x + k % 3 - 1));
					int ny = Math.max(0, Math.min(height - 1, y + k / 3 - 1));
					int p = in[ny * width + nx];
					r += kernel[k] * Color.red(p);
					g += kernel[k] * Color.green(p);
					b += kernel[k] * Color.blue(p);
				}
				// Alpha comes straight from the centre pixel and is not convolved.
				out[y * width + x] = Color.argb(Color.alpha(in[y * width + x]), clamp(r + offset), clamp(g + offset), clamp(b + offset));
			}
		}
		return fromPixels(out, width, height);
	}

	/** About one pixel in ten is picked; a picked pixel brighter than mid-grey turns white. */
	public static Bitmap snow(Bitmap src) {
		return eachPixel(src, (a, r, g, b) -> {
			// The draw comes first, so luminance is computed only for picked pixels. A luminance
			// of exactly 128 is not whitened.
			if (random.nextInt(10) == 0 && luminance(r, g, b) > 128) return Color.argb(a, 255, 255, 255);
			return Color.argb(a, r, g, b);
		});
	}

	/** About one pixel in ten is picked and given a random colour. */
	public static Bitmap noise(Bitmap src) {
		return eachPixel(src, (a, r, g, b) -> {
			// Alpha is kept even for recoloured pixels.
			if (random.nextInt(10) == 0) return Color.argb(a, random.nextInt(256), random.nextInt(256), random.nextInt(256));
			return Color.argb(a, r, g, b);
		});
	}

	/** The image, and under it its lower half mirrored, fading from half opacity to nothing. */
	public static Bitmap reflection(Bitmap src) {
		// mirror rounds down, so a 1-pixel-high image gets no mirror rows and the division below
		// is never reached.
		int width = src.getWidth(), height = src.getHeight(), mirror = height / 2;
		int[] in = getPixels(src);
		int[] out = new int[width * (height + mirror)];
		System.arraycopy(in, 0, out, 0, in.length);
		for (int y = 0; y < mirror; y++) {
			// The first mirror row gets half the alpha, and later rows fade toward 0. With mirror
			// 1, its single row gets 0.5.
			double fade = 0.5 * (mirror - y) / mirror;
			for (int x = 0; x < width; x++) {
				// Source rows are read from the bottom up, so the last row of the image sits right
				// under it.
				int p = in[(height - 1 - y) * width + x];
				// The colour is kept and only alpha is scaled: opaque white on the first mirror
				// row gets alpha 127.
				out[(height + y) * width + x] = (p & 0x00FFFFFF) | ((int) (Color.alpha(p) * fade) << 24);
			}
		}
		return fromPixels(out, width, height + mirror);
	}

	/** type 2 mirrors left to right; any other type mirrors top to bottom. */
	public static Bitmap flip(Bitmap src, int type) {
		Matrix matrix = new Matrix();
		if (type == 2) matrix.preScale(-1, 1);
		else matrix.preScale(1, -1);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
	}
}
