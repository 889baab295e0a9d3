/*
 * Exercises Main, the camera screen, on the library's emulated cameras. equippedDevice registers a
 * back and a front camera with option lists and a flash feature, and a test calls it before
 * launching when the round buttons should be usable; without it they start disabled. BusyCamera
 * lets a test make Camera.open throw. Main's private camera and jpegCallback fields are read by
 * reflection to drive shots and to inspect the parameters the camera was given.
 */
package com.jalvolin.cameramagiceffects;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends AppTest {
	/**
	 * The order matches offIcons in aBareDeviceLocksEveryRoundButtonWithItsOffIcon, which pairs
	 * them by index.
	 */
	private static final int[] ROUND_BUTTONS = { R.id.btnEffects, R.id.btnFlash, R.id.btnFlip, R.id.btnScene, R.id.btnWhite };
	private ActivityController<Main> controller;
	private Main main;

	/** Two cameras, a flash, and effect, scene and white-balance values, as a well-equipped phone has. */
	private static void equippedDevice() {
		// Id 0 faces back with orientation 90 and id 1 faces front with 270; the rotation test
		// expects these same values on shots.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			info.orientation = id == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(id, info);
			// Supported values are given as comma-separated lists under the "-values" keys, the
			// form Camera.Parameters reads them in.
			setCameraParameters(id, "effect-values", "none,mono,negative,sepia", "scene-mode-values", "auto,night,party,snow,sunset",
					"whitebalance-values", "auto,incandescent,fluorescent,daylight,cloudy-daylight");
		}
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
	}

	/** Opens the camera as another app would, sets the keys and values given, and releases it. */
	private static void setCameraParameters(int id, String... keysAndValues) {
		// Values set here are what the next open of this id reads; the resume test relies on this
		// to reset modes while Main has the camera released.
		Camera camera = Camera.open(id);
		Camera.Parameters params = camera.getParameters();
		for (int i = 0; i < keysAndValues.length; i += 2) params.set(keysAndValues[i], keysAndValues[i + 1]);
		camera.setParameters(params);
		camera.release();
	}

	/** A camera that another app holds while busy is set: opening it throws, as on a device. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		static boolean busy;

		@Implementation
		protected static Camera open(int id) {
			if (busy) throw new RuntimeException("Fail to connect to camera service");
			return ShadowCamera.open(id);
		}
	}

	private void launch() {
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
	}

	private View view(int id) {
		return main.findViewById(id);
	}

	private void click(int... ids) {
		for (int id : ids) view(id).performClick();
	}

	private Drawable icon(int id) {
		return ((ImageView) view(id)).getDrawable();
	}

	private Camera camera() {
		return ReflectionHelpers.getField(main, "camera");
	}

	private Camera.Parameters params() {
		return camera().getParameters();
	}

	/** The camera hands Main a decodable JPEG, as a real device does. */
	private void shoot() {
		// Main's picture callback is called directly with a red JPEG as if the camera had captured
		// it, and idle() then lets the saving work finish.
		Camera.PictureCallback jpegCallback = ReflectionHelpers.getField(main, "jpegCallback");
		jpegCallback.onPictureTaken(jpeg(Color.RED), camera());
		idle();
	}

	@Test
	public void startsFromTheLaunchIntentWithEveryRoundButtonOnAnEquippedDevice() {
		equippedDevice();
		Context context = RuntimeEnvironment.getApplication();
		// The package's launch intent must name Main, so it is the activity the launcher starts.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(Main.class.getName(), launch.getComponent().getClassName());
		main = Robolectric.buildActivity(Main.class, launch).setup().get();
		for (int id : ROUND_BUTTONS) assertTrue(view(id).isEnabled());
		CameraPreview preview = (CameraPreview) ((ViewGroup) view(R.id.linearSurface)).getChildAt(0);
		// The surface callbacks are fired by hand; afterwards the camera must be using the
		// preview's holder as its display and be previewing, as CameraPreview.startPreview
		// arranges.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(preview.getHolder());
		assertSame(preview.getHolder(), shadowOf(camera()).getPreviewDisplay());
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	@Test
	public void aBareDeviceLocksEveryRoundButtonWithItsOffIcon() {
		launch();
		int[] offIcons = { R.drawable.btn_effects_off, R.drawable.btn_flash_off_off, R.drawable.btn_flip_off, R.drawable.btn_scene_off, R.drawable.btn_white_off };
		for (int i = 0; i < ROUND_BUTTONS.length; i++) {
			assertFalse(view(ROUND_BUTTONS[i]).isEnabled());
			assertEquals(offIcons[i], shadowOf(icon(ROUND_BUTTONS[i])).getCreatedFromResId());
		}
	}

	@Test
	public void shotsAreSavedUnderFreeNamesScannedAndADecodableOneBecomesTheThumbnail() throws Exception {
		equippedDevice();
		launch();
		File photos = Utils.getFolder("Photos");
		// The shot button is disabled while a shot is under way and enabled again once idle() runs
		// the posted work.
		click(R.id.btnShot);
		assertFalse(view(R.id.btnShot).isEnabled());
		idle();
		assertTrue(view(R.id.btnShot).isEnabled());
		// The second shot takes the next free name, image_1.jpg; assertScanned waits because
		// scanning happens off the test thread.
		click(R.id.btnShot);
		idle();
		assertScanned(new File(photos, "image.jpg").getPath());
		assertScanned(new File(photos, "image_1.jpg").getPath());
		shoot();
		// A decodable shot turns into a thumbnail 60 pixels wide.
		assertEquals(60, ((BitmapDrawable) icon(R.id.imgThumb)).getBitmap().getWidth());
		// With a file of the bare name already present, getFreeFilename adds "_1", with no
		// extension involved.
		assertTrue(new File(photos, "notes").createNewFile());
		assertEquals("notes_1", Utils.getFreeFilename("notes", "Photos"));
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void aCameraThatCannotBeOpenedClosesTheScreenInsteadOfCrashing() {
		equippedDevice();
		BusyCamera.busy = true;
		// With a busy camera, create() alone must finish the activity rather than throw; later, a
		// flip and a pause/resume each reopen the camera, and a failed reopen finishes the
		// activity too.
		assertTrue(Robolectric.buildActivity(Main.class).create().get().isFinishing());
		BusyCamera.busy = false;
		launch();
		BusyCamera.busy = true;
		click(R.id.btnFlip);
		assertTrue(main.isFinishing());
		BusyCamera.busy = false;
		launch();
		BusyCamera.busy = true;
		controller.pause().resume();
		assertTrue(main.isFinishing());
	}

	@Test
	public void leavingRightAfterAShotLeavesTheReleasedCameraAloneAndComingBackRestartsThePreview() {
		launch();
		Camera before = camera();
		Camera.PictureCallback jpegCallback = ReflectionHelpers.getField(main, "jpegCallback");
		// The shot callback runs and Main is paused before idle(), so work posted by the shot runs
		// only after the camera was released; that camera must not be previewing afterwards, and
		// resume must start the preview on the new one.
		jpegCallback.onPictureTaken(jpeg(Color.RED), before);
		controller.pause();
		idle();
		assertFalse(shadowOf(before).isPreviewing());
		controller.resume();
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	@Test
	public void aShotThatCannotBeWrittenLeavesNoThumbnailToOpen() throws Exception {
		// A plain file named Photos where the folder belongs makes writing the shot fail; the shot
		// button must still come back, and tapping the thumbnail must start nothing.
		assertTrue(new File(Utils.getFolder(""), "Photos").createNewFile());
		launch();
		shoot();
		assertTrue(view(R.id.btnShot).isEnabled());
		click(R.id.imgThumb);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void optionListsOpenOneAtATimeAndAChoiceSetsTheCameraAndClosesTheList() {
		equippedDevice();
		launch();
		// Opening one option list closes any other, and pressing the same button again closes its
		// own list.
		click(R.id.btnEffects);
		assertEquals(View.VISIBLE, view(R.id.linearEffects).getVisibility());
		click(R.id.btnWhite);
		assertEquals(View.GONE, view(R.id.linearEffects).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.linearWhite).getVisibility());
		click(R.id.btnWhite);
		assertEquals(View.GONE, view(R.id.linearWhite).getVisibility());
		// Each choice sets its camera parameter and closes its list.
		click(R.id.btnEffects, R.id.btnEffectSepia, R.id.btnFlash, R.id.btnFlashOn, R.id.btnWhite, R.id.btnWhiteDaylight);
		assertEquals(Camera.Parameters.EFFECT_SEPIA, params().getColorEffect());
		assertEquals(Camera.Parameters.FLASH_MODE_ON, params().getFlashMode());
		assertEquals(Camera.Parameters.WHITE_BALANCE_DAYLIGHT, params().getWhiteBalance());
		for (int list : new int[] { R.id.linearEffects, R.id.linearFlash, R.id.linearWhite })
			assertEquals(View.GONE, view(list).getVisibility());
		// The night scene disables the flash button and the auto scene enables it again.
		click(R.id.btnScene, R.id.btnSceneNight);
		assertEquals(Camera.Parameters.SCENE_MODE_NIGHT, params().getSceneMode());
		assertFalse(view(R.id.btnFlash).isEnabled());
		click(R.id.btnScene, R.id.btnSceneAuto);
		assertEquals(Camera.Parameters.SCENE_MODE_AUTO, params().getSceneMode());
		assertTrue(view(R.id.btnFlash).isEnabled());
	}

	@Test
	public void flipGoesToTheFrontCameraAndBack() {
		equippedDevice();
		launch();
		Camera back = camera();
		// Flip releases the back camera before opening id 1; on the front camera flash and scene
		// are disabled, and its display orientation is expected to be 90.
		click(R.id.btnFlip);
		assertTrue(shadowOf(back).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertFalse(view(R.id.btnFlash).isEnabled());
		assertFalse(view(R.id.btnScene).isEnabled());
		assertEquals(90, shadowOf(camera()).getDisplayOrientation());
		click(R.id.btnFlip);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(view(R.id.btnFlash).isEnabled());
		assertTrue(view(R.id.btnScene).isEnabled());
	}

	@Test
	public void turningTheDeviceTurnsTheIconsAndTheShotsRotation() {
		// The accelerometer is added before launch, so it is present when Main starts.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(accelerometer);
		equippedDevice();
		launch();
		click(R.id.btnWhite);
		// Held upright: portrait, which turns the landscape icons a quarter.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 9.8f, 0 }).build());
		for (int id : new int[] { R.id.btnGallery, R.id.btnWhiteDaylight, R.id.btnWhiteCloudy })
			assertTrue(icon(id).getIntrinsicWidth() < icon(id).getIntrinsicHeight());
		// Shot rotation follows the camera in use: 90 for the back camera held upright, 270 for
		// the front one.
		click(R.id.btnShot);
		assertEquals(90, params().getInt("rotation"));
		idle();
		click(R.id.btnFlip, R.id.btnShot);
		assertEquals(270, params().getInt("rotation"));
	}

	@Test
	public void resumeReopensTheCameraWithTheStoredModesAndDropsADeletedThumbnail() throws Exception {
		equippedDevice();
		launch();
		// Modes are chosen and a shot taken; pause releases the camera, another opener then resets
		// the modes to none, auto and off, and the shot's file is deleted.
		click(R.id.btnEffects, R.id.btnEffectNegative, R.id.btnFlash, R.id.btnFlashOn, R.id.btnScene, R.id.btnSceneParty);
		shoot();
		Camera before = camera();
		controller.pause();
		assertTrue(shadowOf(before).isReleased());
		setCameraParameters(0, "effect", "none", "scene-mode", "auto", "flash-mode", "off");
		assertTrue(new File(Utils.getFolder("Photos"), "image.jpg").delete());
		// Resume must open a new camera, apply the modes Main kept rather than those now on the
		// camera, and replace the missing thumbnail with the stock image.
		controller.resume();
		assertNotSame(before, camera());
		assertEquals(Camera.Parameters.EFFECT_NEGATIVE, params().getColorEffect());
		assertEquals(Camera.Parameters.SCENE_MODE_PARTY, params().getSceneMode());
		assertEquals(Camera.Parameters.FLASH_MODE_ON, params().getFlashMode());
		Bitmap placeholder = BitmapFactory.decodeResource(main.getResources(), R.drawable.image);
		assertTrue(placeholder.sameAs(((BitmapDrawable) icon(R.id.imgThumb)).getBitmap()));
		// After flipping to the front camera, a pause and resume must no longer restore the party
		// scene.
		click(R.id.btnFlip);
		controller.pause().resume();
		assertNotEquals(Camera.Parameters.SCENE_MODE_PARTY, params().getSceneMode());
	}

	@Test
	public void galleryAndThumbnailOpenTheEditor() {
		launch();
		click(R.id.btnGallery);
		Intent gallery = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageEditor.class.getName(), gallery.getComponent().getClassName());
		// The gallery button starts the editor with no path, while the thumbnail passes the path
		// of the last shot.
		assertNull(gallery.getStringExtra("path"));
		shoot();
		click(R.id.imgThumb);
		Intent thumb = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageEditor.class.getName(), thumb.getComponent().getClassName());
		assertEquals(new File(Utils.getFolder("Photos"), "image.jpg").getPath(), thumb.getStringExtra("path"));
	}
}
