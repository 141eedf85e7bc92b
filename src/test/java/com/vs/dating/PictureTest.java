/*
 * Exercises the main-picture and extra-pictures screens signed in as Linh, with the gallery picker
 * answered by a temporary 1024×768 PNG. setUp writes the file and registers a cursor for PICKED
 * whose string reads give the file's path, so the app can turn the picked uri into a file; other
 * uris have no cursor. pick taps a select button, checks the ACTION_PICK request and its code
 * 1000, and feeds back a result carrying the chosen uri. Uploads and deletes are then checked
 * through toasts, the site's member fields and the bytes it serves.
 */
package com.vs.dating;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.vs.dating.view.MainPixActivity;
import com.vs.dating.view.MultiPixActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PictureTest extends SiteTestBase {

    private static final String LINH = "linh.nguyen@example.com";
    /**
     * Only this uri has a cursor; images/2 in the error test has none behind it.
     */
    private static final Uri PICKED = Uri.parse("content://gallery.test/images/1");

    private File picture;

    @Before
    public void setUp() throws Exception {
        picture = File.createTempFile("photo", ".png");
        picture.deleteOnExit();
        ImageIO.write(new BufferedImage(1024, 768, BufferedImage.TYPE_INT_RGB), "png", picture);
        // The picture library: the DATA column of the picked picture gives its file.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(PICKED, new BaseCursor() {
            @Override
            public int getColumnIndexOrThrow(String column) {
                return 0;
            }

            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return picture.getPath();
            }

            @Override
            public void close() {
            }
        });
        signIn(LINH, "linh1234");
    }

    @Test
    public void mainPictureShowsAndAPickedOneIsUploaded() throws Exception {
        MainPixActivity activity = Robolectric.buildActivity(MainPixActivity.class).setup().get();
        ImageView view = (ImageView) activity.findViewById(R.id.main_pix);
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 240); // the site's picture
        pick(activity, R.id.select_main_pix, PICKED);
        // The 1024×768 file scaled to 512 wide keeps its shape: 768 × 512 / 1024 = 384 high.
        assertEquals(384, ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight()); // the preview, 512 wide
        activity.findViewById(R.id.change_main_pix).performClick();
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.upload_success)));
        // The bytes the site serves for member 1001's picture must equal the file's, so the upload
        // sent it unchanged.
        try (InputStream in = new URL("http://www.datingsite.example/images/1001.jpg").openStream()) {
            assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void emptyPickAndFailedUploadTellTheUser() throws Exception {
        MainPixActivity activity = Robolectric.buildActivity(MainPixActivity.class).setup().get();
        pick(activity, R.id.select_main_pix, null);
        assertEquals(activity.getString(R.string.gallery_error), ShadowToast.getTextOfLatestToast());
        pick(activity, R.id.select_main_pix, Uri.parse("content://gallery.test/images/2")); // no file behind it
        // A count of two shows each failed pick gave exactly one toast.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.gallery_error), ShadowToast.getTextOfLatestToast());
        pick(activity, R.id.select_main_pix, PICKED);
        // With the site stopped the upload request fails, which must show upload_fail.
        site.stop();
        activity.findViewById(R.id.change_main_pix).performClick();
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.upload_fail)));
    }

    @Test
    public void extraPicturesShowAndAPickedOneIsAddedAndUploaded() throws Exception {
        MultiPixActivity activity = multiPix();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Two stored extra pictures at first; picking adds a third page and moves to it, index 2,
        // and after upload the site lists three comma-separated ids.
        assertEquals(2, pager.getAdapter().getCount());
        pick(activity, R.id.select_multi_pix, PICKED);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        activity.findViewById(R.id.change_multi_pix).performClick();
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.upload_success)));
        assertEquals(3, site.getMember(LINH).get("extrapics").split(",").length);
    }

    @Test
    public void deleteDropsAPickedPageAndDeletesAStoredOneOnceConfirmed() throws Exception {
        MultiPixActivity activity = multiPix();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pick(activity, R.id.select_multi_pix, PICKED);
        // Page 0 is a stored picture, so delete asks first; confirming removes it on the site,
        // leaving 5002, while the pager keeps 5002 and the picked page.
        pager.setCurrentItem(0);
        activity.findViewById(R.id.delete_multi_pix).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.picture_delete_confirm), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.delete_success)));
        assertEquals("5002", site.getMember(LINH).get("extrapics"));
        Thread.sleep(500); // time for a reload, were one sent
        waitFor(() -> true);
        assertEquals(2, pager.getAdapter().getCount()); // the picked one stays
        // After that delete the pages are 5002 and the picked one, so page 1 is the unsaved pick,
        // which is dropped with no dialog.
        pager.setCurrentItem(1);
        activity.findViewById(R.id.delete_multi_pix).performClick();
        assertEquals(1, pager.getAdapter().getCount()); // at once, unasked
    }

    private static MultiPixActivity multiPix() {
        MultiPixActivity activity = Robolectric.buildActivity(MultiPixActivity.class).setup().get();
        // The pager gets its adapter only once the pictures have loaded.
        waitFor(() -> ((ViewPager) activity.findViewById(R.id.pager)).getAdapter() != null);
        return activity;
    }

    /** Taps the select button and answers the picker it opens with the given picture. */
    private static void pick(Activity activity, int button, Uri picture) {
        activity.findViewById(button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(1000, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
    }
}
