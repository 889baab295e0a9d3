/*
 * Shows a grid of images, opens one for editing, applies one pixel effect at a time on a
 * background task, and saves, shares or deletes the result. A grid tap, or a "path" intent extra,
 * calls openImage to decode the picture into bitmapCurrent at roughly 400 pixels. It also calls
 * prepareEffectThumb, which decodes a roughly 60 pixel bitmapThumb and starts one ThumbEffects
 * task per effect button to paint that button with a preview. An effect button starts
 * PictureEffects, which reads bitmapCurrent and writes bitmapEffect; saving writes bitmapEffect as
 * a JPEG and asks the media scanner to index it, and the scanner callback reloads the grid. The
 * flags original, saved and processing, together with pathcurrent, decide what undo, share, delete
 * and back do.
 */
package com.jalvolin.cameramagiceffects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;

public class ImageEditor extends Activity 
{
	//Layout
	private GridView gridView;
	private ImageView imageView;
	private Button btnSave;
	private Button btnShare;
	private Button btnDelete;
	private Button btnUndo;
	private LinearLayout linearTitle;
	private LinearLayout linearEffects;
	private LinearLayout linearGrid;
	private LinearLayout linearLoading;
	private RelativeLayout relativeImage;
	//Buttons Effects.
	private Button btnColorFilter;
	private Button btnInvert;
	private Button btnGreyScale;
	private Button btnEmboss;
	private Button btnSaturationFilter;
	private Button btnEngrave;
	private Button btnSnow;
	private Button btnContrast;
	private Button btnNoise;
	private Button btnReflectation;
	private Button btnSepiaBrown;
	private Button btnSepiaGreen;
	private Button btnSepiaBlue;
	private Button btnHue;
	private Button btnFlipHorizontal;
	
	//Variables
	private LinkedList<HashMap<String, Object>> data;
	private GridViewAdapter gridViewAdapter;
	/**
	 * Either GRID or IMAGE; a grid tap sets IMAGE and showGrid sets GRID, and onBack reads it to
	 * choose between finishing and returning to the grid.
	 */
	private int status;
	private MediaData mediaData;
	/**
	 * The map from data for the last tapped grid cell; its "path" entry is read with toString, so
	 * every entry returned by getImages needs one.
	 */
	private HashMap<String, Object> itemSelected;
	private final int EFFECT_NONE = -1;
	private int effect;
	private int value;
	/**
	 * View modes held in status: 0 is the grid, 1 is a single opened image.
	 */
	private final int GRID = 0;
	private final int IMAGE = 1;
	/**
	 * Effect codes 10 to 26 are passed as the single Integer argument of PictureEffects and
	 * ThumbEffects, which compare it against each constant in a chain of ifs; a code with no
	 * branch produces no new bitmap.
	 */
	private final int EFFECT_COLOR_FILTER = 10;
	private final int EFFECT_INVERT = 11;
	private final int EFFECT_HIGHLIGHT = 12;
	private final int EFFECT_GREY_SCALE = 13;
	private final int EFFECT_EMBOSS = 14;
	private final int EFFECT_SATURATION_FILTER = 15;
	private final int EFFECT_ENGRAVE = 16;
	private final int EFFECT_SNOW = 17;
	private final int EFFECT_CONTRAST = 18;
	private final int EFFECT_NOISE = 19;
	private final int EFFECT_REFLECTATION = 20;
	private final int EFFECT_BRIGHTNESS = 21;
	private final int EFFECT_SEPIA_BROWN = 22;
	private final int EFFECT_SEPIA_GREEN = 23;
	private final int EFFECT_SEPIA_BLUE = 24;
	private final int EFFECT_HUE = 25;
	private final int EFFECT_FLIP_HORIZONTAL = 26;
	//Bitmaps
	private Bitmap bitmapCurrent = null;
	/**
	 * Roughly 60 pixel copy of the opened image that all fifteen ThumbEffects tasks read as their
	 * input.
	 */
	private Bitmap bitmapThumb = null;
	/**
	 * Output of the last PictureEffects run, and the bitmap that the save and share buttons write
	 * to disk.
	 */
	private Bitmap bitmapEffect = null;
	
