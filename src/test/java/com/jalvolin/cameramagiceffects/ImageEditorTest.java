/*
 * Drives ImageEditor through its grid and its open-image view. Each test launches the activity
 * with or without a "path" extra, taps cells or buttons, drains the main looper after every
 * action, and then checks what is shown, written to disk, toasted or started. The @Before here
 * writes a red JPEG into Photos and a blue one into Images, so a fresh grid has two cells, and
 * both saved edits and the scan log start empty.
 */
package com.jalvolin.cameramagiceffects;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ImageEditorTest extends AppTest {
	/**
	 * Once an image is open, each of these buttons is expected to show a 60-pixel-wide preview of
	 * its effect (see assertOpened).
	 */
	private static final int[] EFFECT_BUTTONS = { R.id.btnInvert, R.id.btnGreyScale, R.id.btnColorFilter, R.id.btnSaturationFilter,
			R.id.btnSepiaBrown, R.id.btnSepiaGreen, R.id.btnSepiaBlue, R.id.btnSnow, R.id.btnReflectation, R.id.btnHue,
			R.id.btnEngrave, R.id.btnFlipHorizontal, R.id.btnContrast, R.id.btnNoise, R.id.btnEmboss };
	private ActivityController<ImageEditor> controller;
	private ImageEditor editor;
	private File red;

	@Before
	public void writeImages() throws Exception {
		red = writeImage("Photos", "red.jpg", Color.RED);
		writeImage("Images", "blue.jpg", Color.BLUE);
	}

	/**
	 * A null path leaves the extra off so the editor starts on its grid; setup() runs create,
	 * start and resume, and idle() lets posted work such as loading finish.
	 */
	private void launch(String path) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageEditor.class);
		if (path != null) intent.putExtra("path", path);
		controller = Robolectric.buildActivity(ImageEditor.class, intent).setup();
		editor = controller.get();
		idle();
	}

	private View view(int id) {
		return editor.findViewById(id);
	}

	private GridView grid() {
		return (GridView) view(R.id.gridView);
	}

	/** Taps the grid's cell of the file. */
	private void tap(File file) {
		// Cells are found by their "path" entry rather than by position, and the adapter builds a
		// fresh cell view to pass to performItemClick.
		for (int i = 0; i < grid().getCount(); i++)
			if (file.getPath().equals(((java.util.HashMap<?, ?>) grid().getItemAtPosition(i)).get("path"))) {
				grid().performItemClick(grid().getAdapter().getView(i, null, grid()), i, i);
				idle();
				return;
			}
		fail(file + " is not in the grid");
	}

	private void click(int id) {
		view(id).performClick();
		idle();
	}

	private Bitmap shown() {
		return ((BitmapDrawable) ((ImageView) view(R.id.imageView)).getDrawable()).getBitmap();
	}

	private boolean imageOpen() {
		return view(R.id.relativeImage).getVisibility() == View.VISIBLE;
	}

	private void answerDialog(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	/**
	 * The fixture is 120 pixels wide and red, so a width of 120 and a red channel above 200 show
	 * the file itself was decoded at full size; the margin allows for JPEG rounding. An unedited
	 * image has Save disabled and Delete enabled.
	 */
	private void assertOpened() {
		assertTrue(imageOpen());
		assertEquals(120, shown().getWidth());
		assertTrue(Color.red(shown().getPixel(0, 0)) > 200);
		assertFalse(view(R.id.btnSave).isEnabled());
		assertTrue(view(R.id.btnDelete).isEnabled());
		for (int id : EFFECT_BUTTONS) assertEquals(60, ((BitmapDrawable) view(id).getBackground()).getBitmap().getWidth());
	}

	private void assertSharing(File file) {
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void theGridHasACellForEveryImageFileThatIsThere() throws Exception {
		// Adding green.jpg and removing red.jpg before launch means the two cells must be
		// green.jpg and blue.jpg, the files present at launch.
		writeImage("Photos", "green.jpg", Color.GREEN);
		assertTrue(red.delete());
		launch(null);
		assertEquals(2, grid().getCount());
		View cell = grid().getAdapter().getView(0, null, grid());
		// The thumbnail keeps the fixture's 120-pixel width even though the adapter asks for size
		// 100.
		assertEquals(120, ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.imgThumb)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void aCellOrAPathOpensTheImageWithItsEffectPreviews() {
		launch(null);
		tap(red);
		assertOpened();
		launch(red.getPath());
		assertOpened();
		// Neither a short relative string nor a path to a file that does not exist may open an
		// image.
		for (String missing : new String[] { "ab", new File(red.getParent(), "gone.jpg").getPath() }) {
			launch(missing);
			assertFalse(imageOpen());
		}
	}

	@Test
	public void savingAnEffectWritesANewJpegUnderAFreeNameThatTheGridLists() throws Exception {
		launch(null);
		tap(red);
		click(R.id.btnInvert);
		click(R.id.btnSave);
		// Edits are saved into Images under the base name image.jpg; inverting red gives a red
		// channel near 0, hence the check for under 50.
		File first = new File(Utils.getFolder("Images"), "image.jpg");
		assertTrue(Color.red(BitmapFactory.decodeFile(first.getPath()).getPixel(0, 0)) < 50);
		assertEquals(Words.get("imagesavedin") + ": " + first.getPath(), ShadowToast.getTextOfLatestToast());
		// A second save must not overwrite the first but take the next free name, image_1.jpg; the
		// grid's 4 cells are the two fixtures plus both saves.
		click(R.id.btnSave);
		assertTrue(new File(Utils.getFolder("Images"), "image_1.jpg").exists());
		assertEquals(4, grid().getCount());
		// Back on the grid, which a frame lays out, the scanner calls back from a thread of its own, and
		// the grid is refreshed on the main one.
		editor.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The editor's scanner connection and its client are read by reflection so the completion
		// callback can be invoked directly.
		MediaScannerConnection scanner = ReflectionHelpers.getField(editor, "msc");
		MediaScannerConnection.MediaScannerConnectionClient client = ReflectionHelpers.getField(scanner, "mClient");
		Throwable[] failure = new Throwable[1];
		// The callback runs on a separate thread as the real scanner's would; anything it throws
		// is captured and asserted on the test thread, since a throw on that thread would not fail
		// the test.
		Thread scan = new Thread(() -> {
			try {
				client.onScanCompleted(first.getPath(), null);
			} catch (Throwable e) {
				failure[0] = e;
			}
		});
		scan.start();
		scan.join();
		idle();
		assertNull(failure[0]);
		// The refresh posted from the callback must leave exactly the four entries already listed.
		assertEquals(4, grid().getCount());
	}

	@Test
	public void shareSendsASavedImageStraightAway() {
		launch(red.getPath());
		click(R.id.btnShare);
		assertSharing(red);
	}

	@Test
	public void shareAsksToSaveAnEditFirstAndOkSavesAndShares() {
		launch(red.getPath());
		click(R.id.btnGreyScale);
		click(R.id.btnShare);
		// Declining writes nothing and starts no chooser.
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		File saved = new File(Utils.getFolder("Images"), "image.jpg");
		assertFalse(saved.exists());
		assertNull(shadowOf(editor).getNextStartedActivity());
		click(R.id.btnShare);
		// Accepting saves the edit as Images/image.jpg and shares that new file rather than
		// red.jpg.
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertSharing(saved);
	}

	@Test
	public void deleteNamesTheFileThenDeletesItAndReturnsToTheGrid() {
		launch(null);
		tap(red);
		click(R.id.btnDelete);
		// The confirmation message must name the file being deleted.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("red.jpg"));
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(red.exists());
		assertEquals(Words.get("filewasdeleted"), ShadowToast.getTextOfLatestToast());
		assertFalse(imageOpen());
		assertEquals(1, grid().getCount());
	}

	@Test
	public void deleteOfAnImageOpenedByPathClosesTheEditorOrSaysItCouldNot() throws Exception {
		launch(red.getPath());
		click(R.id.btnDelete);
		// Removing the file first makes the editor's own delete fail, which must toast the failure
		// and keep the activity open; rewriting it lets the second delete succeed, and since the
		// image was opened by path, the activity finishes.
		assertTrue(red.delete());
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Words.get("filecouldnotdeleted"), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		writeImage("Photos", "red.jpg", Color.RED);
		click(R.id.btnDelete);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(red.exists());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void undoShowsTheOpenedImageAgainThenLeavesIt() {
		launch(null);
		tap(red);
		Bitmap opened = shown();
		click(R.id.btnInvert);
		// Invert must produce a new bitmap, so that undo can return the very object that was
		// opened.
		assertNotSame(opened, shown());
		click(R.id.btnSave);
		click(R.id.btnUndo);
		// Undo returns the opened bitmap even after the edit was saved, and sharing then sends
		// red.jpg unchanged, not the saved copy.
		assertSame(opened, shown());
		click(R.id.btnShare);
		assertSharing(red);
		click(R.id.btnUndo);
		// A second undo closes the image and shows the grid; when the image came from a path, undo
		// finishes the activity instead.
		assertFalse(imageOpen());
		launch(red.getPath());
		click(R.id.btnUndo);
		assertTrue(editor.isFinishing());
	}

	@Test
	public void backGoesFromTheImageToTheGridThenCloses() {
		launch(null);
		tap(red);
		// From an image tapped in the grid, back returns to the grid; from an image opened by
		// path, back finishes at once.
		editor.onBackPressed();
		assertFalse(imageOpen());
		assertFalse(editor.isFinishing());
		editor.onBackPressed();
		assertTrue(editor.isFinishing());
		launch(red.getPath());
		editor.onBackPressed();
		assertTrue(editor.isFinishing());
	}

	@Test
	public void landscapeHidesTheTitleRowAndPortraitShowsIt() {
		launch(null);
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		// The same instance after configurationChange shows the editor handles orientation changes
		// itself instead of being recreated.
		assertSame(editor, controller.get());
		assertEquals(View.GONE, view(R.id.linearTitle).getVisibility());
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		assertEquals(View.VISIBLE, view(R.id.linearTitle).getVisibility());
	}

	@Test
	public void theBannerIsAskedForAnAd() {
		launch(null);
		assertNotNull(((AdView) view(R.id.adView)).getLoadedRequest());
	}
}
