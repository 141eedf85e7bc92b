package com.vs.dating.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.vs.dating.R;
import com.vs.dating.utils.HttpUtils;
import com.vs.dating.utils.MediaUtils;
import com.vs.dating.utils.Utils;
import com.vs.dating.webservice.VietLoveWS;

import java.util.ArrayList;

public class MultiPixActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bundle key under which the visible pager page is saved.
     */
    private static final String STATE_POSITION = "STATE_POSITION";

    private ViewPager pager;
    private ImageView selectMultiPixIcon;
    private ImageView deleteMultiPixIcon;
    private ImageView changeMultiPixIcon;

    private int mCurrentActivityRequest = -1;
    private boolean isUploadOK = false;
    private ProgressDialog progressDialog;

    String[] imageUrls;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_pix);
    }

    @Override
    public void loadMainContent() {
        selectMultiPixIcon = (ImageView) findViewById(R.id.select_multi_pix);
        selectMultiPixIcon.setOnClickListener(this);

        deleteMultiPixIcon = (ImageView) findViewById(R.id.delete_multi_pix);
        deleteMultiPixIcon.setOnClickListener(this);
        // Delete and change start hidden. Delete appears once imageUrls has entries, and change
        // appears once a picture has been picked.
        deleteMultiPixIcon.setVisibility(View.INVISIBLE);

        changeMultiPixIcon = (ImageView) findViewById(R.id.change_multi_pix);
        changeMultiPixIcon.setOnClickListener(this);
        changeMultiPixIcon.setVisibility(View.INVISIBLE);

        progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK);
        progressDialog.setMessage(getResources().getString(R.string.loading));

        pager = (ViewPager) findViewById(R.id.pager);

        // loadMultiPix uses both the pager and progressDialog, so it has to run after both are
        // set.
        loadMultiPix();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, pager.getCurrentItem());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_multi_pix:
                launchPictureLibrary();
                break;
            case R.id.change_multi_pix:
                uploadMultiPix();
                break;
            case R.id.delete_multi_pix:
                deleteMultiPix();
                break;
        }
    }

    /**
     * Shows the dialog only if it is not already on screen, so repeated calls do not stack. Hiding
     * dismisses it whether or not it is showing.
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

    private void loadMultiPix() {
        showProgress(true);
        new LoadMultiPixTask().execute();
    }

    private class LoadMultiPixTask extends AsyncTask<Void, Void, String[]> {

        /**
         * Any failure is logged and becomes an empty array, which onPostExecute ignores, so a
         * failed load leaves the pager as it was.
         */
        @Override
        protected String[] doInBackground(Void... params) {
            try {
                return HttpUtils.loadMultiPix();
            } catch (Exception ex) {
                VietLoveWS.exceptionLog(ex);
                return new String[0];
            }
        }

        @Override
        protected void onPostExecute(String[] result) {
            // A null or empty result does not clear pictures that are already shown.
            if (result != null && result.length > 0) {
                loadPager(result);
            }

            showProgress(false);
        }
    }

    private void launchPictureLibrary() {
        mCurrentActivityRequest = MediaUtils.PICK_PICTURE;
        MediaUtils.launchPictureLibrary(this);
    }

    private void deleteMultiPix() {
        if (imageUrls != null) {
            if (imageUrls[pager.getCurrentItem()].contains("file://")) {
                deletePixOnGUI();
            } else {
                deletePixFromServer();
            }
        }
    }

    private void deletePixOnGUI() {
        // Building a new adapter is how the pager learns that the array shrank.
        imageUrls = Utils.removeItemFromArray(imageUrls, pager.getCurrentItem());
        pager.setAdapter(new ImagePagerAdapter(this, imageUrls));

        if (imageUrls.length == 0) {
            deleteMultiPixIcon.setVisibility(View.INVISIBLE);
        }
    }

    private class DeletePixTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String status;

            try {
                // The boolean becomes "Success" or "Error", and onPostExecute treats anything
                // other than "Error" as success.
                boolean isSuccess = HttpUtils.deleteSubPix(params[0]);
                if (isSuccess) {
                    status = "Success";
                } else {
                    status = "Error";
                }
            } catch (Exception ex) {
                VietLoveWS.exceptionLog(ex);
                status = "Error";
            }

            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            String message;

            if (!"Error".equals(result)) {
                message = getResources().getString(R.string.delete_success);

                // Only the deleted page goes, so pictures picked and not yet uploaded stay.
                deletePixOnGUI();
            } else {
                message = getResources().getString(R.string.delete_fail);
            }

            Toast.makeText(MultiPixActivity.this, message, Toast.LENGTH_SHORT).show();
            showProgress(false);
        }

    }

    private void deletePixFromServer() {
        // The dialog cannot be cancelled, so the user must tap Yes or No; No just closes it.
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.picture_delete_confirm))
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        progressDialog.setMessage(getResources().getString(R.string.deleting));
                        showProgress(true);

                        // The URL is read when Yes is tapped, so the page deleted is the one shown
                        // at that moment.
                        new DeletePixTask().execute(imageUrls[pager.getCurrentItem()]);
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    private void uploadMultiPix() {
        if (imageUrls != null) {
            ArrayList<String> uploadList = new ArrayList<String>();

            for (int i = 0; i < imageUrls.length; i++) {
                if (imageUrls[i].contains("file://")) {
                    uploadList.add(imageUrls[i].replace("file://", ""));
                }
            }

            if (uploadList.size() > 0) {
                progressDialog.setMessage(getResources().getString(R.string.uploading));
                showProgress(true);
                new UploadMultiPixTask().execute(uploadList.toArray(new String[0]));
            }
        }
    }

    private class UploadMultiPixTask extends AsyncTask<String[], Void, String> {

        @Override
        protected String doInBackground(String[]... files) {
            String status;

            try {
                // Files go up one at a time. A non-empty reply from uploadSubPix counts as a
                // failure and ends the loop, so files sent before it stay uploaded and the rest
                // are not sent.
                for (int i = 0; i < files[0].length; i++) {
                    String result = HttpUtils.uploadSubPix(files[0][i]);

                    if (!TextUtils.isEmpty(result)) {
                        return "Error";
                    }
                }

                return "Success";
            } catch (Exception ex) {
                VietLoveWS.exceptionLog(ex);
                status = "Error";
            }

            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            String message;

            if (!"Error".equals(result)) {
                message = getResources().getString(R.string.upload_success);

                loadMultiPix();
            } else {
                message = getResources().getString(R.string.upload_fail);
            }

            Toast.makeText(MultiPixActivity.this, message, Toast.LENGTH_SHORT).show();
            showProgress(false);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a non-null result for the pick request code is handled; resultCode is not checked.
        if (data != null) {
            switch (requestCode) {
                case MediaUtils.PICK_PICTURE:
                    Uri imageUri = data.getData();
                    verifyImage(imageUri);
                    break;
            }
        }
    }

    private void verifyImage(Uri imageUri) {
        if (!addMedia(imageUri)) {
            Toast.makeText(this, getResources().getText(R.string.gallery_error), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private boolean addMedia(Uri newMedia) {
        boolean added = false;
        // A picture whose URI has no file path is not added.
        String realPath = newMedia == null ? null : getRealPathFromURI(this, newMedia);

        if (realPath != null) {
            // The new picture goes in the last slot of the grown array. If the array is still
            // empty after the first grow, it is grown again so there is a slot to fill.
            imageUrls = Utils.increaseArray(imageUrls);
            if (imageUrls.length == 0) {
                imageUrls = Utils.increaseArray(imageUrls);
            }
            int index = imageUrls.length - 1;

            if (index < 0) {
                index = 0;
            }

            imageUrls[index] = "file://" + realPath;

            pager.setAdapter(new ImagePagerAdapter(this, imageUrls));
            // Jumps to the new picture so the user sees what was added.
            pager.setCurrentItem(index);

            changeMultiPixIcon.setVisibility(View.VISIBLE);

            if (imageUrls.length != 0) {
                deleteMultiPixIcon.setVisibility(View.VISIBLE);
            }

            added = true;
        }

        return added;
    }

    /**
     * Reads the MediaStore DATA column for the URI. Any exception, such as a null cursor or a
     * missing column, gives null, which addMedia treats as a picture it cannot add. The cursor is
     * closed on every path.
     */
    private String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {
                MediaStore.Images.Media.DATA
            };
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

    private void loadPager(String[] result) {
        // Server results replace the whole array, including any picks not yet uploaded.
        imageUrls = result;
        pager.setAdapter(new ImagePagerAdapter(this, result));

        if (imageUrls.length != 0) {
            deleteMultiPixIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here stops the dialog from outliving the activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
