/*
 * Runs a full-screen camera screen. It opens a hardware camera, shows its preview, and offers
 * pop-up rows for flash, scene, colour effect and white balance, plus camera switching and a
 * shutter button. Each choice is written into the shared cached `params` object, pushed with
 * `setParameters`, and remembered in a mode string so `resumeCamera` can restore it after
 * `onPause` released the camera. A shot follows a fixed path: `takePicture`, then `jpegCallback`
 * stores the bytes, then `SavePicture` writes them off the UI thread, then `onPostExecute` shows a
 * thumbnail, restarts the preview and re-enables the button. An orientation listener keeps the
 * layout fixed and rotates every icon bitmap instead.
 */
package com.jalvolin.cameramagiceffects;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public class Main extends Activity {
	/**
	 * JPEG bytes of the latest capture. `jpegCallback` hands them to `SavePicture` through this
	 * field, which `doInBackground` reads instead of taking an argument.
	 */
	private byte[] data;
	private Camera camera;
	/**
	 * Parameters of the currently open camera. It is re-read each time a camera is opened
	 * (`onCreate`, `flipCamera`, `resumeCamera`) because an object taken from a released camera no
	 * longer matches the open one.
	 */
	private Camera.Parameters params;
	private CameraPreview cameraPreview;
	
	private LinearLayout linearMain;
	private LinearLayout linearSurface;
	private LinearLayout linearContent;
	private LinearLayout linearEffects;
	private LinearLayout linearFlash;
	private LinearLayout linearScene;
	private LinearLayout linearWhite;
	
	private ImageView btnGallery;
	private ImageView btnShot;
	private ImageView btnFlip;
	private ImageView btnFlash;
	private ImageView btnScene;
	private ImageView btnEffects;
	private ImageView btnWhite;
	
	private ImageView imgThumb;
	private Bitmap imageThumb;

	private ImageView btnSceneSunset;
	private ImageView btnSceneSnow;
	private ImageView btnSceneParty;
	private ImageView btnSceneNight;
	private ImageView btnSceneAuto;
	
	private ImageView btnWhiteDaylight;
	private ImageView btnWhiteCloudy;
	private ImageView btnWhiteFlourescent;
	private ImageView btnWhiteIncandescent;
	private ImageView btnWhiteAuto;
	
	private ImageView btnEffectNone;
	private ImageView btnEffectSepia;
	private ImageView btnEffectNegative;
	private ImageView btnEffectMono;
	
	private ImageView btnFlashOn;
	private ImageView btnFlashAuto;
	private ImageView btnFlashOff;

	private Camera.ShutterCallback shutterCallback;
	private Camera.PictureCallback pictureCallback;
	private Camera.PictureCallback jpegCallback;
	
	private boolean isLedOn = false;
	private boolean isScreenOn = false;
	/**
	 * Holds one of the four ORIENTATION_ constants once the listener has fired. It is -1 before
	 * that, and both `getGrades` and `getGradesRotationPicture` return 0 for -1.
	 */
	private int mOrientation = -1;
	/**
	 * Orientation at which each option row's icons were last rotated. Reopening a row at the same
	 * orientation skips decoding its bitmaps again; the initial -1 forces a rotation on first
	 * open.
	 */
	private int lastOrientationEffects = -1;
	private int lastOrientationFlash = -1;
	private int lastOrientationScene = -1;
	private int lastOrientationWhite = -1;
	/**
	 * Capability flags. `lockButton` clears them for features the device lacks, and they then stay
	 * false. `flash` gates `applyFlash`, `lockFlash` and `unlockFlash`.
	 */
	private boolean flash = false;
	private boolean flip = false;
	private boolean white = true;
	private boolean scene = true;
	private boolean effect = true;
	
	/**
	 * Last mode applied successfully for each setting. `resumeCamera` writes them back into a
	 * freshly opened camera.
	 */
	private String FLASH_MODE = Camera.Parameters.FLASH_MODE_OFF;
	private String SCENE_MODE = Camera.Parameters.SCENE_MODE_AUTO;
	private String EFFECT_MODE = Camera.Parameters.EFFECT_NONE;
	private String WHITE_MODE = Camera.Parameters.WHITE_BALANCE_AUTO;
	/**
	 * Path of the last saved photo, reset to "" when a save fails. The thumbnail opens the editor
	 * only while this file exists.
	 */
	private String imagepath = "";
	/**
	 * Stays false until the first `onResume`, so that call does not reopen the camera `onCreate`
	 * has just opened.
	 */
	private boolean started = false;
	/**
	 * Set while a capture is being taken and saved, so a second tap cannot call `takePicture`
	 * before `onPostExecute` clears it.
	 */
	private boolean processing = false;
	
	/**
	 * Mirror which option row is shown, so `rotateImages` re-rotates only the icons of a row that
	 * is visible.
	 */
	private boolean VISIBLE_EFFECTS = false;
	private boolean VISIBLE_FLASH = false;
	private boolean VISIBLE_SCENE = false;
	private boolean VISIBLE_WHITE = false;
	
	/**
	 * Replaced in `onCreate` by a connection with a logging client; only that replacement is
	 * connected and later disconnected.
	 */
	private MediaScannerConnection msc = new MediaScannerConnection(this, null);
	
	/**
	 * Four orientation buckets produced by the listener. `getGrades` turns them into icon angles
	 * and `getGradesRotationPicture` into JPEG angles.
	 */
	private static final int ORIENTATION_PORTRAIT_NORMAL = 1;
	private static final int ORIENTATION_PORTRAIT_INVERTED = 2;
	private static final int ORIENTATION_LANDSCAPE_NORMAL = 3;
	private static final int ORIENTATION_LANDSCAPE_INVERTED = 4;
	private OrientationEventListener mOrientationEventListener;
	public static int SDK_VERSION = Build.VERSION.SDK_INT;
	/**
	 * True while camera ID 1 is open after a flip. It selects the front branches in rotation,
	 * resume and icon code.
	 */
	private boolean front = false;
	/**
	 * Temporary locks, unlike the capability flags. Scene is cleared while the front camera is
	 * open, and flash while the front camera or a non-auto scene is in use; `rotateImages` reads
	 * them to draw the off icon.
	 */
	private boolean unlockscene = true;
	private boolean unlockflash = true;
	
	/**
	 * 0 or 1 on API 9 and later. -1 marks that the no-argument `Camera.open()` was used on older
	 * versions.
	 */
	private int cameraID = -1;
	
	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before `setContentView`, because Android rejects
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
		
        // The scanner connection registers saved photos with the media store. Connecting is
        // asynchronous and its callbacks only log; `onDestroy` disconnects it.
        msc = new MediaScannerConnection(this,
                 new MediaScannerConnectionClient() {
                        public void onMediaScannerConnected() {
                                Log.d(getClass().getSimpleName(),"------- Connected");
                        }                                                
                        public void onScanCompleted(String path, Uri uri) {
                                Log.d(getClass().getSimpleName(),"------- Scanned");
                        }
                 });
        msc.connect();
		
		linearMain = (LinearLayout) findViewById(R.id.linearMain);
		linearSurface = (LinearLayout) findViewById(R.id.linearSurface);
		linearContent = (LinearLayout) findViewById(R.id.linearContent);
		linearEffects = (LinearLayout) findViewById(R.id.linearEffects);
		linearFlash = (LinearLayout) findViewById(R.id.linearFlash);
		linearScene = (LinearLayout) findViewById(R.id.linearScene);
		linearWhite = (LinearLayout) findViewById(R.id.linearWhite);
		
		// All four option rows start hidden; each row button later toggles its own row.
		linearEffects.setVisibility(LinearLayout.GONE);	
		linearFlash.setVisibility(LinearLayout.GONE);	
		linearScene.setVisibility(LinearLayout.GONE);	
		linearWhite.setVisibility(LinearLayout.GONE);	
		
		btnGallery = (ImageView) findViewById(R.id.btnGallery);
		btnShot = (ImageView) findViewById(R.id.btnShot);
		
		btnFlip = (ImageView) findViewById(R.id.btnFlip);
		btnFlash = (ImageView) findViewById(R.id.btnFlash);
		btnScene = (ImageView) findViewById(R.id.btnScene);
		btnEffects = (ImageView) findViewById(R.id.btnEffects);
		btnWhite = (ImageView) findViewById(R.id.btnWhite);
		
		btnEffectNone = (ImageView) findViewById(R.id.btnEffectNone);
		btnEffectSepia = (ImageView) findViewById(R.id.btnEffectSepia);
		btnEffectNegative = (ImageView) findViewById(R.id.btnEffectNegative);
		btnEffectMono = (ImageView) findViewById(R.id.btnEffectMono);
		
		btnFlashOn = (ImageView) findViewById(R.id.btnFlashOn);
		btnFlashOff = (ImageView) findViewById(R.id.btnFlashOff);
		btnFlashAuto = (ImageView) findViewById(R.id.btnFlashAuto);
		
		btnSceneNight = (ImageView) findViewById(R.id.btnSceneNight);
		btnSceneSnow = (ImageView) findViewById(R.id.btnSceneSnow);
		btnSceneSunset = (ImageView) findViewById(R.id.btnSceneSunset);
		btnSceneAuto = (ImageView) findViewById(R.id.btnSceneAuto);
		btnSceneParty = (ImageView) findViewById(R.id.btnSceneParty);
		
		btnWhiteAuto = (ImageView) findViewById(R.id.btnWhiteAuto);
		btnWhiteIncandescent = (ImageView) findViewById(R.id.btnWhiteIncandescent);
		btnWhiteFlourescent = (ImageView) findViewById(R.id.btnWhiteFlourescent);
		btnWhiteDaylight = (ImageView) findViewById(R.id.btnWhiteDaylight);
		btnWhiteCloudy = (ImageView) findViewById(R.id.btnWhiteCloudy);
		
		imgThumb = (ImageView) findViewById(R.id.imgThumb);
		
		//Create instance of Camera
		if (SDK_VERSION >= Build.VERSION_CODES.GINGERBREAD) {
			cameraID = 0; 
			camera = getCameraInstance(cameraID);
		}
		else {
			cameraID = -1; 
			camera = getCameraInstance();
		}
		
		// getCameraInstance returns null when the camera cannot be opened, for example while another
		// app holds it: the screen then closes instead of using it.
		if (camera == null) {
			finish();
			return;
		}
		params = camera.getParameters();

		//Create the preview view and add it to the surface layout
		cameraPreview = new CameraPreview(this, camera);
		linearSurface.addView(cameraPreview);

		PackageManager pm = getPackageManager();	

		//If it doesn't have a camera on your device
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
		  Log.e("err", "Device has no camera!");
		}
        
		//If it has a camera on your device and has a flash
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && camera.getParameters().getSupportedFlashModes() != null) {
        	flash = true;
        	btnFlash.setImageResource(R.drawable.btn_flash_on);
        	FLASH_MODE = Parameters.FLASH_MODE_AUTO;
        	applyFlash(FLASH_MODE);
        }
        else {
        	Log.e("err", "Device has no flash!");
        	flash = false;
        	FLASH_MODE = Parameters.FLASH_MODE_OFF;
    		// Clearing `unlockflash` as well keeps `rotateImages` drawing the greyed flash icon on
    		// this device.
    		unlockflash = false;
        	lockButton("FLASH");
        }
        
        // Counting cameras needs API 9, so older versions always lock the flip button.
        if (SDK_VERSION >= Build.VERSION_CODES.GINGERBREAD) {
            //If it has two cameras -> Front and Back
            if (getNumberOfCameras() > 1) {
            	flip = true;
            	btnFlip.setEnabled(true);
            }
            else {
            	lockButton("FLIP");
            }
        }
        else {
        	lockButton("FLIP");
        }
        	
        /* Lock all the unsupported buttons for the device */
		if (camera.getParameters().getSupportedColorEffects() == null) lockButton("EFFECTS");
        
		if (camera.getParameters().getSupportedSceneModes() == null) {
			unlockscene = false;
			lockButton("SCENE");
		}
		
		if (camera.getParameters().getSupportedWhiteBalance() == null) lockButton("WHITE");
		
		// Opens the editor without a path extra.
		btnGallery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent (Main.this, ImageEditor.class);
				startActivity (intent);
			}
		});   
		
		// Opens the editor on the last saved photo, and does nothing when that file no longer
		// exists.
		imgThumb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (new File(imagepath).exists()) {
					Intent intent = new Intent (Main.this, ImageEditor.class);
					intent.putExtra("path", imagepath);
					startActivity (intent);
				}
			}
		});   
		
		// The rotation for the current orientation is written before `takePicture` so the JPEG
		// carries it. The `processing` flag and the disabled button block repeat shots until
		// `SavePicture` finishes.
		btnShot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!processing) {
					btnShot.setEnabled(false);
					processing = true;
					params = camera.getParameters();
					params.setRotation(getGradesRotationPicture(mOrientation));
					camera.setParameters(params);
					camera.takePicture(shutterCallback, pictureCallback, jpegCallback);
				}
			}
		});
		
		// Toggles the effects row after closing the other rows. Icons are re-rotated only when the
		// orientation changed since this row last opened; the flash, scene and white balance
		// buttons below follow the same pattern.
		btnEffects.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideOtherOptionsList("EFFECTS");
				if (linearEffects.getVisibility() == LinearLayout.GONE) {
					if (lastOrientationEffects != mOrientation) {
						lastOrientationEffects = mOrientation;
						rotateGroup ("EFFECTS", mOrientation);
					}
					linearEffects.setVisibility(LinearLayout.VISIBLE);		
					VISIBLE_EFFECTS = true;
				}
				else {
					linearEffects.setVisibility(LinearLayout.GONE);	
					VISIBLE_EFFECTS = false;
				}
			}
		});
		
		// Each option applies its mode and closes the rows through `applyEffect`; the flash, scene
		// and white balance choices below work the same way.
		btnEffectNone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyEffect(Camera.Parameters.EFFECT_NONE);
			}
		});
		
		btnEffectSepia.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyEffect(Camera.Parameters.EFFECT_SEPIA);
			}
		});
		
		btnEffectNegative.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyEffect(Camera.Parameters.EFFECT_NEGATIVE);
			}
		});
		
		btnEffectMono.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyEffect(Camera.Parameters.EFFECT_MONO);
			}
		});		

		btnFlash.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideOtherOptionsList("FLASH");
				if (linearFlash.getVisibility() == LinearLayout.GONE) {
					if (lastOrientationFlash != mOrientation) {
						lastOrientationFlash = mOrientation;
						rotateGroup ("FLASH", mOrientation);
					}
					linearFlash.setVisibility(LinearLayout.VISIBLE);		
					VISIBLE_FLASH = true;
				}
				else {
					linearFlash.setVisibility(LinearLayout.GONE);	
					VISIBLE_FLASH = false;
				}
			}
		});
		
		btnFlashOn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyFlash(Camera.Parameters.FLASH_MODE_ON);
			}
		});
		
		btnFlashOff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyFlash(Camera.Parameters.FLASH_MODE_OFF);
			}
		});

		btnFlashAuto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyFlash(Camera.Parameters.FLASH_MODE_AUTO);
			}
		});
		
		btnFlip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				flipCamera();
			}
		});
		
		btnScene.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideOtherOptionsList("SCENE");
				if (linearScene.getVisibility() == LinearLayout.GONE) {
					if (lastOrientationScene != mOrientation) {
						lastOrientationScene = mOrientation;
						rotateGroup ("SCENE", mOrientation);
					}
					linearScene.setVisibility(LinearLayout.VISIBLE);
					VISIBLE_SCENE = true;
				}
				else {
					linearScene.setVisibility(LinearLayout.GONE);
					VISIBLE_SCENE = false;
				}
			}
		});
		
		btnSceneSnow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyScene(Camera.Parameters.SCENE_MODE_SNOW);
			}
		});		

		btnSceneSunset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyScene(Camera.Parameters.SCENE_MODE_SUNSET);
			}
		});		

		btnSceneParty.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyScene(Camera.Parameters.SCENE_MODE_PARTY);
			}
		});		

		btnSceneNight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyScene(Camera.Parameters.SCENE_MODE_NIGHT);
			}
		});		
		
		btnSceneAuto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyScene(Camera.Parameters.SCENE_MODE_AUTO);
			}
		});		
		
		btnWhite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideOtherOptionsList("WHITE");
				if (linearWhite.getVisibility() == LinearLayout.GONE) {
					if (lastOrientationWhite != mOrientation) {
						lastOrientationWhite = mOrientation;
						rotateGroup ("WHITE", mOrientation);
					}
					linearWhite.setVisibility(LinearLayout.VISIBLE);		
					VISIBLE_WHITE = true;
				}
				else {
					linearWhite.setVisibility(LinearLayout.GONE);	
					VISIBLE_WHITE = false;
				}
			}
		});		
		
		btnWhiteAuto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
			}
		});		

		btnWhiteIncandescent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
			}
		});		

		btnWhiteFlourescent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
			}
		});		

		btnWhiteDaylight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
			}
		});	
		
		btnWhiteCloudy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyWhiteBalance(Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
			}
		});			
		
		// Empty callbacks passed to `takePicture`; only the JPEG callback below does any work.
		shutterCallback = new Camera.ShutterCallback() { 
			public void onShutter() {
		    } 
		};

		pictureCallback = new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera myCamera) {
		
			}
		};

		//to access the JPEG picture data 
		jpegCallback = new Camera.PictureCallback() {
		    public void onPictureTaken(byte[] _data, Camera myCamera) {
		        //_data is the JPEG picture data
		    	if (_data != null) {
		    		data = _data;
		    		(new SavePicture()).execute();
		    	}
		    }
		};
		
        if (mOrientationEventListener == null) {
			// Angles arrive in degrees, 0 to 359, or -1 when the device lies flat. For example,
			// 250 maps to LANDSCAPE_NORMAL, 180 to PORTRAIT_INVERTED, 100 to LANDSCAPE_INVERTED,
			// and 10, 330 or -1 fall through to PORTRAIT_NORMAL.
			mOrientationEventListener = new OrientationEventListener (this, SensorManager.SENSOR_DELAY_NORMAL) {
				@Override
				public void onOrientationChanged(int orientation) {
					int previousOrientation = mOrientation;
					if ((orientation < 315) && (orientation >= 45)) {
						if ((orientation < 315) && (orientation >= 225)) {
							if (mOrientation != Main.ORIENTATION_LANDSCAPE_NORMAL) {
								mOrientation = Main.ORIENTATION_LANDSCAPE_NORMAL;
							}
						} else if ((orientation < 225) && (orientation >= 135)) {
							if (mOrientation != Main.ORIENTATION_PORTRAIT_INVERTED) {
								mOrientation = Main.ORIENTATION_PORTRAIT_INVERTED;
							}
						} else {
							if (mOrientation != Main.ORIENTATION_LANDSCAPE_INVERTED) {
								mOrientation = Main.ORIENTATION_LANDSCAPE_INVERTED;
							}
						}
    				} else {
						if (mOrientation != Main.ORIENTATION_PORTRAIT_NORMAL) {
							mOrientation = Main.ORIENTATION_PORTRAIT_NORMAL;
						}
    				}
					// Icons are rebuilt only when the bucket changes, not on every sensor event.
					if (previousOrientation != mOrientation) {
						changeRotation (mOrientation, previousOrientation);
					}
				}
			};
		}
		// Without orientation support the listener stays off and `mOrientation` keeps -1.
		if (mOrientationEventListener.canDetectOrientation()) {
			mOrientationEventListener.enable();
		}
    }
	
	/**
	 * Marks a feature as unsupported. It clears its capability flag, sets the grey icon and circle
	 * unrotated, and disables the button. Unknown names change nothing.
	 */
	public void lockButton(String button) {
		if (button.equals("EFFECTS")) {
			effect = false;
			btnEffects.setImageResource(R.drawable.btn_effects_off);
			btnEffects.setBackgroundResource(R.drawable.btn_circle_off);
			btnEffects.setEnabled(false);
		}
		if (button.equals("FLASH")) {
			flash = false;
			btnFlash.setImageResource(R.drawable.btn_flash_off_off);
			btnFlash.setBackgroundResource(R.drawable.btn_circle_off);
			btnFlash.setEnabled(false);
		}
		if (button.equals("FLIP")) {
			flip = false;
			btnFlip.setImageResource(R.drawable.btn_flip_off);
			btnFlip.setBackgroundResource(R.drawable.btn_circle_off);
			btnFlip.setEnabled(false);
		}
		if (button.equals("SCENE")) {
			scene = false;
			btnScene.setImageResource(R.drawable.btn_scene_off);
			btnScene.setBackgroundResource(R.drawable.btn_circle_off);
			btnScene.setEnabled(false);
		}
		if (button.equals("WHITE")) {
			white = false;
			btnWhite.setImageResource(R.drawable.btn_white_off);
			btnWhite.setBackgroundResource(R.drawable.btn_circle_off);
			btnWhite.setEnabled(false);
		}
	}
	
	public class MyCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {}
		
	}
	
	/**
	 * The mode is set on the cached params and pushed. If `setParameters` throws, `EFFECT_MODE`
	 * keeps its previous value. The option rows close either way.
	 */
	public void applyEffect(String effectmode) {
		params.setColorEffect(effectmode);
		try {
			camera.setParameters(params);
			camera.startPreview();
			EFFECT_MODE = effectmode;
		} catch (Exception e) {
			Log.d(getClass().getSimpleName(), e.getMessage());
		}
		hideOptionsList();
	}
	
	/**
	 * Does nothing to the camera when flash is unsupported, but still closes the rows. The icon is
	 * rotated to the current orientation. There is no try block, so an exception from
	 * `setParameters` reaches the caller.
	 */
	public void applyFlash(String flashmode) {
		if (flash) {
			params.setFlashMode(flashmode);
			if (flashmode.equals(Camera.Parameters.FLASH_MODE_ON)) btnFlash.setImageDrawable(getRotatedImage(R.drawable.btn_flash_on, getGrades(mOrientation))); 
			if (flashmode.equals(Camera.Parameters.FLASH_MODE_OFF)) btnFlash.setImageDrawable(getRotatedImage(R.drawable.btn_flash_off, getGrades(mOrientation)));
			if (flashmode.equals(Camera.Parameters.FLASH_MODE_AUTO)) btnFlash.setImageDrawable(getRotatedImage(R.drawable.btn_flash_auto, getGrades(mOrientation)));
			camera.setParameters(params);
			camera.startPreview();
			FLASH_MODE = flashmode;
		}
		hideOptionsList();
	}
	

	/**
	 * Auto scene resets flash to auto and unlocks it, and `unlockFlash` pushes that through
	 * `applyFlash` before the scene is set. Any other scene only locks the flash button. The
	 * unrotated icon set at the next line is replaced by the rotated one from `applyFlash`.
	 */
	public void applyScene(String scenemode) {
		if (scenemode.equals(Camera.Parameters.SCENE_MODE_AUTO)) {
			if (flash) {
				btnFlash.setImageResource(R.drawable.btn_flash_auto);
				params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				FLASH_MODE = Camera.Parameters.FLASH_MODE_AUTO;
				unlockFlash();
			}
		} else {
			// Locking only changes the button; the flash mode already in `params` is left as it
			// is.
			lockFlash();
		}

		params.setSceneMode(scenemode);
		try {
			camera.setParameters(params);
			camera.startPreview();
			SCENE_MODE = scenemode;
		} catch (Exception e) {
			Log.d(getClass().getSimpleName(), e.getMessage());
		}
		hideOptionsList();
	}
	

	/**
	 * Works like `applyEffect`: `WHITE_MODE` changes only when the camera accepts the value.
	 */
	public void applyWhiteBalance(String whitemode) {
		params.setWhiteBalance(whitemode);
		try {
			camera.setParameters(params);
			camera.startPreview();
			WHITE_MODE = whitemode;
		} catch (Exception e) {
			Log.d(getClass().getSimpleName(), e.getMessage());
		}
		hideOptionsList();
	}
	
	/**
	 * The old camera is stopped and released before another is opened, since `Camera.open` throws
	 * while the camera is still held. With more than one camera the ID toggles 0 ↔ 1; otherwise it
	 * stays and `front` is false.
	 */
	public void flipCamera() {
		hideOptionsList();
		camera.stopPreview();
		camera.release();
		
		front = false;
		if (getNumberOfCameras() > 1) {
			if (cameraID == 0) {
				cameraID = 1;
				front = true;
			}
			else {
				cameraID = 0;
				front = false;
			}
		}
		
		camera = getCameraInstance(cameraID);
		if (camera == null) {
			finish();
			return;
		}
		// Fresh parameters from the new camera, since the previous object belonged to the released
		// one.
		params = camera.getParameters();
		cameraPreview = new CameraPreview(this, camera);
		// The front camera gets flash and scene locked and its display orientation set, which also
		// records `orientationFront` for JPEG rotation. The back camera gets both unlocked, and
		// `unlockFlash` re-pushes `FLASH_MODE`.
		if (front) {
			lockFlash();
			lockScene();
			setCameraDisplayOrientation(Main.this, cameraID, camera);
		}
		else {
			unlockFlash();
			unlockScene();
		}
		// The old preview view is removed so only the one bound to the new camera remains.
		linearSurface.removeAllViews();
		linearSurface.addView(cameraPreview);
	}
	
	@SuppressLint("NewApi")
	public int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}
	
	/**
	 * A temporary lock: it clears `unlockflash` so `rotateImages` keeps the off icon. Devices
	 * without flash are skipped because `lockButton` already greyed their button.
	 */
	public void lockFlash() {
		if (flash) {
			unlockflash = false;
			btnFlash.setImageDrawable(getRotatedImage(R.drawable.btn_flash_off_off, getGrades(mOrientation)));
			btnFlash.setBackgroundResource(R.drawable.btn_circle_off);
			btnFlash.setEnabled(false);
		}
	}
	/**
	 * Restores the button and re-pushes the stored mode through `applyFlash`, which also closes
	 * the option rows.
	 */
	public void unlockFlash() {
		if (flash) {
			unlockflash = true;
			applyFlash(FLASH_MODE);
			btnFlash.setBackgroundResource(R.drawable.bg_btn_circle);
			btnFlash.setEnabled(true);
		}
	}
	/**
	 * Same pattern as `lockFlash`, for the scene button, and only when scenes are supported.
	 */
	public void lockScene() {
		if (scene) {
			unlockscene = false;
			btnScene.setImageDrawable(getRotatedImage(R.drawable.btn_scene_off, getGrades(mOrientation)));
			btnScene.setBackgroundResource(R.drawable.btn_circle_off);
			btnScene.setEnabled(false);
		}
	}
	
	public void unlockScene() {
		if (scene) {
			unlockscene = true;
			btnScene.setImageDrawable(getRotatedImage(R.drawable.btn_scene, getGrades(mOrientation)));
			btnScene.setBackgroundResource(R.drawable.bg_btn_circle);
			btnScene.setEnabled(true);
		}
	}
	
	/**
	 * Hides all four rows and clears the flags that `rotateImages` reads.
	 */
	public void hideOptionsList () {
		linearEffects.setVisibility(LinearLayout.GONE);	
		linearFlash.setVisibility(LinearLayout.GONE);	
		linearScene.setVisibility(LinearLayout.GONE);	
		linearWhite.setVisibility(LinearLayout.GONE);	

		VISIBLE_EFFECTS = false;
		VISIBLE_FLASH = false;
		VISIBLE_SCENE = false;
		VISIBLE_WHITE = false;
	}
	
	/**
	 * Hides every row except the named one, leaving that one for the caller to toggle.
	 */
	public void hideOtherOptionsList (String options) {
		if (!options.equals("EFFECTS")) {
			linearEffects.setVisibility(LinearLayout.GONE);
			VISIBLE_EFFECTS = false;
		}
		if (!options.equals("FLASH")) {
			linearFlash.setVisibility(LinearLayout.GONE);	
			VISIBLE_FLASH = false;
		}
		if (!options.equals("SCENE")) {
			linearScene.setVisibility(LinearLayout.GONE);	
			VISIBLE_SCENE = false;
		}
		if (!options.equals("WHITE")) {
			linearWhite.setVisibility(LinearLayout.GONE);
			VISIBLE_WHITE = false;
		}
	}
	
	/**
	 * Writes `data` on a background thread. `saved` and `imagepath` are set there and read in
	 * `onPostExecute` on the UI thread.
	 */
	public class SavePicture extends AsyncTask<Integer, Void, Void> {
		
		boolean saved = false;
		int type;
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Void doInBackground(Integer... params) {
			try {
				// Failures while building the target file land in the outer catch, which is the
				// only path that shows a toast. Write, close and scan failures are caught inside
				// instead.
				File pictureFile = new File(Utils.getFolder("Photos"),Utils.getFreeFilename("image.jpg","Photos"));
				
 				try {
 					FileOutputStream fos = new FileOutputStream(pictureFile);
 					try {
 						// The stream closes in `finally` even when the write fails. `saved`
 						// becomes true only after both write and close succeed.
 						fos.write(data);
 					} finally {
 						fos.close();
 					}
 					saved = true;
 					imagepath = pictureFile.getPath();
 					// Registers the new file with the media store through the connected scanner.
 					msc.scanFile(imagepath, Utils.getMimeType(new File(imagepath)));
 				} catch (Exception e)  {
 					saved = false;
 					imagepath = "";
 					Log.d(getClass().getSimpleName(), "Error saving file: "+e.getMessage());
 				}
			} catch (Exception e) {
				// A toast needs the main thread.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(Main.this, Words.get("The photo could not be saved"), Toast.LENGTH_LONG).show();
					}
				});
				Log.d(getClass().getSimpleName(), "ERROR:"+e.getMessage());
				saved = false;
				imagepath = "";
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... params) {}

		@Override
		protected void onPostExecute(Void result) {
			// The thumbnail is decoded and sampled down to roughly 60 pixels on its longer side by
			// `getBitmap`.
			if (saved) {
				if (!imagepath.equals("")) {
					imageThumb = getBitmap(imagepath, 60);
					imgThumb.setImageBitmap(imageThumb);
				}
			}
			// The preview is restarted here after takePicture, whether or not the save succeeded,
			// unless onPause has released the camera: resumeCamera restarts it then.
			if (camera != null) camera.startPreview();
			// Re-enabled only here, which ends the shot sequence begun by the shutter button.
			btnShot.setEnabled(true);
			processing = false;
		}
	}
	
	/**
	 * Rotates all icons to the angle for the new orientation; the previous orientation is not
	 * used.
	 */
	private void changeRotation (int orientation, int lastOrientation) {
		rotateImages(getGrades(orientation));
	}
	
	/**
	 * Each icon is decoded again from its resource and rotated. The flags choose the normal or
	 * greyed image, and the thumbnail is rotated from the kept bitmap. Hidden rows are rotated
	 * later, when they open, through the lastOrientation check.
	 */
	public void rotateImages(int grades) {
		btnGallery.setImageDrawable(getRotatedImage(R.drawable.btn_gallery, grades));
		btnShot.setImageDrawable(getRotatedImage(R.drawable.btn_shot, grades));
		
		if (imageThumb != null) imgThumb.setImageDrawable(getRotatedImage(imageThumb, grades));
		else imgThumb.setImageDrawable(getRotatedImage(R.drawable.image, grades));
		
		if (effect) btnEffects.setImageDrawable(getRotatedImage(R.drawable.btn_effects, grades));
		else btnEffects.setImageDrawable(getRotatedImage(R.drawable.btn_effects_off, grades));
		
		if (flash && unlockflash) {
			if (front) {
				btnFlash.setImageDrawable(getRotatedImage(R.drawable.btn_flash_off, grades)); 
			}
			else {
				if (FLASH_MODE.equals(Camera.Parameters.FLASH_MODE_AUTO)) btnFlash.setImageDrawable(getRotatedImage(R.drawable.btn_flash_auto, grades));
				if (FLASH_MODE.equals(Camera.Parameters.FLASH_MODE_ON)) btnFlash.setImageDrawable(getRotatedImage(R.drawable.btn_flash_on, grades));
				if (FLASH_MODE.equals(Camera.Parameters.FLASH_MODE_OFF)) btnFlash.setImageDrawable(getRotatedImage(R.drawable.btn_flash_off, grades));
			}
		}
		else {
			btnFlash.setImageDrawable(getRotatedImage(R.drawable.btn_flash_off_off, grades));
		}

		if (flip) btnFlip.setImageDrawable(getRotatedImage(R.drawable.btn_flip, grades));
		else btnFlip.setImageDrawable(getRotatedImage(R.drawable.btn_flip_off, grades));
		
		if (scene && unlockscene) btnScene.setImageDrawable(getRotatedImage(R.drawable.btn_scene, grades));
		else btnScene.setImageDrawable(getRotatedImage(R.drawable.btn_scene_off, grades));
		
		if (white) btnWhite.setImageDrawable(getRotatedImage(R.drawable.btn_white, grades));
		else btnWhite.setImageDrawable(getRotatedImage(R.drawable.btn_white_off, grades));
		
		if (VISIBLE_EFFECTS) rotateElements("EFFECTS", grades);
		if (VISIBLE_FLASH) rotateElements("FLASH", grades);
		if (VISIBLE_SCENE) rotateElements("SCENE", grades);
		if (VISIBLE_WHITE) rotateElements("WHITE", grades);
	}

	public void rotateGroup (String group, int orientation) {
		rotateElements(group, getGrades(orientation));
	}
	
	/**
	 * Maps an orientation bucket to the icon angle; for example PORTRAIT_NORMAL gives 270. Any
	 * other value, including -1, gives 0.
	 */
	public int getGrades (int orientation) {
		int grades=0;
		switch (orientation) { 
			case ORIENTATION_PORTRAIT_NORMAL:
				grades = 270;
				break;
			case ORIENTATION_PORTRAIT_INVERTED:
				grades = 90;
				break;
			case ORIENTATION_LANDSCAPE_NORMAL:
				grades = 0;
				break;
			case ORIENTATION_LANDSCAPE_INVERTED:
				grades = 180;
				break;
		}		
		return grades;
	}
	
	/**
	 * Mount angle of the front sensor, recorded by `setCameraDisplayOrientation`; it is -1 until
	 * that first runs.
	 */
	int orientationFront = -1;
	/**
	 * Degrees written into the JPEG rotation for a given device orientation. For the front camera
	 * the landscape cases subtract the sensor mount angle: with orientationFront 270,
	 * LANDSCAPE_NORMAL gives 270 - 270 = 0 and LANDSCAPE_INVERTED gives (450 - 270) % 360 = 180;
	 * with orientationFront 90 they give 180 and 0. The portrait cases take the mount angle itself,
	 * and that angle turned half round when inverted. The % 360 keeps the inverted cases within
	 * 0..359.
	 */
	public int getGradesRotationPicture (int orientation) {
		int grades=0;
		switch (orientation) { 
			case ORIENTATION_PORTRAIT_NORMAL:
				if (front) grades = orientationFront;
				else grades = 90;
				break;
			case ORIENTATION_PORTRAIT_INVERTED:
				if (front) grades = (orientationFront + 180) % 360;
				else grades = 270;
				break;
			case ORIENTATION_LANDSCAPE_NORMAL:
				if (front) grades = 270 - orientationFront;
				else grades = 0;
				break;
			case ORIENTATION_LANDSCAPE_INVERTED:
				if (front) grades = (450 - orientationFront) % 360;
				else grades = 180;
				break;
		}		
		return grades;
	}
	
	/**
	 * Rotates every icon in the named row; an unknown group name changes nothing.
	 */
	public void rotateElements(String group, int grades) {
		if (group.equals("EFFECTS")) {
			btnEffectNone.setImageDrawable(getRotatedImage(R.drawable.btn_effect_none, grades));
			btnEffectSepia.setImageDrawable(getRotatedImage(R.drawable.btn_effect_sepia, grades));
			btnEffectNegative.setImageDrawable(getRotatedImage(R.drawable.btn_effect_negative, grades));
			btnEffectMono.setImageDrawable(getRotatedImage(R.drawable.btn_effect_mono, grades));
		}
		if (group.equals("FLASH")) {
			btnFlashOn.setImageDrawable(getRotatedImage(R.drawable.btn_flash_on, grades));
			btnFlashOff.setImageDrawable(getRotatedImage(R.drawable.btn_flash_off, grades));
			btnFlashAuto.setImageDrawable(getRotatedImage(R.drawable.btn_flash_auto, grades));
		}
		if (group.equals("SCENE")) {
			btnSceneAuto.setImageDrawable(getRotatedImage(R.drawable.btn_scene_auto, grades));
			btnSceneNight.setImageDrawable(getRotatedImage(R.drawable.btn_scene_night, grades));
			btnSceneParty.setImageDrawable(getRotatedImage(R.drawable.btn_scene_party, grades));
			btnSceneSnow.setImageDrawable(getRotatedImage(R.drawable.btn_scene_snow, grades));
			btnSceneSunset.setImageDrawable(getRotatedImage(R.drawable.btn_scene_sunset, grades));
		}
		if (group.equals("WHITE")) {
			btnWhiteAuto.setImageDrawable(getRotatedImage(R.drawable.btn_white_auto, grades));
			btnWhiteCloudy.setImageDrawable(getRotatedImage(R.drawable.btn_white_cloudy, grades));
			btnWhiteFlourescent.setImageDrawable(getRotatedImage(R.drawable.btn_white_flourescent, grades));
			btnWhiteIncandescent.setImageDrawable(getRotatedImage(R.drawable.btn_white_incandescent, grades));
			btnWhiteDaylight.setImageDrawable(getRotatedImage(R.drawable.btn_white_daylight, grades));
		}
	}

	/**
	 * The first decode reads only the image size, and both sizes stay -1 when the file cannot be
	 * decoded, in which case null is returned. The sample size is the longer side divided by the
	 * target: 3264 × 2448 with 60 gives 54, which the decoder treats as 32, yielding about 102 ×
	 * 76.
	 */
	public Bitmap getBitmap(String path, int THUMBNAIL_SIZE) {
		Bitmap thumbnailBitmap = null;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		if ((bounds.outWidth != -1) && (bounds.outHeight != -1)) {
			int originalSize = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight : bounds.outWidth;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = originalSize / THUMBNAIL_SIZE;
			thumbnailBitmap = BitmapFactory.decodeFile(path, opts);
		}
		return thumbnailBitmap;
	}
	
	/**
	 * Decodes the resource on every call and returns a filtered copy rotated by the angle. A 90 or
	 * 270 degree turn swaps width and height.
	 */
	private Drawable getRotatedImage(int id, int grados) {
        Bitmap bmimg = BitmapFactory.decodeResource(getResources(), id);
        Matrix m= new Matrix();
        m.postRotate(grados);
        return new BitmapDrawable(Bitmap.createBitmap(bmimg, 0, 0, bmimg.getWidth(), bmimg.getHeight(), m, true));
    }
	

	/**
	 * Same rotation applied to an existing bitmap, used for the photo thumbnail.
	 */
	private Drawable getRotatedImage(Bitmap bmimg, int grados) {
        Matrix m= new Matrix();
        m.postRotate(grados);
        return new BitmapDrawable(Bitmap.createBitmap(bmimg, 0, 0, bmimg.getWidth(), bmimg.getHeight(), m, true));
    }	
	
	/**
	 * Reopens the camera and reapplies the stored effect and white balance modes. The scene and
	 * flash modes are applied only for the back camera, because the front camera has them locked
	 * and gets its display orientation instead.
	 */
	public void resumeCamera() {
		// Reopens the same camera ID, so a camera chosen by flipping survives pause and resume.
		if (SDK_VERSION >= Build.VERSION_CODES.GINGERBREAD) camera = getCameraInstance(cameraID);
		else camera = getCameraInstance();
		if (camera == null) {
			finish();
			return;
		}
		
		params = camera.getParameters();
		cameraPreview = new CameraPreview(this, camera);
		linearSurface.removeAllViews();
		linearSurface.addView(cameraPreview);
		
		params.setColorEffect(EFFECT_MODE);
		// White balance is reapplied only when the device supports it.
		if (white) params.setWhiteBalance(WHITE_MODE);

		if (front) {
			setCameraDisplayOrientation(Main.this, cameraID, camera);
		}
		else {
			params.setSceneMode(SCENE_MODE);
			params.setFlashMode(FLASH_MODE);
		}
		camera.setParameters(params);
		camera.startPreview();
	}
	
	/**
	 * The first call after `onCreate` only sets `started`. Later calls reopen the camera,
	 * re-enable the listener, and reset the thumbnail to the placeholder when the last saved file
	 * is gone.
	 */
	@Override
	protected void onResume() {
		Log.d(getClass().getSimpleName(), "PAUSE:"+started);
		if (started) {
			resumeCamera();
			mOrientationEventListener.enable();
			
			if (!new File(imagepath).exists()) {
				imageThumb = null;
				imgThumb.setImageDrawable(getRotatedImage(R.drawable.image, getGrades(mOrientation)));
			}
		}
		else {
			started = true;
		}
		
		super.onResume();
	}
	
	/**
	 * Releases the camera and nulls the field, so other apps can open it and `onPostExecute` skips
	 * `startPreview`.
	 */
	@Override
	protected void onPause() {
		
		if (camera != null) {
			camera.release();
			camera = null;
		}
		
		mOrientationEventListener.disable();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		// After `onPause` the field is normally already null, so this release is skipped.
		if (camera != null) {
			camera.release();
		}

		mOrientationEventListener.disable();

		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Closes the scanner connection opened in `onCreate`.
		super.onDestroy();
		msc.disconnect();
	}

	@SuppressLint("NewApi")
	public static Camera getCameraInstance(int id) {
        Camera c = null;
        try {
            c = Camera.open(id); // attempt to get a Camera instance
        }
        catch (Exception e){

        }
        return c; // returns null if camera is unavailable
    }
	
	public static Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }
	
	/**
	 * Records the sensor mount angle, then turns the display rotation into degrees. For the front
	 * camera the sum is mirrored: mount angle 270 at rotation 0 gives 270, then (360 − 270) % 360
	 * = 90. A back camera mounted at 90 with rotation 90 gives (90 − 90 + 360) % 360 = 0.
	 */
	public void setCameraDisplayOrientation(Activity activity, int cameraId, android.hardware.Camera camera) {
		 android.hardware.Camera.CameraInfo info =
		         new android.hardware.Camera.CameraInfo();
		 android.hardware.Camera.getCameraInfo(cameraId, info);
		 
		 orientationFront = info.orientation;
		 
		 int rotation = activity.getWindowManager().getDefaultDisplay()
		         .getRotation();
		 int degrees = 0;
		 switch (rotation) {
		     case Surface.ROTATION_0: degrees = 0; break;
		     case Surface.ROTATION_90: degrees = 90; break;
		     case Surface.ROTATION_180: degrees = 180; break;
		     case Surface.ROTATION_270: degrees = 270; break;
		 }
		 
		 int result=0;
		 if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		     result = (info.orientation + degrees) % 360;
		     result = (360 - result) % 360;  // compensate the mirror
		 } else {  // back-facing
		     result = (info.orientation - degrees + 360) % 360;
		 }

		 camera.setDisplayOrientation(result);
		}
}
