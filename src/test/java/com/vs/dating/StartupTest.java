/*
 * Drives the app's start-up screens through Robolectric against the site that SiteTestBase starts
 * for each test, and checks what each screen starts next, what it writes to the user-setting store
 * and what the site receives. Each screen is built fully set up by build, its buttons are clicked,
 * and the started intents are popped with assertNext. State passes between steps through the
 * settings database, read and written with UserSettingDA, and through LoginActivity's statics. The
 * splash screen's delayed step only runs when the looper clock is advanced by idleFor(3000).
 * Network work runs in the background, so those steps are polled with waitFor.
 */
package com.vs.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.vs.dating.controller.UserSettingController;
import com.vs.dating.db.DBHelper;
import com.vs.dating.db.UserSettingDA;
import com.vs.dating.model.UserSetting;
import com.vs.dating.utils.HttpUtils;
import com.vs.dating.utils.SystemInfo;
import com.vs.dating.view.AddAccountActivity;
import com.vs.dating.view.LanguageActivity;
import com.vs.dating.view.LoginActivity;
import com.vs.dating.view.MainActivity;
import com.vs.dating.view.ProfileActivity;
import com.vs.dating.view.RegisterProfileActivity;
import com.vs.dating.view.SettingsActivity;
import com.vs.dating.view.SplashScreenActivity;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start-up, language, sign-in and sign-out, settings and the app's web service. */
public class StartupTest extends SiteTestBase {

    /**
     * A member that the site's seed data must hold with the password linh1234, since the sign-in
     * tests expect that pair to succeed.
     */
    private static final String LINH = "linh.nguyen@example.com";

    @Test
    public void firstStartAsksTheLanguageOnceAndLogsTheStart() {
        Activity splash = build(SplashScreenActivity.class);
        // Nothing starts before the splash delay; idleFor(3000) moves the looper clock so the
        // delayed step fires.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        idleFor(3000);
        assertNext(splash, LanguageActivity.class);
        // The start-up log is posted in the background, so the site is polled until it arrives;
        // only a prefix is compared because the site appends further keys after model.
        waitFor(() -> !site.getLogs().isEmpty());
        SystemInfo info = SystemInfo.getSystemInfo();
        assertTrue(site.getLogs().get(0).startsWith("type=startup | text= | os=android | osVersion="
                + info.getOsVersion() + " | model=" + info.getModel()));

        Activity language = build(LanguageActivity.class);
        assertEquals("Chọn ngôn ngữ", language.getString(R.string.choose_language)); // no language yet: vi
        language.findViewById(R.id.btnEnglish).performClick();
        // English saves both the language and the flag that a language was chosen; the next splash
        // therefore skips the language screen and goes to add-account, as addaccountflag is not
        // set yet.
        assertEquals("en", da().getSetting("language"));
        assertEquals("1", da().getSetting("choselanguageflag"));
        assertNext(language, AddAccountActivity.class);
        assertEquals("Create a new account", label(build(AddAccountActivity.class), R.id.btnAddNew));
        assertNext(splashAfterWait(), AddAccountActivity.class);

        // With addaccountflag at 1 the splash goes straight to the main screen, and picking a
        // language afterwards also leads there; screens built later show the vi strings.
        da().saveSetting("addaccountflag", "1");
        assertNext(splashAfterWait(), MainActivity.class);
        language = build(LanguageActivity.class);
        language.findViewById(R.id.btnVietnamese).performClick();
        assertEquals("vi", da().getSetting("language"));
        assertNext(language, MainActivity.class);
        assertEquals("Tìm kiếm", menu(build(MainActivity.class)).findItem(R.id.menu_search).getTitle().toString());
        assertEquals("Tạo tài khoản mới", label(build(AddAccountActivity.class), R.id.btnAddNew));
    }

