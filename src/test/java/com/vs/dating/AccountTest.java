package com.vs.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.vs.dating.controller.UserSettingController;
import com.vs.dating.model.UserSetting;
import com.vs.dating.utils.HttpUtils;
import com.vs.dating.view.BootProfileActivity;
import com.vs.dating.view.ForgotPasswordActivity;
import com.vs.dating.view.LoginActivity;
import com.vs.dating.view.ProfileActivity;
import com.vs.dating.view.RegisterProfileActivity;
import com.vs.dating.view.UpdateProfileActivity;

import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Registering, activating, updating the profile and changing the password, through the screens. */
public class AccountTest extends SiteTestBase {

    private static final String QUYNH = "quynh.cao@example.com"; // seeded, not activated
    private static final String LINH = "linh.nguyen@example.com";

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void pick(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
    }

    private static String error(Activity a, int id) {
        CharSequence e = ((TextView) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String fields(Map<String, String> m, String... keys) {
        StringBuilder s = new StringBuilder();
        for (String key : keys) {
            s.append(m.get(key)).append('|');
        }
        return s.toString();
    }

    private static RegisterProfileActivity registerForm(String email) {
        RegisterProfileActivity a = Robolectric.buildActivity(RegisterProfileActivity.class).setup().get();
        type(a, R.id.username, "Nga Pham");
        type(a, R.id.email, email);
        type(a, R.id.password, "nga12345");
        type(a, R.id.password_confirm, "nga12345");
        pick(a, R.id.gender, 1);
        type(a, R.id.age, "26");
        type(a, R.id.city, "Da Lat");
        return a;
    }

    @Test
    public void registerLeavesANotActivatedMemberAndOpensActivation() throws Exception {
        RegisterProfileActivity a = registerForm("nga.pham@example.com");
        type(a, R.id.phone, "4085551234");
        type(a, R.id.job, "Nurse");
        pick(a, R.id.state, 11);
        type(a, R.id.zipCode, "670000");
        int[] spinners = {R.id.country, R.id.religion, R.id.education, R.id.smoke, R.id.drink, R.id.body,
                R.id.status, R.id.height, R.id.weight};
        int[] positions = {2, 2, 3, 1, 2, 1, 1, 3, 2};
        for (int i = 0; i < spinners.length; i++) {
            pick(a, spinners[i], positions[i]);
        }
        type(a, R.id.target, "Marriage");
        type(a, R.id.free_time, "Music");
        type(a, R.id.yourself, "Kind.");
        type(a, R.id.looking_for, "A good man.");
        a.findViewById(R.id.register_button).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BootProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("nga.pham@example.com", next.getStringExtra("EMAIL"));
        Map<String, String> m = site.getMember("nga.pham@example.com");
        assertEquals("no|Nga Pham|nga12345|Female|26|4085551234|Nurse|Da Lat|Ho Chi Minh|670000|Vietnam|Buddhist|"
                + "Bachelor|No|Socially|Slim|Single|160 cm|50 kg|Marriage|Music|Kind.|A good man.|",
                fields(m, "activated", "name", "password", "gender", "age", "phone", "job", "city", "state",
                        "zipcode", "country", "religion", "education", "smoker", "drink", "body", "status",
                        "height", "weight", "target", "hobbies", "yourself", "lookingfor"));
        assertTrue(site.getActivationCode("nga.pham@example.com").length() >= 6);
        assertEquals("Error", HttpUtils.login("nga.pham@example.com", "nga12345"));
    }

    @Test
    public void activationSignsInSavesTheSettingAndListsTheMember() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BootProfileActivity.class)
                .putExtra("EMAIL", QUYNH);
        BootProfileActivity a = Robolectric.buildActivity(BootProfileActivity.class, intent).setup().get();
        type(a, R.id.pass, "WRONG99");
        a.findViewById(R.id.boot_button).performClick();
        waitFor(() -> error(a, R.id.email) != null);
        assertEquals(string(R.string.error_boot_failed), error(a, R.id.email));
        assertFalse(LoginActivity.isLogin());

        type(a, R.id.pass, site.getActivationCode(QUYNH));
        a.findViewById(R.id.boot_button).performClick();
        waitFor(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(LoginActivity.isLogin());
        assertEquals(QUYNH, LoginActivity.getEmail());
        assertEquals("quynh123", LoginActivity.getPassword());
        assertEquals(QUYNH, a.getSharedPreferences("view.LoginActivity", Activity.MODE_PRIVATE).getString("EMAIL", ""));
        UserSetting setting = UserSettingController.getSetting(a);
        assertEquals(QUYNH + "|quynh123|true", setting.getEmail() + "|" + setting.getPass() + "|" + setting.isAutoLogin());
        try (InputStream page = HttpUtils.doGet(HttpUtils.BASE_URL + "/index.php?k=2")) {
            assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("biodetail_sgle.php?id=1013&"));
        }
        assertTrue(HttpUtils.loadMessage(1).isEmpty());
    }