	/**
	 * This initializer builds a connection with no client; onCreate replaces it with one that has
	 * callbacks before connecting, and onDestroy disconnects it.
	 */
	private MediaScannerConnection msc = new MediaScannerConnection(this, null);
	/**
	 * True while PictureEffects runs and during saveImage; each effect button refuses to start a
	 * new task while it is set.
	 */
	private boolean processing = false;
	/**
	 * The file that delete and share act on: the opened file after openImage or undo, and the
	 * newly written file after a successful saveImage.
	 */
	private String pathcurrent = "";
	private String pathoriginal = "";
	/**
	 * True while the view shows the unedited bitmapCurrent; undo reads it to decide between
	 * reverting an effect and leaving the image view.
	 */
	private boolean original = false;
    /**
     * True when pathcurrent holds exactly what is on screen, which lets share send that file
     * without first asking to save.
     */
    private boolean saved = false;
    /**
     * Set when the activity was started with a usable "path" extra; while it is non-null, leaving
     * the image view or deleting finishes the activity instead of returning to the grid.
     */
    private String extrapath = null;
	
    /**
     * Builds the layout, connects the media scanner, loads the image list, wires every button,
     * opens the image passed in the intent if there is one, and requests an ad.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView adds content, otherwise
        // Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.imageeditor);
    	//Updating Gallery Database.
    	msc = new MediaScannerConnection(this, new MediaScannerConnectionClient()
    	{
			@Override
			public void onMediaScannerConnected()
			{
				Log.d(getClass().getSimpleName(), "------- Connected");
			}
		
			@Override
			public void onScanCompleted(String path, Uri uri)
			{
				Log.d(getClass().getSimpleName(), "------- Scanned");
				// The scanner calls back on a thread of its own; the grid is touched on the main one.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						updateGridView(true);
					}
				});
			}
		});
		// The connection is opened once here and kept for the life of the activity, so saveImage
		// can hand each new file to scanFile.
		msc.connect();
		effect = EFFECT_NONE;		
    	linearTitle = (LinearLayout)findViewById(R.id.linearTitle);
    	// The title bar is hidden in landscape at creation; onConfigurationChanged applies the
    	// same rule when the orientation changes later.
    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        	linearTitle.setVisibility(View.GONE);
    	relativeImage = (RelativeLayout)findViewById(R.id.relativeImage);
        linearEffects = (LinearLayout)findViewById(R.id.linearEffects);
        linearGrid = (LinearLayout)findViewById(R.id.linearGrid);
        linearLoading = (LinearLayout)findViewById(R.id.linearLoading);
        // The activity starts in grid mode, with only the grid visible and the editor, effects bar
        // and loading overlay hidden.
        relativeImage.setVisibility(View.GONE);
        linearEffects.setVisibility(View.GONE);
        linearGrid.setVisibility(View.VISIBLE);
        linearLoading.setVisibility(View.GONE);
        imageView = (ImageView)findViewById(R.id.imageView);
        gridView = (GridView)findViewById(R.id.gridView);
        status = GRID;
    	//Updating data
    	mediaData = new MediaData(this);
    	data = mediaData.getImages();
		gridView.setOnItemClickListener(new OnItemClickListener()
		{
	        @Override
	        public void onItemClick(AdapterView<?> av, View v, int position, long id)
	        {
	        	// Marks image mode, then loads both the full editing bitmap and the button
	        	// previews from the tapped entry's path.
	        	status = IMAGE;
	        	itemSelected = data.get(position);
	        	openImage(itemSelected.get("path").toString());
	    		prepareEffectThumb(itemSelected.get("path").toString());
	        }
		});
		// The adapter is given the same list that data points to; updateGridView replaces both the
		// list and, when full is true, the adapter.
		gridViewAdapter = new GridViewAdapter(this, data);
		gridView.setAdapter(gridViewAdapter);
        btnSave = (Button)findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// Utils.getFreeFilename supplies a name in the Images folder for the copy, so the
            	// opened file is never overwritten. Only failure is reported here, because
            	// saveImage shows its own success toast.
            	File newimage = new File(Utils.getFolder("Images"), Utils.getFreeFilename("image.jpg", "Images"));
            	if (!saveImage(bitmapEffect, newimage.getPath()))
            		Toast.makeText(ImageEditor.this, Words.get("The photo could not be saved"), Toast.LENGTH_LONG).show();
            }
        });
        btnShare = (Button)findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new OnClickListener()
        {
            @SuppressWarnings("deprecation")
			@Override
            public void onClick(View v)
            {
            	// When saved is true, pathcurrent already matches the screen, either as the
            	// untouched original or as the last saved copy, so it is shared directly.
            	// Otherwise the user is asked to save first, and sharing follows only if the save
            	// succeeds.
            	if (saved)
            	{
            		share(pathcurrent);
            	}
            	else
            	{
            		AlertDialog.Builder alert = new AlertDialog.Builder(ImageEditor.this);
    				alert.setMessage(Words.get("saveandshare"));
                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        	File newimage = new File(Utils.getFolder("Images"), Utils.getFreeFilename("image.jpg", "Images"));
                        	if (saveImage(bitmapEffect, newimage.getPath()))
                        		share(newimage.getPath());
                        }
                    });
                    alert.setNegativeButton(Words.get("cancel"), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.cancel();
                        }
                    });
                    alert.show();
            	}
            }
        });
        btnDelete = (Button)findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new OnClickListener()
        {
        	@SuppressWarnings("deprecation")
			@Override
            public void onClick(View v)
            {
        		AlertDialog.Builder alert = new AlertDialog.Builder(ImageEditor.this);
				// The prompt names pathcurrent, which is the original file after opening or undo,
				// and the saved copy after a save.
				alert.setMessage(Words.get("areyousuredelete") + " " + Utils.getFilename(pathcurrent) + "?");
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
            			// On success the grid list is reloaded so the removed file disappears. The
            			// activity then finishes if it was opened for an external path, or returns
            			// to the grid.
            			if (delete(new File(pathcurrent)))
            			{
            				updateGridView(true);
            				Toast.makeText(ImageEditor.this, Words.get("filewasdeleted"), Toast.LENGTH_SHORT).show();
            				if (extrapath != null)
            					finish();
            				else
            					showGrid();
            			}
            			else Toast.makeText(ImageEditor.this, Words.get("filecouldnotdeleted"), Toast.LENGTH_LONG).show();
                    }
                });
                alert.setNegativeButton(Words.get("cancel"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.cancel();
                    }
                });
                alert.show();
            }
        });
        btnUndo = (Button)findViewById(R.id.btnUndo);
        btnUndo.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// The first press after an effect reverts the view to bitmapCurrent, points
            	// pathcurrent back at the original file and re-enables delete, while save stays
            	// off. A press while original is already true leaves the image view.
            	if (original)
            	{
            		if (extrapath != null)
            			finish();
            		else
            			showGrid();
            	}
            	else
            	{
            		imageView.setImageBitmap(bitmapCurrent);
            		original = true;
            		pathcurrent = pathoriginal;
		            saved = true;
		    		btnDelete.setEnabled(true);
		    		btnDelete.setBackgroundResource(R.drawable.btn_delete_on);
		    		btnSave.setEnabled(false);
		    		btnSave.setBackgroundResource(R.drawable.btn_save_off);
            	}
            }
        });
        //Buttons Effects.
        btnColorFilter = (Button)findViewById(R.id.btnColorFilter);
        // Each effect button follows the same guard: nothing runs while bitmapCurrent is null,
        // which happens before any image opens or when decoding failed, or while a previous effect
        // is still processing.
        btnColorFilter.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	if (bitmapCurrent != null)
            	{
            		if (!processing)
            		{
        				new PictureEffects().execute(EFFECT_COLOR_FILTER);
            		}
            	}
            }
        });
        btnInvert = (Button)findViewById(R.id.btnInvert);
        btnInvert.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	if (bitmapCurrent != null)
            	{
            		if (!processing)
            		{
        				new PictureEffects().execute(EFFECT_INVERT);
            		}
            	}
            }
        });
        btnEngrave = (Button)findViewById(R.id.btnEngrave);
        btnEngrave.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	if (bitmapCurrent != null)
            	{
            		if (!processing)
            		{
        				new PictureEffects().execute(EFFECT_ENGRAVE);
            		}
            	}
            }
        });
        btnGreyScale = (Button)findViewById(R.id.btnGreyScale);
        btnGreyScale.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	if (bitmapCurrent != null)
            	{
            		if (!processing)
            		{
        				new PictureEffects().execute(EFFECT_GREY_SCALE);
            		}
            	}
            }
        });
        btnEmboss = (Button)findViewById(R.id.btnEmboss);
        btnEmboss.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	if (bitmapCurrent != null)
            	{
            		if (!processing)
            		{
        				new PictureEffects().execute(EFFECT_EMBOSS);
            		}
            	}
            }
        });
        btnSaturationFilter = (Button)findViewById(R.id.btnSaturationFilter);
        btnSaturationFilter.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	if (bitmapCurrent != null)
            	{
            		if (!processing)
            		{
        				new PictureEffects().execute(EFFECT_SATURATION_FILTER);
            		}
            	}
            }
        });
        btnSepiaBrown = (Button)findViewById(R.id.btnSepiaBrown);
        btnSepiaBrown.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	if (bitmapCurrent != null)
            	{
            		if (!processing)
            		{
        				new PictureEffects().execute(EFFECT_SEPIA_BROWN);
            		}
            	}
            }
        });
        btnSepiaGreen = (Button)findViewById(R.id.btnSepiaGreen);
        btnSepiaGreen.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	if (bitmapCurrent != null)
            	{
            		if (!processing)
            		{
        				new PictureEffects().execute(EFFECT_SEPIA_GREEN);
            		}
            	}
            }
        });
        btnSepiaBlue = (Button)findViewById(R.id.btnSepiaBlue);
        btnSepiaBlue.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	if (bitmapCurrent != null)
            	{
            		if (!processing)
            		{
        				new PictureEffects().execute(EFFECT_SEPIA_BLUE);
            		}
            	}
            }
        });
        btnContrast = (Button)findViewById(R.id.btnContrast);
        btnContrast.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	if (bitmapCurrent != null)
            	{
            		if (!processing)
            		{
        				new PictureEffects().execute(EFFECT_CONTRAST);
            		}
            	}
            }
        });
        btnNoise = (Button)findViewById(R.id.btnNoise);
        btnNoise.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	if (bitmapCurrent != null)
            	{
            		if (!processing)
            		{
        				new PictureEffects().execute(EFFECT_NOISE);
            		}
            	}
            }
        });
        btnReflectation = (Button)findViewById(R.id.btnReflectation);
        btnReflectation.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	if (bitmapCurrent != null)
            	{
            		if (!processing)
            		{
        				new PictureEffects().execute(EFFECT_REFLECTATION);
            		}
            	}
            }
        });
        btnSnow = (Button)findViewById(R.id.btnSnow);
        btnSnow.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	if (bitmapCurrent != null)
            	{
            		if (!processing)
            		{
        				new PictureEffects().execute(EFFECT_SNOW);
            		}
            	}
            }
        });
        btnHue = (Button)findViewById(R.id.btnHue);
        btnHue.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	if (bitmapCurrent != null)
            	{
            		if (!processing)
            		{
        				new PictureEffects().execute(EFFECT_HUE);
            		}
            	}
            }
        });
        btnFlipHorizontal = (Button)findViewById(R.id.btnFlipHorizontal);
        btnFlipHorizontal.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	if (bitmapCurrent != null)
            	{
            		if (!processing)
            		{
        				new PictureEffects().execute(EFFECT_FLIP_HORIZONTAL);
            		}
            	}
            }
        });
        // extrapath is kept even when the file does not exist; the activity then stays on the
        // grid, but back still finishes it.
        if (getExtra() != null)
        {
        	extrapath = getExtra();
        	if (new File(extrapath).exists())
        	{
        		openImage(extrapath);
        		prepareEffectThumb(extrapath);
        	}
        }
        //Ads
		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Returns the "path" string extra, or null when the intent has no extras, no such key, or a
     * value of two characters or fewer. For example, "ab" gives null and "abc" is returned.
     * onCreate calls it twice, and each call reads the intent again.
     */
    public String getExtra()
    {
        Bundle extras = getIntent().getExtras();
        String path = null;
        if (extras != null)
        {
            path = extras.getString("path");
            if (path != null && path.length() <= 2)
                path = null;
        }
        return path;
    }
    
