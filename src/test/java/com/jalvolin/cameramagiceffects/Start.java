package com.jalvolin.cameramagiceffects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.android.providers.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: opens the activity that the manifest's launch intent names, as a launcher would, and
 * saves what its window shows to target/screen.png. The README's start command runs it; the plain
 * test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class Start {

	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		Context context = RuntimeEnvironment.getApplication();
		// Null when the manifest names no launcher activity; the next line then throws.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs work posted to the main thread before the window is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View window = activity.getWindow().getDecorView();
		// Throws if a size is zero, as for a window never laid out.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Started " + launcher.getSimpleName() + "; its window is in target/screen.png");
	}
}