    @Test
    public void addAccountScreenChoices() {
        Activity add = build(AddAccountActivity.class);
        add.findViewById(R.id.btnAddExisting).performClick();
        // The sign-in screen is started for a result and kept so that its result can be fed back
        // to the add-account screen below.
        IntentForResult login = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        add.findViewById(R.id.btnAddNew).performClick();
        assertNext(add, RegisterProfileActivity.class);
        // An OK result from sign-in takes the add-account screen to the main screen and stores 0
        // in addaccountflag.
        shadowOf(add).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertNext(add, MainActivity.class);
        assertEquals("0", da().getSetting("addaccountflag"));

        // With the do-not-show box ticked, Ignore stores 1, which the splash reads to skip this
        // screen (see the first test).
        add = build(AddAccountActivity.class);
        ((CheckBox) add.findViewById(R.id.chkDoNotShow)).setChecked(true);
        add.findViewById(R.id.btnIgnore).performClick();
        assertNext(add, MainActivity.class);
        assertTrue(add.isFinishing());
        assertEquals("1", da().getSetting("addaccountflag"));
    }

    @Test
    public void signInScreenSignsIn() {
        LoginActivity login = signInWith(LINH, "linh1234");
        // The sign-in request runs in the background and the screen finishes on success, so the
        // result code and statics are read only after it finishes.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(LoginActivity.isLogin());
        assertEquals(LINH, LoginActivity.getEmail());
        assertEquals("linh1234", LoginActivity.getPassword());
    }

    @Test
    public void signInScreenErrors() {
        // Empty fields are caught before any request is sent, each with the required-field text.
        LoginActivity login = signInWith("", "");
        assertEquals(text(R.string.error_field_required), error(login, R.id.email));
        assertEquals(text(R.string.error_field_required), error(login, R.id.password));
        // A malformed email and a two-letter password are reported on both fields with the
        // invalid-password text.
        login = signInWith("linh", "ab");
        assertEquals(text(R.string.error_invalid_password), error(login, R.id.email));
        assertEquals(text(R.string.error_invalid_password), error(login, R.id.password));

        // wrong123 passes the screen's own checks, so it reaches the site, which answers 403; the
        // error then appears in the background and the screen stays open, signed out.
        LoginActivity wrong = signInWith(LINH, "wrong123");
        waitFor(() -> error(wrong, R.id.password) != null);
        assertEquals(text(R.string.error_incorrect_password), error(wrong, R.id.password));
        assertFalse(LoginActivity.isLogin());
        assertFalse(wrong.isFinishing());
    }

    @Test
    public void autoSignInAtStart() {
        // Both flags are set, so the splash skips the language and add-account screens and signs
        // in with the saved credentials.
        da().saveSetting("choselanguageflag", "1");
        da().saveSetting("addaccountflag", "1");
        Activity splash = autoSignInStart("linh1234");
        assertNext(splash, MainActivity.class);
        assertTrue(LoginActivity.isLogin());
        assertEquals(LINH, LoginActivity.getEmail());

        // The status is reset so the second start has to sign in again; with a wrong saved
        // password the splash starts the sign-in screen for a result instead.
        LoginActivity.setLoginStatus(false);
        splash = autoSignInStart("wrong123");
        IntentForResult login = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertFalse(LoginActivity.isLogin());
        // A cancelled sign-in still lets start-up go on to the main screen.
        shadowOf(splash).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertNext(splash, MainActivity.class);
    }

