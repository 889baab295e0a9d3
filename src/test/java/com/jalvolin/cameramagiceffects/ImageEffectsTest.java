/*
 * Checks ImageEffects on tiny bitmaps whose results can be worked out by hand, plus one run
 * through the editor proving its grey-scale button shows exactly what doGreyScale makes of the
 * opened image. The expected colours below follow the arithmetic in ImageEffects, including
 * clamping to 0..255. The random effects are checked only by counts, since their picks vary from
 * run to run.
 */
package com.jalvolin.cameramagiceffects;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.*;

public class ImageEffectsTest extends AppTest {

	/** A bitmap whose pixels are the colours given, row after row. */
	private static Bitmap bitmap(int width, int height, int... colors) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Colours repeat when fewer are given than pixels: bitmap(3, 3, c) fills all nine with c,
		// and bitmap(2, 2, BLACK, WHITE) puts black in column 0 and white in column 1 of both
		// rows.
		for (int i = 0; i < width * height; i++) bitmap.setPixel(i % width, i / width, colors[i % colors.length]);
		return bitmap;
	}

	private static int pixel(Bitmap bitmap) {
		return bitmap.getPixel(0, 0);
	}

	@Test
	public void anEffectButtonShowsTheEffectOfTheOpenedImage() throws Exception {
		File photo = writeImage("Photos", "photo.jpg", Color.rgb(200, 100, 50));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageEditor.class).putExtra("path", photo.getPath());
		ImageEditor editor = Robolectric.buildActivity(ImageEditor.class, intent).setup().get();
		idle();
		ImageView imageView = editor.findViewById(R.id.imageView);
		Bitmap opened = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		editor.findViewById(R.id.btnGreyScale).performClick();
		idle();
		// sameAs compares pixels, so the displayed bitmap must equal a fresh grey-scale of the
		// opened one.
		assertTrue(ImageEffects.doGreyScale(opened).sameAs(((BitmapDrawable) imageView.getDrawable()).getBitmap()));
	}

	@Test
	public void perPixelEffectsGiveTheKnownColour() {
		Bitmap src = bitmap(1, 1, Color.rgb(200, 100, 50));
		// Invert keeps alpha: a pixel of alpha 100 still has alpha 100 afterwards.
		assertEquals(Color.rgb(55, 155, 205), pixel(ImageEffects.doInvert(src)));
		assertEquals(100, Color.alpha(pixel(ImageEffects.doInvert(bitmap(1, 1, Color.argb(100, 0, 0, 0))))));
		// Luminance of (200, 100, 50) is 0.299*200 + 0.587*100 + 0.114*50 = 59.8 + 58.7 + 5.7 =
		// 124.2, truncated to 124.
		assertEquals(Color.rgb(124, 124, 124), pixel(ImageEffects.doGreyScale(src)));
		assertEquals(Color.rgb(100, 50, 25), pixel(ImageEffects.doColorFilter(src, 0.5, 0.5, 0.5)));
		// Sepia adds depth times each factor to the grey value: 124 + 100*0.5 = 174 for red and
		// green, and 124 + 0 = 124 for blue.
		assertEquals(Color.rgb(174, 174, 124), pixel(ImageEffects.createSepiaToningEffect(src, 100, 0.5, 0.5, 0.0)));
		// Saturation of (200, 100, 50) is (200 - 50) / 200 = 0.75; times 7 it is capped at 1, so
		// with the value still at 200 the red channel stays 200 and the blue drops to 0.
		int saturated = pixel(ImageEffects.saturationFilter(src, 7));
		assertEquals(200, Color.red(saturated));
		assertEquals(0, Color.blue(saturated));
		assertEquals(Color.GREEN, pixel(ImageEffects.hueFilter(bitmap(1, 1, Color.RED), 120)));
	}

	@Test
	public void brightnessAndContrastHoldChannelsWithin0And255() {
		Bitmap src = bitmap(1, 1, Color.rgb(250, 128, 5));
		// Adding 20 gives 270, 148, 25 and clamps 270 to 255; subtracting 10 gives 240, 118, -5
		// and clamps -5 to 0.
		assertEquals(Color.rgb(255, 148, 25), pixel(ImageEffects.doBrightness(src, 20)));
		assertEquals(Color.rgb(240, 118, 0), pixel(ImageEffects.doBrightness(src, -10)));
		// Value 50 gives a factor of (150/100)^2 = 2.25: red (250 - 127.5) * 2.25 + 127.5 = 403.1
		// clamps to 255, green 128.6 truncates to 128, blue -148 clamps to 0. Value 0 gives a
		// factor of 1 and leaves the pixel unchanged.
		assertEquals(Color.rgb(255, 128, 0), pixel(ImageEffects.createContrast(src, 50.0)));
		assertEquals(Color.rgb(250, 128, 5), pixel(ImageEffects.createContrast(src, 0.0)));
	}

	@Test
	public void embossAndEngraveTurnFlatAreasGreyAndRaiseEdges() {
		Bitmap flat = bitmap(3, 3, Color.rgb(10, 200, 90));
		// Both kernels' weights sum to zero, so a flat area comes out as each kernel's offset: 127
		// for emboss, 95 for engrave.
		assertEquals(Color.rgb(127, 127, 127), ImageEffects.emboss(flat).getPixel(1, 1));
		assertEquals(Color.rgb(95, 95, 95), ImageEffects.engrave(flat).getPixel(1, 1));
		Bitmap edge = bitmap(2, 2, Color.BLACK, Color.WHITE);
		// At (1,1) the clamped neighbours are black at column 0 and white at column 1; emboss sums
		// 4*255 - 255 - 255 = 510, plus 127, and engrave 2*255 - 0 = 510, plus 95, both clamping
		// to white.
		assertNotEquals(Color.rgb(127, 127, 127), ImageEffects.emboss(edge).getPixel(1, 1));
		assertNotEquals(Color.rgb(95, 95, 95), ImageEffects.engrave(edge).getPixel(1, 1));
	}

	@Test
	public void flipMirrorsLeftToRightAndReflectionAddsAFadingMirrorUnderneath() {
		Bitmap src = bitmap(2, 2, Color.RED, Color.BLUE, Color.GREEN, Color.WHITE);
		// Type 2 mirrors each row: RED BLUE over GREEN WHITE becomes BLUE RED over WHITE GREEN.
		Bitmap flipped = ImageEffects.flip(src, 2);
		assertEquals(Color.BLUE, flipped.getPixel(0, 0));
		assertEquals(Color.GREEN, flipped.getPixel(1, 1));
		// Height 2 gives a 1-row mirror, so 3 rows in all; row 2 copies source row 1 with fade
		// 0.5, so the white at (1,2) has alpha 127.
		Bitmap reflection = ImageEffects.reflection(src);
		assertEquals(3, reflection.getHeight());
		assertTrue(Bitmap.createBitmap(reflection, 0, 0, 2, 2).sameAs(src));
		int mirrored = reflection.getPixel(1, 2);
		assertTrue(Color.alpha(mirrored) < 255 && Color.alpha(mirrored) > 0);
		assertEquals(Color.WHITE & 0xFFFFFF, mirrored & 0xFFFFFF);
	}

	@Test
	public void snowWhitensOnlyBrightPixelsAndNoiseRecoloursSome() {
		Bitmap dark = bitmap(20, 20, Color.rgb(50, 50, 50));
		// A luminance of 50 never exceeds 128, so snow leaves every pixel of the dark bitmap as it
		// was.
		assertTrue(ImageEffects.snow(dark).sameAs(dark));
		// With 400 bright pixels and a one-in-ten pick, about 40 are expected to turn white while
		// the rest keep their grey.
		int[] white = countOf(ImageEffects.snow(bitmap(20, 20, Color.rgb(200, 200, 200))), Color.WHITE);
		assertTrue(white[0] > 0 && white[1] > 0);
		int[] kept = countOf(ImageEffects.noise(dark), Color.rgb(50, 50, 50));
		assertTrue(kept[0] > 0 && kept[1] > 0);
	}

	/** How many pixels are the colour, and how many are not. */
	private static int[] countOf(Bitmap bitmap, int color) {
		int[] count = new int[2];
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++) count[bitmap.getPixel(x, y) == color ? 0 : 1]++;
		return count;
	}

	@Test
	public void theSourceBitmapIsLeftUnchanged() {
		Bitmap src = bitmap(4, 4, Color.RED, Color.rgb(200, 200, 200), Color.BLUE);
		// A copy taken before the effects run; sameAs afterwards shows that none of them wrote
		// into src.
		Bitmap copy = src.copy(Bitmap.Config.ARGB_8888, false);
		ImageEffects.doInvert(src);
		ImageEffects.emboss(src);
		ImageEffects.snow(src);
		ImageEffects.noise(src);
		ImageEffects.reflection(src);
		ImageEffects.flip(src, 2);
		assertTrue(src.sameAs(copy));
	}
}
