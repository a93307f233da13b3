package com.ci123.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ci123.kitchen.R;

/**
 * The loading box: a spinning picture in a dialog without frame. Callers show and dismiss it.
 */
public class LoadingDialog {

	public static Dialog createLoadingDialog(Context context) {
		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		ImageView img = (ImageView) v.findViewById(R.id.img);
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.loading_anim);
		img.startAnimation(anim);

		Dialog loadingDialog = new Dialog(context, R.style.LoadingDialog);
		loadingDialog.setContentView(v);
		return loadingDialog;
	}
}
