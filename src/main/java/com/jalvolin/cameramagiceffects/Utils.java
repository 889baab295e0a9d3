/*
 * Static helpers for regex search, byte formatting, folders on external storage, picking an unused
 * filename, and MIME type and extension lookup. getFreeFilename builds on getFolder, which creates
 * the folder when absent, and on getExtension for the suffix it keeps.
 */
package com.jalvolin.cameramagiceffects;

import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
	
	/**
	 * searchText is compiled as a regular expression, so characters such as "." or "(" carry regex
	 * meaning, and a malformed pattern throws PatternSyntaxException.
	 */
	public static boolean find(String text, String searchText) {
		Pattern p = Pattern.compile(searchText);
		Matcher m = p.matcher(text);
		return m.find();
	};

	/**
	 * Same conversion as MediaData.convertBytes; for example 3221225472 bytes gives "3.0 GB".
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
	
	public static File getFolder(String subFolder){
		File folder = new File(Environment.getExternalStorageDirectory(), subFolder);
		if (!folder.exists()) {
			// The folder is returned whether or not mkdirs succeeds, so a caller may get a
			// directory that does not exist.
			if (folder.mkdirs()) {
				
			} else {
				
			}
		}		
		return folder;	
	}
	
	/**
	 * Returns a name not yet used in subFolder. If "pic.jpg" exists, it tries "pic_1.jpg", then
	 * "pic_2.jpg", and so on until one is free; for "pic" it tries "pic_1".
	 */
	public static String getFreeFilename(String namefile, String subFolder){
		String filename = "";
		int k = 1;
		// Only the part after the last "/" is kept, so a full path reduces to its bare name.
		filename = namefile.substring(namefile.lastIndexOf("/") + 1);
		String filename_temp = filename;
		File temp = new File(getFolder(subFolder), filename_temp);
		if(temp.exists()){
			String namenoextension = "";
			int dot = filename.lastIndexOf(".");
			// getExtension lowercases the suffix, so when "Pic.JPG" is taken the result is
			// "Pic_1.jpg"; a trailing dot, as in "pic.", keeps just "." and gives "pic_1.".
			String extension = dot < 0 ? "" : "." + getExtension(filename);
			// The base name is cut at the last dot, so "a.b.png" gives the base "a.b"; a name with
			// no dot is all base and gets no extension.
			namenoextension = dot < 0 ? filename : filename.substring(0, dot);
			filename_temp = namenoextension+"_"+k+extension;
	        temp = new File(getFolder(subFolder), filename_temp);				
			while(temp.exists()){
				k++;
				filename_temp = namenoextension+"_"+k+extension;
		        temp = new File(getFolder(subFolder), filename_temp);
			}
		}
		filename = filename_temp;		
		return filename;
	}
	
	public static String getMimeType(File file) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
	    if (mimetype == null)
	    	mimetype = "*/*";
	    return mimetype;
	}

	public static String getExtension(String filename) {
		String extension = "";
		// The suffix after the last dot is lowercased: "archive.TAR.GZ" gives "gz", while "pic."
		// or "pic" gives an empty string.
		int posPoint = filename.lastIndexOf(".");
		if (posPoint >= 0)
			if (posPoint + 1 < filename.length())
				extension = filename.substring(posPoint + 1);
		return extension.toLowerCase();
	}

	public static String getFilename(String path) {
		// With no "/" in the path, lastIndexOf returns -1 and the whole string is returned.
		return path.substring(path.lastIndexOf("/") + 1);
	}
	
	
}
