// Stand-in for Android's media provider (authority "media"), which does not run under Robolectric.
// It answers the images query from the image files on external storage at the time of the query,
// and the media scanner's scan_file call with the content Uri of the scanned image.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Unlike Android's media provider, the selection, its arguments and the sort order are
		// ignored.
		MatrixCursor cursor = new MatrixCursor(projection);
		List<File> images = images();
		for (int i = 0; i < images.size(); i++) {
			File image = images.get(i);
			Object[] row = new Object[projection.length];
			for (int c = 0; c < projection.length; c++) {
				// Ids are the path-sorted position plus one, not stored row ids, so they shift
				// when images change.
				if (projection[c].equals(MediaStore.Images.Media._ID)) row[c] = i + 1;
				if (projection[c].equals(MediaStore.Images.Media.DATA)) row[c] = image.getPath();
				if (projection[c].equals(MediaStore.Images.Media.DISPLAY_NAME)) row[c] = image.getName();
				if (projection[c].equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)) row[c] = image.getParentFile().getName();
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle result = new Bundle();
		int index = method.equals("scan_file") ? images().indexOf(new File(arg)) : -1;
		if (index >= 0)
			result.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, index + 1));
		return result;
	}

	/** The image files under external storage, sorted by path. */
	private static List<File> images() {
		List<File> images = new ArrayList<File>();
		collect(Environment.getExternalStorageDirectory(), images);
		Collections.sort(images);
		return images;
	}

	private static void collect(File folder, List<File> images) {
		File[] files = folder.listFiles();
		if (files == null) return;
		for (File file : files) {
			String name = file.getName().toLowerCase();
			if (file.isDirectory()) collect(file, images);
			else if (name.matches(".*\\.(jpg|jpeg|png|gif|bmp|webp)")) images.add(file);
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
