/*
 * Feeds a grid with one cell per map in a linked list, each map holding a "path" and, once
 * decoded, a "bitmap". getView reuses a recycled cell when it gets one, asks the editor to decode
 * a thumbnail only when the entry has no "bitmap" yet, and stores the result back into that same
 * map. Anyone else holding the list then sees the cached thumbnail, and setData swaps the whole
 * list without clearing any cache.
 */
package com.jalvolin.cameramagiceffects;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * The cells of the gallery grid, one a MediaData entry. The thumbnail is decoded once and kept in
 * the entry's "bitmap".
 */
public class GridViewAdapter extends BaseAdapter {
	/**
	 * The size passed to editor.getBitmap for every thumbnail.
	 */
	private static final int THUMBNAIL_SIZE = 100;
	private ImageEditor editor;
	private LinkedList<HashMap<String, Object>> data;

	public GridViewAdapter(ImageEditor editor, LinkedList<HashMap<String, Object>> data) {
		this.editor = editor;
		this.data = data;
	}

	public void setData(LinkedList<HashMap<String, Object>> data) {
		this.data = data;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
		if (cell == null)
			cell = LayoutInflater.from(editor).inflate(R.layout.itemgridview, parent, false);
		HashMap<String, Object> item = data.get(position);
		Bitmap thumb = (Bitmap) item.get("bitmap");
		// A failed decode stores null, so the next getView for this entry tries to decode again,
		// and the cell falls back to the stock photo icon meanwhile.
		if (thumb == null) {
			thumb = editor.getBitmap(item.get("path").toString(), THUMBNAIL_SIZE);
			item.put("bitmap", thumb);
		}
		ImageView imgThumb = (ImageView) cell.findViewById(R.id.imgThumb);
		if (thumb != null) imgThumb.setImageBitmap(thumb);
		else imgThumb.setImageResource(R.drawable.thumb_photo);
		return cell;
	}
}
