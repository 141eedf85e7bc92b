/*
 * Shows the user's main picture and lets them replace it. loadMainContent wires the views and
 * starts LoadMainPixTask, which fetches a string for the current picture in the background and
 * displays it. Tapping select opens the picture library. onActivityResult then passes the chosen
 * URI through verifyImage to addMedia, which resolves it to a file path, stores it in
 * mMediaCapturePath and shows a scaled preview. Tapping change uploads that path with
 * ChangeMainPixTask, and a successful upload reloads the picture. Both tasks share progressDialog,
 * which is shown before each task starts and dismissed in its onPostExecute.
 */
package com.vs.dating.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.vs.dating.R;
import com.vs.dating.model.MyProfile;
import com.vs.dating.utils.HttpUtils;
import com.vs.dating.utils.MediaUtils;
import com.vs.dating.webservice.VietLoveWS;

import java.io.File;

public class MainPixActivity extends BaseActivity implements View.OnClickListener {

	private MyProfile profile;

	private ImageView mainPixView;

	private ImageView selectMainPix;
	/**
	 * Upload button. loadMainContent hides it, and it becomes visible once the current picture has
	 * loaded or a picked image has decoded.
	 */
	private ImageView changeMainPix;

	/**
	 * Request code of the last launched picker. It is -1 until launchPictureLibrary sets it to
	 * MediaUtils.PICK_PICTURE.
	 */
	private int mCurrentActivityRequest = -1;

