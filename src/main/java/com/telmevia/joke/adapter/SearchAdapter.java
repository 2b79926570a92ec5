/*
 * Binds list rows as SimpleAdapter does, except that image values are picture addresses fetched
 * through one AsyncImageLoader per adapter. setViewImage tags each ImageView with its address, and
 * the load callback compares the tag, so a download that finishes after the row was reused for
 * another address is dropped.
 */
package com.telmevia.joke.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.telmevia.joke.utils.AsyncImageLoader;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose image values are picture addresses, loaded through AsyncImageLoader.
 */
public class SearchAdapter extends SimpleAdapter {

	private AsyncImageLoader imageLoader;

	public SearchAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		imageLoader = new AsyncImageLoader(context);
	}

	/**
	 * The row may be recycled, so a late picture is set only while the view still wants it.
	 */
	@Override
	public void setViewImage(final ImageView v, String value) {
		v.setTag(value);
		// Clearing first keeps a recycled row from showing the previous row's picture while the
		// new one loads; a null, empty or blank address leaves the view empty.
		v.setImageDrawable(null);
		if (value == null || "".equals(value.trim())) {
			return;
		}
		Drawable drawable = imageLoader.loadDrawable(value, new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				if (imageUrl.equals(v.getTag())) {
					v.setImageDrawable(imageDrawable);
				}
			}
		});
		// A cached picture comes back at once and is set here; otherwise loadDrawable returned
		// null and the callback sets it later.
		if (drawable != null) {
			v.setImageDrawable(drawable);
		}
	}
}
