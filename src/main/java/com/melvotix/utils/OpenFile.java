package com.melvotix.utils;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.Locale;

/**
 * Builds the intent that opens a media file in a viewer.
 */
public class OpenFile {
	public static Intent openFile(String path) {
		// Locale.US keeps the lower-casing independent of the device language.
		String name = path.toLowerCase(Locale.US);
		String type = "*/*";
		if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
			type = "image/*";
		} else if (name.endsWith(".mp4") || name.endsWith(".3gp")) {
			type = "video/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)), type);
		return intent;
	}
}
