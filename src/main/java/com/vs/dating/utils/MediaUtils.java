package com.vs.dating.utils;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

public class MediaUtils {

	/**
	 * Request code of a picture picked from the library, handled by the picture screens.
	 */
	public static final int PICK_PICTURE = 1000;

	public static void launchPictureLibrary(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, PICK_PICTURE);
	}
}