    @Test
    public void updateProfileShowsTheSiteValuesAndSavesTheChanges() throws Exception {
        UpdateProfileActivity failed = Robolectric.buildActivity(UpdateProfileActivity.class).setup().get(); // signed out
        type(failed, R.id.username, "Linh");
        type(failed, R.id.age, "30");
        type(failed, R.id.city, "Hue");
        failed.findViewById(R.id.update_button).performClick();
        assertEquals(string(R.string.profile_update_fail), ShadowToast.getTextOfLatestToast());

        signIn(LINH, "linh1234");
        UpdateProfileActivity a = Robolectric.buildActivity(UpdateProfileActivity.class).setup().get();
        waitFor(() -> !text(a, R.id.username).isEmpty());
        assertEquals("Linh Nguyen|Female|California|USA|160 cm|Bachelor", text(a, R.id.username) + "|"
                + selected(a, R.id.gender) + "|" + selected(a, R.id.state) + "|" + selected(a, R.id.country) + "|"
                + selected(a, R.id.height) + "|" + selected(a, R.id.education));

        type(a, R.id.username, "Linh N.");
        type(a, R.id.city, "Da Nang");
        pick(a, R.id.state, 13);
        pick(a, R.id.country, 2);
        pick(a, R.id.height, 4);
        a.findViewById(R.id.update_button).performClick();
        waitFor(() -> string(R.string.profile_updated).equals(ShadowToast.getTextOfLatestToast()));

        Intent intent = new Intent(a, ProfileActivity.class).putExtra("id", "1001");
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        waitFor(() -> "Linh N.".equals(text(p, R.id.name)));
        assertEquals("Da Nang|Vietnam|165 cm|Bachelor", text(p, R.id.city) + "|" + text(p, R.id.country) + "|"
                + text(p, R.id.height) + "|" + text(p, R.id.education));
        assertEquals("Da Nang", site.getMember(LINH).get("state"));
    }

    private static String selected(Activity a, int id) {
        return String.valueOf(((Spinner) a.findViewById(id)).getSelectedItem());
    }

    @Test
    public void changePasswordSwitchesTheSignInAndTheSavedSetting() throws Exception {
        signIn(LINH, "linh1234");
        ForgotPasswordActivity a = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        type(a, R.id.newpass1, "linh5678");
        type(a, R.id.newpass2, "linh5678");
        a.findViewById(R.id.forgot_password_button).performClick();
        waitFor(a::isFinishing);

        assertNotEquals("Error", HttpUtils.login(LINH, "linh5678"));
        assertEquals("Error", HttpUtils.login(LINH, "linh1234"));
        assertEquals("linh5678", LoginActivity.getPassword());
        UserSetting setting = UserSettingController.getSetting(a);
        assertEquals(LINH + "|linh5678|true", setting.getEmail() + "|" + setting.getPass() + "|" + setting.isAutoLogin());
    }

    @Test
    public void registerRefusesWhatTheFormChecksAndAnEmailAlreadyHeld() throws Exception {
        RegisterProfileActivity a = Robolectric.buildActivity(RegisterProfileActivity.class).setup().get();
        a.findViewById(R.id.register_button).performClick();
        for (int id : new int[] {R.id.username, R.id.email, R.id.password, R.id.age, R.id.city}) {
            assertEquals(string(R.string.error_field_required), error(a, id));
        }

        a = registerForm("nga@");
        type(a, R.id.password_confirm, "other123");
        pick(a, R.id.gender, 0);
        a.findViewById(R.id.register_button).performClick();
        assertEquals(string(R.string.error_invalid_password), error(a, R.id.email));
        assertEquals(string(R.string.error_invalid_confirm_password), error(a, R.id.password_confirm));
        assertEquals(string(R.string.error_gender_required), error(a, R.id.age));
        pick(a, R.id.gender, 1);
        type(a, R.id.age, "81");
        a.findViewById(R.id.register_button).performClick();
        assertEquals(string(R.string.error_valid_age), error(a, R.id.age));
        assertNull(site.getMember("nga@"));

        RegisterProfileActivity b = registerForm(LINH);
        b.findViewById(R.id.register_button).performClick();
        waitFor(() -> error(b, R.id.email) != null);
        assertEquals(string(R.string.error_existed_email), error(b, R.id.email));
        assertNull(shadowOf(b).getNextStartedActivity());
        assertEquals("linh1234", site.getMember(LINH).get("password"));
    }

    @Test
    public void activationRefusesAnEmptyOrInvalidEmailAndAShortCode() {
        BootProfileActivity a = Robolectric.buildActivity(BootProfileActivity.class).setup().get();
        a.findViewById(R.id.boot_button).performClick();
        assertEquals(string(R.string.error_field_required), error(a, R.id.email));
        assertEquals(string(R.string.error_field_required), error(a, R.id.pass));
        type(a, R.id.email, "quynh.cao");
        type(a, R.id.pass, "Q7K2M");
        a.findViewById(R.id.boot_button).performClick();
        assertEquals(string(R.string.error_invalid_password), error(a, R.id.email));
        assertEquals(string(R.string.error_invalid_code), error(a, R.id.pass));
        assertEquals("no", site.getMember(QUYNH).get("activated"));
    }

    @Test
    public void changePasswordRefusesEmptyShortDifferingAndAWrongOldPassword() throws Exception {
        signIn(LINH, "linh1234");
        ForgotPasswordActivity a = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        a.findViewById(R.id.forgot_password_button).performClick();
        assertEquals(string(R.string.error_field_required), error(a, R.id.newpass1));
        type(a, R.id.newpass1, "abc");
        type(a, R.id.newpass2, "abcdef");
        a.findViewById(R.id.forgot_password_button).performClick();
        assertEquals(string(R.string.error_invalid_password), error(a, R.id.newpass1));
        assertEquals(string(R.string.error_invalid_confirm_password), error(a, R.id.newpass2));

        LoginActivity.setCookies("em=" + LINH + "; pw=stale123");
        ForgotPasswordActivity b = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        type(b, R.id.newpass1, "linh5678");
        type(b, R.id.newpass2, "linh5678");
        b.findViewById(R.id.forgot_password_button).performClick();
        waitFor(() -> error(b, R.id.newpass1) != null);
        assertEquals(string(R.string.error_incorrect_password), error(b, R.id.newpass1));
        assertFalse(b.isFinishing());
        assertEquals("linh1234", site.getMember(LINH).get("password"));
    }
}
