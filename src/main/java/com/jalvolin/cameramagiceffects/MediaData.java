/*
 * Reads the device's external image store through the context's content resolver and turns each
 * row whose file still exists on disk into a map with string keys, and formats byte counts as B,
 * KB, MB or GB text. getImages reads the context field, so the object must be built with the
 * Context-taking constructor before it is called. Each path goes to Utils.getExtension for the
 * "extension" entry.
 */
package com.jalvolin.cameramagiceffects;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

public class MediaData {

	private int total;
	private Context context;
	
	MediaData(){
		
	}
	
	MediaData(Context context){
		this.context = context;
	}
	
	public LinkedList<HashMap<String, Object>> getImages(){
		LinkedList<HashMap<String, Object>> listImages = new LinkedList<HashMap<String, Object>>();
		Uri uri = android.provider.MediaStore.Images.Media.getContentUri("external"); 
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
								MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
		ContentResolver resolver = context.getContentResolver();
		// No selection or sort order is given, so every image row comes back in the provider's
		// default order.
		Cursor cursor = resolver.query(uri, projection, null, null, null);
		if (cursor.moveToFirst()) {
			int columnID = 0;
			int columnPATH = 0;
			int columnNAME = 0;
			int columnBUCKET = 0;
			boolean exists = false;
			do {
				columnID = cursor.getColumnIndex(projection[0]); //MediaStore.Images.Media._ID
				columnPATH = cursor.getColumnIndex(projection[1]); //MediaStore.Images.Media.DATA
				columnNAME = cursor.getColumnIndex(projection[2]); // MediaStore.Images.Media.DISPLAY_NAME
				columnBUCKET = cursor.getColumnIndex(projection[3]); // MediaStore.Images.Media.BUCKET_DISPLAY_NAME				
				String PATH = cursor.getString(columnPATH);			
		        // Rows whose DATA path no longer names an existing file are skipped, so the list
		        // can be shorter than the cursor.
		        File check = new File(PATH);
		        exists = check.exists();
		        if (exists) {
					HashMap<String, Object> image = new HashMap<String, Object>();
					image.put("id", cursor.getInt(columnID));
					image.put("path", PATH);
					// The "bitmap", "type", "size" and "modified" entries are fixed values here,
					// not read from the cursor.
					image.put("bitmap", null);
					image.put("name", cursor.getString(columnNAME));
					image.put("bucket", cursor.getString(columnBUCKET));
					image.put("type", "file");
					image.put("size", 1000);
					image.put("modified", "");
					image.put("extension", Utils.getExtension(PATH));				
					listImages.add(image);	            
		        }
			} while (cursor.moveToNext());
		}
		cursor.close();
		return listImages;
	}

	/**
	 * Picks the largest unit the size reaches, divides by it and rounds to two decimals with
	 * round(x * 100) / 100; for example 1536 gives 1.5 KB, 1048576 gives "1.0 MB", and 500 or any
	 * negative size gives "500 B" style text.
	 */
	public static String convertBytes(long size){
	    double kb = 1024; 
	    double mb = kb * kb;
	    double gb = mb * kb;
	    String strFinalSize = "";
	    double finalSize = size;
	    if (finalSize >= gb) {
	        finalSize = finalSize / gb;
	        finalSize = Math.round(finalSize * 100) / 100d;
	        strFinalSize = finalSize + " GB";
	    }else if (finalSize >= mb) {
	        finalSize = finalSize / mb;
	        finalSize = Math.round(finalSize * 100) / 100d;
	        strFinalSize = finalSize + " MB";
	    } else if (finalSize >= kb) {
	        finalSize = finalSize / kb;
	        finalSize = Math.round(finalSize * 100) / 100d;
	        strFinalSize = finalSize + " KB";
	    } else {
	        strFinalSize = size + " B";
	    }
	    return strFinalSize;
	}
		
}