    @Test
    public void signOutFromTheMenu() throws Exception {
        signIn(LINH, "linh1234");
        MainActivity main = build(MainActivity.class);
        Menu menu = menu(main);
        // Signed in: the menu shows the sign-out and message items and hides the sign-in and
        // register items.
        assertMenu(menu, true);
        main.onOptionsItemSelected(menu.findItem(R.id.menu_logout));
        assertFalse(LoginActivity.isLogin());
        assertMenu(menu, false);
        try {
            HttpUtils.loadMessage(1); // the site no longer sees the member
            fail();
        } catch (IOException expected) {
        }

        // Once signed in again, page 1 of the inbox holds the three messages the seed data gives
        // this member.
        signIn(LINH, "linh1234");
        assertEquals(3, HttpUtils.loadMessage(1).size());
        // The profile screen needs an id extra; its sign-on item signs out, returns to the main
        // screen with FLAG_ACTIVITY_CLEAR_TOP and finishes.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("id", "1002")).setup().get();
        profile.onOptionsItemSelected(menu(profile).findItem(R.id.menu_sign_on));
        assertFalse(LoginActivity.isLogin());
        Intent next = assertNext(profile, MainActivity.class);
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(profile.isFinishing());
    }

    @Test
    public void settingsScreenShowsAndSavesTheSettings() {
        // Saved settings: this member's email and password, auto sign-in on, English.
        saveSetting("linh1234");
        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceActivity settings = first.get();
        assertEquals(LINH, settings.findPreference("prefEmail").getSummary());
        // The password summary is masked, whatever the password's length.
        assertEquals("********", settings.findPreference("prefPass").getSummary());
        assertTrue(((CheckBoxPreference) settings.findPreference("prefAutoLogin")).isChecked());
        assertEquals("English", settings.findPreference("prefLanguage").getSummary());

        ((ListPreference) settings.findPreference("prefLanguage")).setValue("vi");
        // A new language value is saved at once and the settings screen restarts itself so that
        // its strings change.
        assertEquals("vi", UserSettingController.getSetting(settings).getLanguage());
        assertNext(settings, SettingsActivity.class);
        first.pause().stop().destroy(); // as the system does after finish()
        settings = build(SettingsActivity.class);
        // The rebuilt screen reads the saved language, so the title is now in Vietnamese.
        assertEquals("Ngôn ngữ", settings.findPreference("prefLanguage").getTitle().toString());
        ((CheckBoxPreference) settings.findPreference("prefAutoLogin")).setChecked(false);
        // Unticking auto sign-in also restarts the screen once.
        assertNext(settings, SettingsActivity.class);
        assertNull(shadowOf(settings).peekNextStartedActivity()); // not the closed one too
        UserSetting saved = UserSettingController.getSetting(settings);
        // The mail-check duration was never set in this test; 15 is the value the setting reads
        // back.
        assertEquals("false|vi|15", saved.isAutoLogin() + "|" + saved.getLanguage() + "|" + saved.getDurationCheckMail());
    }

    @Test
    public void updateOfferAtStart() {
        // The site's GET /version now answers 2, so the splash shows the update dialog; this
        // relies on the app's own version being lower.
        site.setLatestVersion(2);
        SplashScreenActivity splash = build(SplashScreenActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.update_title), shadowOf(dialog).getTitle().toString());
        // While the dialog is open, the splash delay leads nowhere.
        idleFor(3000);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // The negative button downloads /download/app.apk; the site sends a plain zip rather than
        // an app package, and the app reports the failure in a toast.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Can not download file", ShadowToast.getTextOfLatestToast());
        assertTrue(site.getRequests().contains("GET /download/app.apk"));

        // The positive button opens the market page of the app's package and closes the splash.
        splash = build(SplashScreenActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
        Intent market = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.vs.dating", market.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void noConnectionAtStart() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the splash shows the no-connection dialog instead of going on.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashScreenActivity splash = build(SplashScreenActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.no_connection_title), shadowOf(dialog).getTitle().toString());
        // The positive button opens the wireless settings for a result with request code 112233; a
        // cancelled result still lets start-up continue after the delay.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
        IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.intent.getAction());
        assertEquals(112233, settings.requestCode);
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idleFor(3000);
        assertNext(splash, LanguageActivity.class);