    /**
     * Applies one effect to bitmapThumb on a background thread and, back on the main thread, sets
     * the result as the background of the matching effect button. type is stored in doInBackground
     * and read in onPostExecute, and AsyncTask makes the background work visible to onPostExecute.
     */
    public class ThumbEffects extends AsyncTask<Integer, Void, Void>
	{
    	int type;
    	Bitmap thumbEffect = null;

    	@Override
    	protected void onPreExecute()
    	{
    		
		}
	
		@Override
		protected Void doInBackground(Integer... params)
		{
			type = params[0];
			// The effect arguments here match those in PictureEffects, so each button preview
			// shows what the full effect will produce; change both places together.
			if (type == EFFECT_COLOR_FILTER)
				thumbEffect = ImageEffects.doColorFilter(bitmapThumb, 0.5, 0.5, 0.5);
			if (type == EFFECT_INVERT)
				thumbEffect = ImageEffects.doInvert(bitmapThumb);
			if (type == EFFECT_ENGRAVE)
				thumbEffect = ImageEffects.engrave(bitmapThumb);
			if (type == EFFECT_GREY_SCALE)
				thumbEffect = ImageEffects.doGreyScale(bitmapThumb);
			if (type == EFFECT_EMBOSS)
				thumbEffect = ImageEffects.emboss(bitmapThumb);
			if (type == EFFECT_SATURATION_FILTER)
				thumbEffect = ImageEffects.saturationFilter(bitmapThumb, 7);
			if (type == EFFECT_SEPIA_BROWN)
				thumbEffect = ImageEffects.createSepiaToningEffect(bitmapThumb, 100, 0.5, 0.5, 0.0);
			if (type == EFFECT_SEPIA_GREEN)
				thumbEffect = ImageEffects.createSepiaToningEffect(bitmapThumb, 100, 0.0, 0.5, 0.0);
			if (type == EFFECT_SEPIA_BLUE)
				thumbEffect = ImageEffects.createSepiaToningEffect(bitmapThumb, 100, 0.0, 0.0, 0.5);
			if (type == EFFECT_CONTRAST)
				thumbEffect = ImageEffects.createContrast(bitmapThumb, 50.0);
			if (type == EFFECT_NOISE)
				thumbEffect = ImageEffects.noise(bitmapThumb);
			if (type == EFFECT_REFLECTATION)
				thumbEffect = ImageEffects.reflection(bitmapThumb);
			if (type == EFFECT_SNOW)
				thumbEffect = ImageEffects.snow(bitmapThumb);
			if (type == EFFECT_HUE)
				thumbEffect = ImageEffects.hueFilter(bitmapThumb, 5);
			if (type == EFFECT_FLIP_HORIZONTAL)
				thumbEffect = ImageEffects.flip(bitmapThumb, 2);
			return null;
		}
	
