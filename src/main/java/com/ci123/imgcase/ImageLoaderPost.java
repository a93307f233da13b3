package com.ci123.imgcase;

import android.content.Context;

/**
 * The loader for the pictures inside posts and replies; it works as ImageLoader does.
 */
public class ImageLoaderPost extends ImageLoader {

	public ImageLoaderPost(Context context) {
		super(context);
	}
}
