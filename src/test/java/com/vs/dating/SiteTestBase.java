package com.vs.dating;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.vs.dating.model.Profile;
import com.vs.dating.utils.HttpUtils;

import com.vs.dating.view.LoginActivity;
import com.vs.dating.view.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.DatingSiteServer;

/**
 * Runs each test against a fresh stand-in site, reached through the JVM's proxy setting as the app
 * reaches it, with the app's signed-in and search statics cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTestBase {

    protected DatingSiteServer site;

    @Before
    public void startSite() throws Exception {
        site = DatingSiteServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(site.getPort()));
        LoginActivity.setLoginStatus(false);
        MainActivity.isSearch = false;
        MainActivity.isSearchByName = false;
        MainActivity.search = null;
        MainActivity.currentPage = 1;
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /**
     * Signs in as the auto sign-in at start does: the site's cookie into LoginActivity's state.
     */
    protected static void signIn(String email, String password) throws Exception {
        String cookie = HttpUtils.login(email, password);
        LoginActivity.setSharedPreferences(RuntimeEnvironment.getApplication()
                .getSharedPreferences("view.LoginActivity", Context.MODE_PRIVATE));
        LoginActivity.setCookies(cookie);
        LoginActivity.setLoginStatus(!"Error".equals(cookie));
    }

    /**
     * Runs the main looper until the condition holds, while the app's background tasks go on.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper's clock run, for the app's delayed steps.
     */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the step on the profile list (a filter, a pull, a search result...), waits for the list
     * it loads and returns the field of each row's profile.
     */
    protected static List<String> listAfter(MainActivity main, Runnable step, Function<Profile, String> field) {
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.profileList)).getRefreshableView();
        ListAdapter old = list.getAdapter();
        step.run();
        waitFor(() -> list.getAdapter() != null && list.getAdapter() != old);
        List<String> values = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            values.add(field.apply((Profile) list.getItemAtPosition(i)));
        }
        return values;
    }

    /**
     * The user's pull on the profile list: up for the next page, down for the previous one.
     */
    protected static Runnable pull(MainActivity main, boolean up) {
        PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.profileList);
        PullToRefreshBase.OnRefreshListener2<ListView> listener =
                ReflectionHelpers.getField(list, "mOnRefreshListener2");
        return () -> {
            if (up) {
                listener.onPullUpToRefresh(list);
            } else {
                listener.onPullDownToRefresh(list);
            }
        };
    }
}
