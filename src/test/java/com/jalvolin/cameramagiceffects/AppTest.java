/*
 * Base for the app's tests. Before each test it empties the shared scan log, registers
 * ScanRecorder under the "media" authority so every call made to that provider is logged with its
 * argument, and makes AsyncTasks run inline on the calling thread. Helpers then drain the main
 * looper, wait for a path to appear in the log, and write solid-colour 120x80 JPEGs into the app's
 * folders. JUnit runs this @Before ahead of any @Before in a subclass.
 */
package com.jalvolin.cameramagiceffects;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.android.providers.media.MediaProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the media provider stand-in, recording the files that the media scanner
 * hands it; the app's AsyncTasks run on the test's thread; images written to external storage.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Synchronized because the media scanner adds to it from its own thread while the test thread
	 * reads it.
	 */
	static final List<String> scanned = Collections.synchronizedList(new ArrayList<String>());

	public static class ScanRecorder extends MediaProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			scanned.add(arg);
			return super.call(method, arg, extras);
		}
	}

	@Before
	public void setUpApp() {
		scanned.clear();
		Robolectric.setupContentProvider(ScanRecorder.class, "media");
		// With Runnable::run as the executor, each task's background part runs at once where
		// execute is called.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The scanner works on a thread of its own. */
	static void assertScanned(String path) throws InterruptedException {
		// Polls every 10 ms for at most 500 tries, about five seconds, before the assertion fails.
		for (int i = 0; i < 500 && !scanned.contains(path); i++) Thread.sleep(10);
		assertTrue(path + " was not scanned", scanned.contains(path));
	}

	/**
	 * Quality 100 keeps the decoded colour close to the one given, though JPEG may still shift it
	 * slightly.
	 */
	static byte[] jpeg(int color) {
		Bitmap image = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		image.eraseColor(color);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	static File writeImage(String folder, String name, int color) throws Exception {
		File file = new File(Utils.getFolder(folder), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(jpeg(color));
		out.close();
		return file;
	}
}