	/**
	 * Path of the last picked image, set by addMedia. changeMainPix uploads it, and does nothing
	 * while no picture has been picked.
	 */
	private String mMediaCapturePath;

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set layout
		setContentView(R.layout.activity_main_pix);

	}

	/**
	 * The views and the progress dialog are set up before loadMainPix, because the task's
	 * onPostExecute calls showProgress(false), which dismisses progressDialog directly.
	 */
	@Override
	public void loadMainContent() {
		// set image view
		mainPixView = (ImageView) findViewById(R.id.main_pix);

		// set button
		selectMainPix = (ImageView) findViewById(R.id.select_main_pix);
		selectMainPix.setOnClickListener(this);

		changeMainPix = (ImageView) findViewById(R.id.change_main_pix);
		changeMainPix.setOnClickListener(this);
		// Hidden at first, so there is nothing to upload until a picture has loaded or been
		// picked.
		changeMainPix.setVisibility(View.INVISIBLE);

		// init progress dialog
		progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK);
		progressDialog.setMessage(getResources().getString(R.string.loading));

		// load main pix
		loadMainPix();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_main_pix:
			launchPictureLibrary();
			break;
		case R.id.change_main_pix:
			changeMainPix();
			break;
		default:
			break;
		}
	}

	/**
	 * Showing is skipped when the dialog is missing or already up, so repeated calls do not stack.
	 * Hiding calls dismiss without any check.
	 */
	public void showProgress(boolean showed) {
		if (showed) {
			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.show();
			}
		} else {
			progressDialog.dismiss();
		}
	}

	private void loadMainPix() {
		showProgress(true);
		new LoadMainPixTask().execute();
	}
	
	private void launchPictureLibrary() {
		mCurrentActivityRequest = MediaUtils.PICK_PICTURE;
		MediaUtils.launchPictureLibrary(this);
	}

	private void changeMainPix() {
		// The task is started before the dialog is shown. Its onPostExecute runs on the UI thread
		// only after this method returns, so the dismissal always comes after the show.
		if (mMediaCapturePath != null) {
			new ChangeMainPixTask().execute(mMediaCapturePath);
			showProgress(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The library branch does not look at resultCode. Null data skips every branch and leaves
		// the preview and path unchanged.
		if (data != null) {
			switch (requestCode) {
			// picture picked from the library
			case MediaUtils.PICK_PICTURE:
				final Uri imageUri = data.getData();
				verifyImage(imageUri);
				break;

			// picture captured by the camera
			case 1100:
				if (resultCode == RESULT_OK) {
					try {
						// The path already held in mMediaCapturePath is wrapped as a file URI and
						// handed to addMedia, just like a picked image.
						final File file = new File(mMediaCapturePath);
						final Uri photoUri = Uri.fromFile(file);
						if (!addMedia(photoUri)) {
							Toast.makeText(
									MainPixActivity.this,
									MainPixActivity.this.getResources().getText(R.string.gallery_error),
									Toast.LENGTH_SHORT).show();
						}
						// Broadcasts a media-mounted intent for the external storage root so that
						// the media scanner can index the new file.
						final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
								+ Environment.getExternalStorageDirectory()));
						this.sendBroadcast(mediaScanIntent);

					} catch (Exception e) {
						VietLoveWS.exceptionLog(e);
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The upload button is revealed only after addMedia accepts the image; otherwise a toast
	 * reports the gallery error.
	 */
	private void verifyImage(Uri imageUri) {
		if (!addMedia(imageUri)) {
			Toast.makeText(MainPixActivity.this,
					MainPixActivity.this.getResources().getText(R.string.gallery_error), Toast.LENGTH_SHORT).show();
		} else {
			changeMainPix.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns false for a null URI or a file that decodes to no picture. Otherwise it records the
	 * file path, decodes and scales the image, and shows it as a preview.
	 */
	private boolean addMedia(Uri mediaUri) {
		boolean uriValited = true;
		if (mediaUri == null) {
			uriValited = false;
		} else {

			// The path is stored before decoding, so on success changeMainPix uploads exactly the
			// file being previewed.
			mMediaCapturePath = getRealPathFromURI(this, mediaUri);

			BitmapDrawable tempDrawable = new BitmapDrawable(getResources(), mMediaCapturePath);
			Bitmap bitmap = tempDrawable.getBitmap();
			if (bitmap == null) {
				// Not a picture that can be decoded: nothing is kept for the upload.
				mMediaCapturePath = null;
				return false;
			}

			// scale to a width of 512 keeping the aspect ratio
			int bitmapWidth = 512;
			// Uses 512.0 so the division is done in floating point. For example, a 2048x1536 image
			// gives 1536 * 0.25 = 384, so the preview is 512x384. Integer division would truncate
			// any ratio below 1 to zero.
			int bitmapHeight = (int) (bitmap.getHeight() * (512.0 / bitmap.getWidth()));
			bitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, true);
			mainPixView.setImageBitmap(bitmap);
		}
		return uriValited;

	}

	/**
	 * Resolves a content URI to a file path through the MediaStore DATA column, or null when it
	 * has none. The cursor is closed in finally.
	 */
	private String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			// A null cursor, a missing column or an empty cursor makes one of the following calls
			// throw, and the catch turns that into a null return.
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismissing a dialog that is still showing keeps it from outliving the activity's window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * "Error" is the failure value, and it is also what is returned when HttpUtils throws. On
	 * success the same string goes to clearCacheImage and then to displayImage. The dialog is
	 * dismissed either way.
	 */
	private class LoadMainPixTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... v) {
			String result = "Error";
			try {
				result = HttpUtils.loadMainPix();
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!"Error".equals(result)) {
				clearCacheImage(result);
				displayImage(result, mainPixView);
				changeMainPix.setVisibility(View.VISIBLE);
			}

			showProgress(false);
		}
	}

	/**
	 * Uploads the path given as link[0]. Any result other than the "Error" value counts as a
	 * successful upload, shows the success toast and triggers a reload of the main picture.
	 */
	private class ChangeMainPixTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... link) {
			String result = "Error";
			try {
				result = HttpUtils.changeMainPix(link[0]);
			} catch (Exception e) {
				VietLoveWS.exceptionLog(e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			String msg; 

			if (!"Error".equals(result)) {
				msg = getResources().getString(R.string.upload_success);
				loadMainPix();
			} else {
				msg = getResources().getString(R.string.upload_fail);
			}

			Toast.makeText(MainPixActivity.this, msg, Toast.LENGTH_SHORT).show();
			
			showProgress(false);
		}
	}
}