        splash = build(SplashScreenActivity.class);
        // The negative button skips the settings and start-up continues after the delay.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(3000);
        assertNext(splash, LanguageActivity.class);
    }

    @Test
    public void startGoesOnWithTheServiceDown() throws Exception {
        // A free port is bound and released at once, so the proxy then points at a port where
        // nothing listens.
        try (ServerSocket dead = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(dead.getLocalPort()));
        }
        // Start-up still reaches the language screen, and no update or error dialog is shown.
        assertNext(splashAfterWait(), LanguageActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void settingsStore() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // Without a saved refresh time the profile counts as old.
        assertTrue(db.isMyProfileOld());
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        long day = 24L * 60 * 60 * 1000;
        // A refresh one day ago is recent enough; one five days ago counts as old again.
        da().saveSetting(DBHelper.LAST_PROFILE_REFRESH, String.valueOf(System.currentTimeMillis() - day));
        assertFalse(db.isMyProfileOld());
        da().saveSetting(DBHelper.LAST_PROFILE_REFRESH, String.valueOf(System.currentTimeMillis() - 5 * day));
        assertTrue(db.isMyProfileOld());

        // An unset key reads back as an empty string rather than null.
        assertEquals("", da().getSetting("language"));
        // Saving the same key twice keeps only the last value.
        da().saveSetting("language", "en");
        da().saveSetting("language", "vi");
        assertEquals("vi", da().getSetting("language"));
    }

    private static <T extends Activity> T build(Class<T> type) {
        // setup() runs create, start and resume and makes the activity visible, so its views and
        // menu can be used at once.
        return Robolectric.buildActivity(type).setup().get();
    }

    private static Activity splashAfterWait() {
        // The 3000 ms of looper time is the splash delay that the tests wait out.
        Activity splash = build(SplashScreenActivity.class);
        idleFor(3000);
        return splash;
    }

    /**
     * Real time is polled here, not the looper clock, because the auto sign-in goes to the site in
     * the background before the splash starts anything.
     */
    private Activity autoSignInStart(String password) {
        saveSetting(password);
        Activity splash = build(SplashScreenActivity.class);
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return splash;
    }

    private static void saveSetting(String password) {
        UserSetting setting = new UserSetting();
        setting.setEmail(LINH);
        setting.setPass(password);
        setting.setAutoLogin(true);
        setting.setLanguage("en");
        UserSettingController.saveSetting(setting, RuntimeEnvironment.getApplication());
    }

    private static LoginActivity signInWith(String email, String password) {
        LoginActivity login = build(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    private static Menu menu(Activity activity) {
        // The menu is read from the support Toolbar with the id action_bar, where these screens
        // keep their items.
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    private static void assertMenu(Menu menu, boolean signedIn) {
        assertEquals(!signedIn, menu.findItem(R.id.menu_login).isVisible());
        assertEquals(signedIn, menu.findItem(R.id.menu_logout).isVisible());
        assertEquals(signedIn, menu.findItem(R.id.menu_my_message).isVisible());
        assertEquals(!signedIn, menu.findItem(R.id.menu_register_profile).isVisible());
        assertEquals(text(signedIn ? R.string.action_sign_out : R.string.action_sign_in),
                menu.findItem(R.id.menu_sign_on).getTitle().toString());
        int entries = 0; // the sign-in or sign-out entry, listed once
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Matches the English titles, so it counts every visible sign-in or sign-out item, not
            // only menu_sign_on.
            if (item.isVisible() && item.getTitle().toString().matches("Sign (in|out)")) {
                entries++;
            }
        }
        assertEquals(1, entries);
    }

    private static Intent assertNext(Activity activity, Class<?> expected) {
        // If nothing was started, next is null and the following line throws a
        // NullPointerException instead of failing the assertion.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String label(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // Null when the field shows no error, which the wrong-password test polls for.
        return error == null ? null : error.toString();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static UserSettingDA da() {
        // A new accessor over the app's settings database, so each call reads what earlier steps
        // saved.
        return new UserSettingDA(RuntimeEnvironment.getApplication());
    }
}