		@Override
		protected void onProgressUpdate(Void... params)
		{
			
		}
	
		@Override
		protected void onPostExecute(Void result)
		{
			// The button to paint is chosen by the same code that picked the effect, so each task
			// updates only its own button.
			if (type == EFFECT_COLOR_FILTER)
				btnColorFilter.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_INVERT)
				btnInvert.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_ENGRAVE)
				btnEngrave.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_GREY_SCALE)
				btnGreyScale.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_EMBOSS)
				btnEmboss.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_SATURATION_FILTER)
				btnSaturationFilter.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_SEPIA_BROWN)
				btnSepiaBrown.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_SEPIA_GREEN)
				btnSepiaGreen.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_SEPIA_BLUE)
				btnSepiaBlue.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_CONTRAST)
				btnContrast.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_NOISE)
				btnNoise.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_REFLECTATION)
				btnReflectation.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_SNOW)
				btnSnow.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_HUE)
				btnHue.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
			if (type == EFFECT_FLIP_HORIZONTAL)
				btnFlipHorizontal.setBackgroundDrawable(new BitmapDrawable(getResources(), thumbEffect));
		}
	}
    
    /**
     * Applies the chosen effect to bitmapCurrent off the main thread and shows the result,
     * blocking the action buttons in the meantime.
     */
    public class PictureEffects extends AsyncTask<Integer, Void, Void>
	{
    	int type;
    	@Override
    	protected void onPreExecute()
    	{
	    	// Every action button is disabled while the effect runs, so save, share, delete and
	    	// undo cannot act on a bitmapEffect that is half-built. The effect buttons read the
	    	// processing flag to refuse a second run until onPostExecute clears it.
	    	processing = true;
	    	linearLoading.setVisibility(View.VISIBLE);
	    	btnSave.setEnabled(false);
			btnSave.setBackgroundResource(R.drawable.btn_save_off);
			btnShare.setEnabled(false);
			btnShare.setBackgroundResource(R.drawable.btn_share_off);
			btnDelete.setEnabled(false);
			btnDelete.setBackgroundResource(R.drawable.btn_delete_off);
			btnUndo.setEnabled(false);
			btnUndo.setBackgroundResource(R.drawable.btn_undo_off);
		}
	
		@Override
		protected Void doInBackground(Integer... params)
		{
			// The input is always bitmapCurrent, so effects replace one another rather than
			// stacking. For example, invert followed by grey scale shows a grey-scale version of
			// the original, not of the inverted image.
			type = params[0];
			effect = type;
			if (type == EFFECT_COLOR_FILTER)
				bitmapEffect = ImageEffects.doColorFilter(bitmapCurrent, 0.5, 0.5, 0.5);
			if (type == EFFECT_INVERT)
				bitmapEffect = ImageEffects.doInvert(bitmapCurrent);
			if (type == EFFECT_ENGRAVE)
				bitmapEffect = ImageEffects.engrave(bitmapCurrent);
			if (type == EFFECT_GREY_SCALE)
				bitmapEffect = ImageEffects.doGreyScale(bitmapCurrent);
			if (type == EFFECT_EMBOSS)
				bitmapEffect = ImageEffects.emboss(bitmapCurrent);
			if (type == EFFECT_SATURATION_FILTER)
				bitmapEffect = ImageEffects.saturationFilter(bitmapCurrent, 7);
			if (type == EFFECT_SEPIA_BROWN)
				bitmapEffect = ImageEffects.createSepiaToningEffect(bitmapCurrent, 100, 0.5, 0.5, 0.0);
			if (type == EFFECT_SEPIA_GREEN)
				bitmapEffect = ImageEffects.createSepiaToningEffect(bitmapCurrent, 100, 0.0, 0.5, 0.0);
			if (type == EFFECT_SEPIA_BLUE)
				bitmapEffect = ImageEffects.createSepiaToningEffect(bitmapCurrent, 100, 0.0, 0.0, 0.5);
			if (type == EFFECT_CONTRAST)
				bitmapEffect = ImageEffects.createContrast(bitmapCurrent, 50.0);
			if (type == EFFECT_NOISE)
				bitmapEffect = ImageEffects.noise(bitmapCurrent);
			if (type == EFFECT_REFLECTATION)
				bitmapEffect = ImageEffects.reflection(bitmapCurrent);
			if (type == EFFECT_BRIGHTNESS)
				bitmapEffect = ImageEffects.doBrightness(bitmapCurrent, value);
			if (type == EFFECT_SNOW)
				bitmapEffect = ImageEffects.snow(bitmapCurrent);
			if (type == EFFECT_HUE)
				bitmapEffect = ImageEffects.hueFilter(bitmapCurrent, 5);
			if (type == EFFECT_FLIP_HORIZONTAL)
				bitmapEffect = ImageEffects.flip(bitmapCurrent, 2);
			return null;
		}
	
		@Override
		protected void onProgressUpdate(Void... params)
		{
			
		}
	
		/**
		 * Runs on the main thread once the effect is done. It shows bitmapEffect, marks the screen
		 * as neither original nor saved, and re-enables save, share and undo. Delete stays
		 * disabled, because pathcurrent no longer matches the shown image until a save gives it a
		 * new file.
		 */
		@Override
		protected void onPostExecute(Void result)
		{
			original =  false;
			saved = false;
			processing = false;
			imageView.setImageBitmap(bitmapEffect);
			linearLoading.setVisibility(View.GONE);
			btnSave.setEnabled(true);
    		btnSave.setBackgroundResource(R.drawable.bg_save);
    		btnShare.setEnabled(true);
    		btnShare.setBackgroundResource(R.drawable.bg_share);
    		btnUndo.setEnabled(true);
    		btnUndo.setBackgroundResource(R.drawable.bg_undo);
		}
	}
    
    /**
     * Decodes a roughly 60 pixel thumbnail and starts fifteen preview tasks, one per effect
     * button, all reading the same bitmapThumb. Where execute runs tasks one after another, the
     * previews fill in in this order.
     */
    public void prepareEffectThumb(String path)
	{
		bitmapThumb  = getBitmap(path, 60);
		new ThumbEffects().execute(EFFECT_INVERT);
		new ThumbEffects().execute(EFFECT_GREY_SCALE);
		new ThumbEffects().execute(EFFECT_COLOR_FILTER);
		new ThumbEffects().execute(EFFECT_SATURATION_FILTER);
		new ThumbEffects().execute(EFFECT_SEPIA_BROWN);
		new ThumbEffects().execute(EFFECT_SEPIA_GREEN);
		new ThumbEffects().execute(EFFECT_SEPIA_BLUE);
		new ThumbEffects().execute(EFFECT_SNOW);
		new ThumbEffects().execute(EFFECT_REFLECTATION);
		new ThumbEffects().execute(EFFECT_HUE);
		new ThumbEffects().execute(EFFECT_ENGRAVE);
		new ThumbEffects().execute(EFFECT_FLIP_HORIZONTAL);
		new ThumbEffects().execute(EFFECT_CONTRAST);
		new ThumbEffects().execute(EFFECT_NOISE);
		new ThumbEffects().execute(EFFECT_EMBOSS);
	}
    
    /**
     * Reloads the image list from MediaData. With full set, it builds and attaches a new adapter;
     * otherwise it hands the list to the existing adapter and tells it to refresh. The calls in
     * this activity all pass true.
     */
    public void updateGridView(boolean full)
    {
    	//Updating data
    	data = mediaData.getImages();
    	//Updating Gridview
    	if (full)
    	{
    		gridViewAdapter = new GridViewAdapter(this, data);
    		gridView.setAdapter(gridViewAdapter);
    	}
    	else
    	{
    		gridViewAdapter.setData(data);
    		gridViewAdapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Sends the file as a file Uri stream, with its MIME type from Utils.getMimeType, through a
     * chooser so the user picks the receiving app.
     */
    public void share(String path)
    {
    	Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		File filesend = new File(path);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filesend));
		shareIntent.setType(Utils.getMimeType(filesend));
		startActivity(Intent.createChooser(shareIntent, Words.get("share")));
    }

    /**
     * Both paths start at the opened file, so undo can later restore pathcurrent. The grid is
     * swapped for the editor, and the flags are set to original and saved, which enables delete
     * and disables save.
     */
    public void openImage(String path)
    {
    	pathcurrent = path;
    	pathoriginal = path;
    	linearGrid.setVisibility(View.GONE);
    	bitmapCurrent = getBitmap(path, 400);
    	imageView.setImageBitmap(bitmapCurrent);
    	relativeImage.setVisibility(View.VISIBLE);
    	linearEffects.setVisibility(View.VISIBLE);
    	
    	original  = true;
        saved = true;
    	btnDelete.setEnabled(true);
		btnDelete.setBackgroundResource(R.drawable.btn_delete_on);
    	btnSave.setEnabled(false);
		btnSave.setBackgroundResource(R.drawable.btn_save_off);
    }
    
    /**
     * Writes the bitmap as a JPEG at quality 80. On success it points pathcurrent at the new file,
     * enables delete, marks the screen saved, asks the scanner to index the file, shows the
     * location and reloads the grid; the scanner callback reloads the grid again when it finishes.
     * Any exception, such as a null bitmap or an unwritable path, clears processing and returns
     * false.
     */
    public boolean saveImage(Bitmap bitmapOut, String path)
    {
    	boolean res = true;
		processing = true;
    	try
		{
    		OutputStream stream = new FileOutputStream(path);
			bitmapOut.compress(Bitmap.CompressFormat.JPEG, 80, stream);
			stream.close();
			pathcurrent = path;
			btnDelete.setEnabled(true);
    		btnDelete.setBackgroundResource(R.drawable.bg_delete);
            saved = true;
			
			msc.scanFile(path, Utils.getMimeType(new File(path)));
			Toast.makeText(getApplicationContext(), Words.get("imagesavedin") + ": " + path, Toast.LENGTH_SHORT).show();
			processing = false;
			updateGridView(true);
		}
		catch (Exception e)
		{
			processing = false;
			res = false;
		}
    	return res;
    }
    
    /**
     * Decodes in two passes. The first reads only the dimensions; width or height of -1 means the
     * file could not be decoded, and null is returned. The second decodes at a reduced sample size
     * taken from the longer side.
     */
    public Bitmap getBitmap(String path, int THUMBNAIL_SIZE)
    {
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, onlyBoundsOptions);
        Bitmap bitmap = null;
		if ((onlyBoundsOptions.outWidth != -1) && (onlyBoundsOptions.outHeight != -1))
		{
		    // Downsample by the ratio of the longer side to the requested size.
		    int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;
		    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		    // Integer division, rounded down by the decoder to a power of two. For example,
		    // 3000x2000 with a size of 400 gives 7, which the decoder uses as 4, producing
		    // 750x500. A picture smaller than the size gives 0, which decodes at full size.
		    bitmapOptions.inSampleSize = originalSize / THUMBNAIL_SIZE;
		    bitmap = BitmapFactory.decodeFile(path, bitmapOptions);
		}
        return bitmap;
    }

    /**
     * Returns true without adding items, so the menu is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	msc.disconnect();
    }
    
    @Override
    public void onBackPressed()
    {
    	onBack();
    }
    
    /**
     * In grid mode the activity finishes. In image mode it finishes when opened for an external
     * path, and otherwise returns to the grid.
     */
    public void onBack()
    {
    	if (status == GRID)
    		finish();
    	if (status == IMAGE)
    	{
    		if (extrapath != null)
    			finish();
    		else
    			showGrid();
    	}
    }
    
    /**
     * Hides the editor and effects bar, shows the grid and resets the mode and effect; the bitmaps
     * and path fields keep their values until the next openImage.
     */
    public void showGrid()
	{
    	relativeImage.setVisibility(View.GONE);
    	linearEffects.setVisibility(View.GONE);
		linearGrid.setVisibility(View.VISIBLE);
		status = GRID;
		effect = EFFECT_NONE;
	}
    
    /**
     * Removes a file, or a directory after first removing its contents recursively, since a
     * directory must be empty before File.delete can remove it. The result reflects only the
     * top-level delete.
     */
    boolean delete(File file)
    {
        if (file.isDirectory())
        {
        	for (File child : file.listFiles())
                delete(child);
        }
        return file.delete();
    }
    
    /**
     * Called when the activity handles a configuration change itself instead of being recreated;
     * it keeps the title bar hidden in landscape and shown in portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        	linearTitle.setVisibility(View.GONE);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        	linearTitle.setVisibility(View.VISIBLE);
    }
}
