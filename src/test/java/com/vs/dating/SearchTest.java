/*
 * Tests the search form end to end: the main list opens SearchActivity from its menu, the form
 * finishes with a result that is handed back to MainActivity, and the list then shows the found
 * profiles or opens a profile. openMain builds the main list and waits for its first load before
 * each test. formRequest keeps the intent of the last openForm so press can deliver the form's
 * result against it. The last test checks Search's query string alone.
 */
package com.vs.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.vs.dating.model.Filter;
import com.vs.dating.model.Profile;
import com.vs.dating.model.Search;
import com.vs.dating.view.MainActivity;
import com.vs.dating.view.ProfileActivity;
import com.vs.dating.view.SearchActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Searching profiles through the search form, its results shown on the main list.
 */
public class SearchTest extends SiteTestBase {

    private MainActivity main;
    /**
     * Set by openForm and read by press, so press needs openForm called before it.
     */
    private Intent formRequest;

    @Before
    public void openMain() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        main = c.get();
        listAfter(main, () -> c.start().postCreate(null).resume().visible(), Profile::getName);
    }

    @Test
    public void generalSearchPagesKeepsFormAndHomeFilterLeavesIt() {
        // With these hundred women in Vietnam added, the search finds 103: the first page shows
        // 100, three existing members first, and the next pull brings Extra 3 to Extra 1.
        for (int i = 1; i <= 100; i++) {
            site.addRecord("member name=Extra " + i + " | email=x" + i + "@example.com | password=p | gender=Female"
                    + " | age=25 | city=Hue | country=Vietnam | registered=2020-01-01");
        }
        SearchActivity form = openForm();
        select(form, R.id.gender, Filter.FEMALE);
        select(form, R.id.country, 2);
        List<String> found = submit(form, R.id.search_button, p -> p.getGender() + " " + p.getPlace());
        assertEquals(100, found.size());
        assertEquals(Arrays.asList("Female Da Nang, Da Nang, Vietnam", "Female Ho Chi Minh, Ho Chi Minh, Vietnam",
                "Female Ha Noi, Ha Noi, Vietnam"), found.subList(0, 3));
        assertTrue(found.stream().allMatch(row -> row.startsWith("Female ") && row.endsWith(", Vietnam")));
        assertEquals(Arrays.asList("Extra 3", "Extra 2", "Extra 1"), listAfter(main, pull(main, true), Profile::getName));

        // A reopened form keeps gender and country from the last search with state still at 0,
        // while choosing the home filter replaces the results with the home list.
        form = openForm();
        assertEquals(Filter.FEMALE, position(form, R.id.gender));
        assertEquals(2, position(form, R.id.country));
        assertEquals(0, position(form, R.id.state));
        assertEquals(Arrays.asList("Hung Do", "David Pham", "Peter Vu"),
                listAfter(main, () -> main.setFunction(Filter.NEW_CAN_FUNCTION), Profile::getName));
    }

    @Test
    public void searchByNameEmailAndId() {
        SearchActivity form = openForm();
        ((EditText) form.findViewById(R.id.name)).setText("Tuan Ngo");
        assertEquals(Collections.singletonList("Tuan Ngo New York, New York, USA"),
                submit(form, R.id.searchName_button, p -> p.getName() + " " + p.getPlace()));

        form = openForm();
        ((EditText) form.findViewById(R.id.email)).setText("linh.nguyen@example.com");
        assertEquals("linh.nguyen@example.com", submitAndOpen(form, R.id.searchEmail_button).getStringExtra("email"));

        form = openForm();
        ((EditText) form.findViewById(R.id.profileID)).setText("1002");
        assertEquals("1002", submitAndOpen(form, R.id.searchProfileID_button).getStringExtra("id"));
    }

    @Test
    public void searchQuery() {
        Search search = new Search(Filter.ENGLISH);
        // Search extends the filter query with c, s, ci, af, at, o and n, defaulting to af=18,
        // at=18 and o=date.
        assertEquals("l=1&k=&d=&a=&c=&s=&ci=&af=18&at=18&o=date&n=", search.getQuery());
        search.setGender(Filter.MALE);
        search.setCountry(3);
        search.setCity("Ho Chi Minh");
        search.setAgeTo(62);
        search.setOrderBy(3);
        search.setName("Tuan Ngo");
        search.setPixStatus(true);
        // Country 3 gives c=Canada, orderBy 3 gives o=views, setAgeTo(62) yields at=80 as
        // asserted, and spaces are encoded as "+".
        assertEquals("l=1&k=&d=1&a=&h=1&c=Canada&s=&ci=Ho+Chi+Minh&af=18&at=80&o=views&n=Tuan+Ngo", search.getQuery());
    }

    /** Opens the search form from the main list's menu, as the user does. */
    private SearchActivity openForm() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        formRequest = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SearchActivity.class, formRequest).setup().get();
    }

    /** Presses the form's button and hands its result back to the main list, as Android does. */
    private void press(SearchActivity form, int button) {
        form.findViewById(button).performClick();
        // The button must finish the form; the result code and intent it set are then passed to
        // the main list through receiveResult.
        assertTrue(form.isFinishing());
        shadowOf(main).receiveResult(formRequest, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    private List<String> submit(SearchActivity form, int button, Function<Profile, String> field) {
        return listAfter(main, () -> press(form, button), field);
    }

    private Intent submitAndOpen(SearchActivity form, int button) {
        press(form, button);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    private static void select(Activity form, int spinner, int position) {
        ((Spinner) form.findViewById(spinner)).setSelection(position);
    }

    private static int position(Activity form, int spinner) {
        return ((Spinner) form.findViewById(spinner)).getSelectedItemPosition();
    }
}
