/*
 * Drives the main profile list and the profile screen in Robolectric against the site the base
 * class runs, and compares what the screens show with the site's records. The first test takes one
 * MainActivity through start-up, a filter change, row drawing, a refresh after thirty members are
 * added, pulls in both directions and a row tap. The profile tests open ProfileActivity by id or
 * by email and wait for its loading dialog to close before reading fields. The last test checks
 * query strings and page URLs directly, with no screen.
 */
package com.vs.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vs.dating.controller.MyProfileController;
import com.vs.dating.controller.SearchController;
import com.vs.dating.model.Filter;
import com.vs.dating.model.Profile;
import com.vs.dating.view.Constants;
import com.vs.dating.view.MainActivity;
import com.vs.dating.view.ProfileActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Browsing the site's profiles on the main list and viewing one profile.
 */
public class BrowseTest extends SiteTestBase {

    @Test
    public void mainListFiltersRefreshesPagesAndOpensProfile() {
        // Only create() runs here, so the remaining lifecycle steps can be passed to listAfter as
        // the action whose first loaded list is compared.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(Constants.Extra.HOME, Filter.NEW_CAN_FUNCTION)).create();
        MainActivity main = c.get();
        assertEquals(Arrays.asList("Hung Do", "David Pham", "Peter Vu"),
                listAfter(main, () -> c.start().postCreate(null).resume().visible(), Profile::getName));
        // The pull-to-refresh wrapper holds the real ListView, and rows are asked from its adapter
        // past the header views, so offset 0 is the first profile.
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.profileList)).getRefreshableView();
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("Hung Do", text(row, R.id.name));
        assertEquals("Montreal, Quebec, Canada", text(row, R.id.place));

        // Switching to the main-page filter reloads the list; the assertions pin twelve names and
        // the absence of one member the home filter showed.
        List<String> names = listAfter(main, () -> main.setFunction(Filter.MAIN_PAGE_FUNCTION), Profile::getName);
        assertEquals(12, names.size());
        assertFalse(names.contains("Quynh Cao"));
        // A fresh row, built with no view to reuse; its picture arrives later from the site, so
        // the check polls until the drawable is a site bitmap.
        View reused = row(list, names.indexOf("Hung Do"), null); // a picture, no more pictures
        waitFor(() -> sitePicture(reused));
        assertEquals("", text(reused, R.id.morePix));
        // Rebinding the same view to a member with no picture checks that the earlier bitmap is
        // replaced by the placeholder, not kept.
        assertFalse(sitePicture(row(list, names.indexOf("David Pham"), reused))); // no picture: the placeholder
        assertEquals(main.getString(R.string.more_pix), text(row(list, names.indexOf("Linh Nguyen"), reused), R.id.morePix));

        // The twelve members plus thirty added make 42: the refresh shows a first page of 40,
        // pull(main, true) then brings the remaining two, Extra 2 and Extra 1, and pull(main,
        // false) reloads the same first page.
        for (int i = 1; i <= 30; i++) {
            site.addRecord("member name=Extra " + i + " | email=x" + i + "@example.com | password=p | gender=Male"
                    + " | age=40 | country=USA | registered=2020-01-01");
        }
        List<String> page1 = listAfter(main,
                () -> main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh)), Profile::getName);
        assertEquals(40, page1.size());
        assertEquals(Arrays.asList("Extra 2", "Extra 1"), listAfter(main, pull(main, true), Profile::getName));
        assertEquals(page1, listAfter(main, pull(main, false), Profile::getName));

        // After that reload the first row is Thao Le's, and the started intent must carry the
        // site's id for her as its "id" extra.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(site.getMember("thao.le@example.com").get("id"), opened.getStringExtra("id"));
    }

    @Test
    public void profileShowsFieldsAndPictures() {
        // Pictures another test loaded would come from the loader's caches, not the site.
        if (ImageLoader.getInstance().isInited()) {
            // Both memory and disc caches are cleared so the final wait sees real requests to the
            // site; only an initialised loader is cleared.
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().clearDiscCache();
        }
        ProfileActivity profile = openProfile("id", "1001");
        Map<String, String> linh = site.getMember("linh.nguyen@example.com");
        // The two arrays are parallel: each site field in keys is compared with the view at the
        // same index, the key serving as the failure message, so a new field needs an entry in
        // both at the same place.
        String[] keys = {"id", "name", "gender", "age", "height", "weight", "body", "city", "country", "religion",
            "education", "smoker", "drink", "status", "target", "hobbies", "yourself", "lookingfor", "ip", "updated"};
        int[] views = {R.id.id, R.id.name, R.id.gender, R.id.age, R.id.height, R.id.weight, R.id.body, R.id.city,
            R.id.country, R.id.religion, R.id.education, R.id.smoker, R.id.drink, R.id.status, R.id.target,
            R.id.hobbies, R.id.yourself, R.id.lookingfor, R.id.ipAndPostedBy, R.id.updatedBy};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], linh.get(keys[i]), text(profile, views[i]));
        }
        ViewPager pager = (ViewPager) profile.findViewById(R.id.pager);
        // Three pages, starting at page 0 with "-+"; next gives "++" on page 1, next again "+-" on
        // page 2, and two previous taps bring back page 0 and "-+".
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("-+", arrows(profile));
        profile.findViewById(R.id.next_item).performClick();
        assertEquals("++", arrows(profile));
        profile.findViewById(R.id.next_item).performClick();
        assertEquals("2 +-", pager.getCurrentItem() + " " + arrows(profile));
        profile.findViewById(R.id.previous_item).performClick();
        profile.findViewById(R.id.previous_item).performClick();
        assertEquals("0 -+", pager.getCurrentItem() + " " + arrows(profile));
        // The volume key is not consumed, so dispatchKeyEvent returns false.
        assertFalse(profile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))); // left to the system
        waitFor(() -> site.getRequests().containsAll(Arrays.asList("GET /images/1001.jpg", "GET /img/5001")));
    }

    @Test
    public void profileByEmailAndUnknownId() {
        ProfileActivity byEmail = openProfile("email", "linh.nguyen@example.com");
        assertEquals("1001 Linh Nguyen", text(byEmail, R.id.id) + " " + text(byEmail, R.id.name));
        // An unknown id leaves the name empty and the activity open rather than finishing.
        ProfileActivity unknown = openProfile("id", "9999");
        assertEquals("", text(unknown, R.id.name));
        assertFalse(unknown.isFinishing());
    }

    @Test
    public void filterQueryAndPageUrls() {
        // With Filter.ENGLISH the query starts l=1 with empty k, d and a. Functions 1 to 7 give
        // the k values of the array in order, and genders 1 to 4 the d values. After gender 4
        // (d=1), age 1 gives a=18 and picture status adds h=1, with no trailing ampersand.
        Filter filter = new Filter(Filter.ENGLISH);
        assertEquals("l=1&k=&d=&a=&", filter.getQuery());
        int[] k = {1, 2, 6, 7, 8, 9, 10};
        for (int function = 1; function <= 7; function++) {
            filter.setFunction(function);
            assertTrue(filter.getQuery().contains("&k=" + k[function - 1] + "&"));
        }
        int[] d = {2, 4, 3, 1};
        for (int gender = 1; gender <= 4; gender++) {
            filter.setGender(gender);
            assertTrue(filter.getQuery().contains("&d=" + d[gender - 1] + "&"));
        }
        filter.setAge(1);
        filter.setPixStatus(true);
        assertEquals("l=1&k=10&d=1&a=18&h=1", filter.getQuery());

        String site = "http://datingsite.example";
        // Page 1 adds no paging; page 3 on the home list adds page=3&show=120, search mode
        // switches to search.php with show=200, and search with the name flag goes to
        // searchname2.php.
        assertEquals(site + "/index.php?q", SearchController.getUrlByCurrentPage("q", 1, false, false));
        assertEquals(site + "/index.php?page=3&show=120&q", SearchController.getUrlByCurrentPage("q", 3, false, false));
        assertEquals(site + "/search.php?page=2&show=200&q", SearchController.getUrlByCurrentPage("q", 2, true, false));
        assertEquals(site + "/searchname2.php?q", SearchController.getUrlByCurrentPage("q", 1, true, true));
        // parseSubImage returns the ID value taken from a picture URL.
        assertEquals("3872", MyProfileController.parseSubImage("ipg2.php?ID=3872"));
    }

    /**
     * The wait needs ShadowDialog.getLatestDialog() to be non-null, so it relies on the activity
     * showing a dialog while it loads.
     */
    private static ProfileActivity openProfile(String key, String value) {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra(key, value)).setup().get();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return profile;
    }

    /**
     * Passing a view as reused exercises the adapter's convertView path, the way a scrolling list
     * recycles rows.
     */
    private static View row(ListView list, int index, View reused) {
        return list.getAdapter().getView(list.getHeaderViewsCount() + index, reused, list);
    }

    /** The row shows a picture from the site, not the 48x48 placeholder. */
    private static boolean sitePicture(View row) {
        // Until the drawable is a bitmap the result is false, so waitFor can poll this.
        Drawable picture = ((ImageView) row.findViewById(R.id.picture)).getDrawable();
        return picture instanceof BitmapDrawable && ((BitmapDrawable) picture).getBitmap().getHeight() != 48;
    }

    /** The previous and next arrows, "+" shown and "-" blank. */
    private static String arrows(ProfileActivity profile) {
        String arrows = "";
        for (int id : new int[] {R.id.previous_item, R.id.next_item}) {
            // The shadow records the resource id each arrow's drawable was made from, so ic_blank
            // marks a hidden arrow.
            int shown = shadowOf(((ImageView) profile.findViewById(id)).getDrawable()).getCreatedFromResId();
            arrows += shown == R.drawable.ic_blank ? "-" : "+";
        }
        return arrows;
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
