package com.melmefen.imagereader.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Views {
	private static String TAG = Views.class.getName();
	private static boolean debug = true;

	/**
	 * Returns null when the id is missing or names another view type. The error is logged only
	 * while debug is set.
	 */
	public static final TextView findTextView(View convertView, int idTextView) {
		TextView view = null;
		View v = convertView.findViewById(idTextView);

		if (v != null && v instanceof TextView) {
			view = (TextView) v;
		} else {
			if (debug) {
				Log.e(TAG, "findTextView: view not found or not a TextView");
			}
		}
		return view;
	}

	/**
	 * Same contract as findTextView: null on a missing id or a wrong type.
	 */
	public static final ImageView findImageView(View convertView, int idImageView) {
		ImageView view = null;
		View v = convertView.findViewById(idImageView);

		if (v != null && v instanceof ImageView) {
			view = (ImageView) v;
		} else {
			if (debug) {
				Log.e(TAG, "findImageView: view not found or not a ImageView");
			}
		}
		return view;
	}

	/**
	 * Same contract as findTextView: null on a missing id or a wrong type.
	 */
	public static final Button findButton(View convertView, int idButtonView) {
		Button button = null;
		View v = convertView.findViewById(idButtonView);

		if (v != null && v instanceof Button) {
			button = (Button) v;
		} else {
			if (debug) {
				Log.e(TAG, "findButton: view not found or not a Button");
			}
		}
		return button;
	}

	/**
	 * This method will check if the TextView is not null before setting the
	 * text into it.
	 * 
	 * @param text
	 * @param convertView
	 * @param idTextView
	 */
	public static void setText(CharSequence text, View convertView, int idTextView) {
		TextView tv = findTextView(convertView, idTextView);
		if (tv != null) {
			tv.setText(text);
		}
	}

	/**
	 * Use an AssetFileDescriptor to handle contact photo as a stream.
	 * 
	 * @param photoUri
	 * @return the stream, or null if it could not be opened
	 */
	public static InputStream openContactPhotoFromUri(Context context, Uri photoUri) {
		// Returns null when opening fails with an IOException. Closing the returned stream also
		// closes the underlying descriptor.
		FileInputStream stream = null;

		try {
			AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(photoUri, "r");
			stream = fd.createInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stream;
	}
}
