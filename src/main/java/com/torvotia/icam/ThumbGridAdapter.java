/*
 * Backs the camera grid with an array of bitmaps, one per cell, so the array length is the cell
 * count. setCount resizes the array and setThumb fills one cell, and each of them notifies the
 * grid. getView shows the default drawable for any cell that has no bitmap yet.
 */
package com.torvotia.icam;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.Arrays;

/** One cell per camera of ThumbActivity's grid, showing its latest thumbnail. */
final class ThumbGridAdapter extends BaseAdapter {

	final Context context;

	private Bitmap[] thumbs = new Bitmap[0];

	ThumbGridAdapter(Context context) {
		this.context = context;
	}

	/** Keeps the thumbnails of the cameras that stay. */
	public final void setCount(int count) {
		if(count != thumbs.length) {
			// copyOf keeps the first entries and either pads with nulls or cuts the tail, so going
			// from 3 cells to 2 drops cell 2's bitmap.
			thumbs = Arrays.copyOf(thumbs, count);
			notifyDataSetChanged();
		}
	}

	public final void setThumb(int id, Bitmap thumb) {
		// An id at or past the current count is ignored, for example a thumbnail that arrives
		// before setCount has grown the grid.
		if(id < thumbs.length) {
			thumbs[id] = thumb;
			notifyDataSetChanged();
		}
	}

	public final int getCount() { return thumbs.length; }

	public final Object getItem(int position) { return thumbs[position]; }

	public final long getItemId(int position) { return position; }

	public final View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = (ImageView)convertView;
		// Recycled views are reused as they are, and only new views get their layout settings.
		if(view == null) {
			view = new ImageView(context);
			view.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			view.setAdjustViewBounds(true);
		}
		if(thumbs[position] == null) {
			view.setImageResource(R.drawable.default_thumb);
		} else {
			view.setImageBitmap(thumbs[position]);
		}
		return view;
	}
}
