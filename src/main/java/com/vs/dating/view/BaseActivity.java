/*
 * Serves as the shared base for action-bar screens. It sets up a process-wide image loader and
 * display options, locks portrait orientation, and builds an options menu whose items are shown or
 * hidden by LoginActivity's sign-in state. onCreateOptionsMenu stores the menu items in fields,
 * adds a hidden home spinner, and then calls the loadMainContent hook, so a subclass loads its
 * content only after the menu exists. Menu actions launch other screens with request codes, and
 * any result that returns re-syncs the login-dependent items. The static displayImage and
 * clearCacheImage helpers let other classes use the same loader and caches.
 */
package com.vs.dating.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.vs.dating.R;

public class BaseActivity extends ActionBarActivity {

    /**
     * Static, so it is shared by every instance and by the static helpers below.
     * ImageLoader.getInstance returns the library's single loader.
     */
    protected static ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Rebuilt in each subclass's onCreate. The static displayImage helpers read it, so they depend
     * on at least one BaseActivity having been created first.
     */
    protected static DisplayImageOptions options;

    protected MenuItem searchItem;
    protected MenuItem refreshItem;
    protected MenuItem loginItem;
    protected MenuItem logoutItem;
    protected MenuItem logonMyItem;
    protected MenuItem myMessage;
    protected MenuItem myMainPix;
    protected MenuItem myMultiPix;
    protected MenuItem sendMail;
    protected MenuItem changePassword;
    protected MenuItem updateProfile;
    protected MenuItem registerProfile;
    protected MenuItem bootProfile;
    
    private Activity currentActivity;
    /**
     * Set by the refresh menu item and by refreshAction. Subclasses read and reset it through
     * isRefreshData and setRefreshData.
     */
    private boolean isRefresh = false;
    private boolean isLoadFromDB = false;
    /**
     * An invisible spinner laid over the content. The action-bar home button opens its dropdown
     * through performClick.
     */
    private Spinner spinnerHome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Guarded so the shared static loader is initialised once, by whichever subclass is
        // created first.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        // Uses placeholders for empty URIs and failures, memory and disc caching, and RGB_565
        // bitmaps, which take 2 bytes per pixel instead of ARGB_8888's 4.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.pink)));
        // The up arrow does not navigate up. onOptionsItemSelected routes android.R.id.home to the
        // filter spinner.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored so the spinner listener can tell whether the current screen is a MainActivity.
        currentActivity = this;
        
        //home button
        createSpinner();

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // These fields are filled only here. updateLoginMenu and logoutAction dereference them, so
        // both need the menu to have been created first.
        searchItem = menu.findItem(R.id.menu_search);
        refreshItem = menu.findItem(R.id.menu_refresh);
        loginItem = menu.findItem(R.id.menu_login);
        logoutItem = menu.findItem(R.id.menu_logout);
        logonMyItem = menu.findItem(R.id.menu_sign_on);
        myMessage = menu.findItem(R.id.menu_my_message);
        myMainPix = menu.findItem(R.id.menu_main_pix);
        myMultiPix = menu.findItem(R.id.menu_multi_pix);
        sendMail = menu.findItem(R.id.menu_sendmail);
        changePassword = menu.findItem(R.id.menu_change_password);
        updateProfile = menu.findItem(R.id.menu_update_profile);
        registerProfile = menu.findItem(R.id.menu_register_profile);
        bootProfile = menu.findItem(R.id.menu_boot_profile);

        // Send mail menu is hidden
        sendMail.setVisible(false);
        
        // Runs only after every item has been found. Visibility follows LoginActivity.isLogin().
        updateLoginMenu();

        // Search and refresh stay visible only on MainActivity and its subclasses.
        if (!(this instanceof MainActivity)) {
            searchItem.setVisible(false);
            refreshItem.setVisible(false);
        }
        
        // Called last, once the menu items exist. It runs each time the options menu is created,
        // and subclasses override it to fill their content.
        loadMainContent();
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Each launched screen gets its own request code (4, 5, 8, 9, 10, 11, 12, 13). The
        // onActivityResult here ignores the code, so only an overriding subclass can tell the
        // results apart.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Opens the hidden spinner's dropdown as the home action.
                spinnerHome.performClick();
                break;
            case R.id.menu_search: // Search menu
                startActivityForResult(new Intent(this, SearchActivity.class), 5);
                break;
            case R.id.menu_refresh: // Refresh menu
                // Set here as well as in the base refreshAction, so overrides that skip super
                // still see the flag.
                isRefresh = true;
                refreshAction();
                break;
            case R.id.menu_login:
                loginAction();
                break;
            case R.id.menu_logout:
                logoutAction();
                break;
            case R.id.menu_sign_on:
                // A single toggle item: it signs out when signed in and opens sign-in otherwise.
                if (LoginActivity.isLogin())
                    logoutAction();
                else
                    loginAction();
                break;
            case R.id.menu_my_message:
                startActivityForResult(new Intent(this, MessageActivity.class), 5);
                break;
            case R.id.menu_update_profile:
                startActivityForResult(new Intent(this, UpdateProfileActivity.class), 10);
                break;
            case R.id.menu_main_pix:
                startActivityForResult(new Intent(this, MainPixActivity.class), 8);
                break;
            case R.id.menu_multi_pix:
                startActivityForResult(new Intent(this, MultiPixActivity.class), 9);
                break;
            case R.id.menu_change_password:
                // The change-password entry opens ForgotPasswordActivity.
                startActivityForResult(new Intent(this, ForgotPasswordActivity.class), 12);
                break;
            case R.id.menu_register_profile:
                startActivityForResult(new Intent(this, RegisterProfileActivity.class), 11);
                break;
            case R.id.menu_boot_profile:
                startActivityForResult(new Intent(this, BootProfileActivity.class), 13);
                break;
            case R.id.menu_my_settings:
                startActivityForResult(new Intent(this, SettingsActivity.class), 4);
                break;
            default:
                // Unknown items go to the superclass, which decides the return value.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reads no result data and ignores both codes. It only re-syncs the login-dependent items
        // after any launched screen returns.
        updateLoginMenu();
    }
    
    /**
     * An empty hook that onCreateOptionsMenu calls once the menu is ready.
     */
    protected void loadMainContent() {
    }

    /**
     * Defaults to false. Nothing in this class calls it; subclasses override it.
     */
    protected boolean onClose() {
        return false;
    }

    protected boolean isAlwaysExpanded() {
        return false;
    }

    /**
     * Uses two mirrored branches. Signed in: login, register and boot are hidden; logout,
     * messages, pictures, password and profile update are shown; the toggle reads "sign out".
     * Signed out: the reverse, and the toggle reads "sign in".
     */
    public void updateLoginMenu() {
        if (LoginActivity.isLogin()) {
            loginItem.setVisible(false);
            logoutItem.setVisible(true);
            myMessage.setVisible(true);
            myMainPix.setVisible(true);
            myMultiPix.setVisible(true);
            changePassword.setVisible(true);
            registerProfile.setVisible(false);
            bootProfile.setVisible(false);
            updateProfile.setVisible(true);
            
            logonMyItem.setTitle(getResources().getText(R.string.action_sign_out));
        } else {
            loginItem.setVisible(true);
            logoutItem.setVisible(false);
            myMessage.setVisible(false);
            myMainPix.setVisible(false);
            myMultiPix.setVisible(false);
            changePassword.setVisible(false);
            registerProfile.setVisible(true);
            bootProfile.setVisible(true);
            updateProfile.setVisible(false);
            
            logonMyItem.setTitle(getResources().getText(R.string.action_sign_in));
        }
    }

    protected void loginAction() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, 3);
    }

    /**
     * Applies the signed-out menu state directly, then clears the stored login status through
     * LoginActivity.
     */
    private void logoutAction() {
        // show/hide menu
        loginItem.setVisible(true);
        logoutItem.setVisible(false);
        myMessage.setVisible(false);
        myMainPix.setVisible(false);
        myMultiPix.setVisible(false);
        changePassword.setVisible(false);
        registerProfile.setVisible(true);
        bootProfile.setVisible(true);
        updateProfile.setVisible(false);
        
        logonMyItem.setTitle(getResources().getText(R.string.action_sign_in));
        
        // clear login info
        LoginActivity.setLoginStatus(false);

        // From any other screen, returns to MainActivity. FLAG_ACTIVITY_CLEAR_TOP drops the
        // activities above an existing MainActivity in the task, and this screen finishes too.
        if (!(this instanceof MainActivity)) {
            Intent intentMain = new Intent(this, MainActivity.class);
            intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentMain);
            finish();
        }
    }

    public boolean isRefreshData() {
        return isRefresh;
    }

    public void setRefreshData(boolean status) {
        isRefresh = status;
    }

    public boolean isLoadFromDB() {
        return isLoadFromDB;
    }

    public void setLoadFromDB(boolean isLoad) {
        this.isLoadFromDB = isLoad;
    }

    /**
     * The default only marks a refresh. Subclasses override it to reload their data.
     */
    protected void refreshAction() {
        isRefresh = true;
    }

    public static void displayImage(String urlImage, ImageView imgView) {
        imageLoader.displayImage(urlImage, imgView, options);
    }

    /**
     * progressBar is final because the anonymous listener captures it. The bar is shown when
     * loading starts and hidden on both failure and completion, so it does not stay up after an
     * error.
     */
    public static void displayImage(String urlImage, ImageView imgView, final ProgressBar progressBar) {
        imageLoader.displayImage(urlImage, imgView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Removes the URL from both the memory and disc caches, so the next displayImage fetches the
     * image again.
     */
    public static void clearCacheImage(String urlImage) {
        MemoryCacheUtil.removeFromCache(urlImage, imageLoader.getMemoryCache());
        DiscCacheUtil.removeFromCache(urlImage, imageLoader.getDiscCache());
    }
    
    private void createSpinner() {
        // Created on each menu creation and placed over the layout through addContentView. It is
        // kept invisible so that only its dropdown appears.
        spinnerHome = new Spinner(this);
        String[] filters = getResources().getStringArray(R.array.main_filter);
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, filters);

        spinnerHome.setAdapter(spinnerArrayAdapter);
        addContentView(spinnerHome, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        final String prompt = getString(R.string.filter_prompt);
        spinnerHome.setPrompt(prompt);
        spinnerHome.setVisibility(View.INVISIBLE);
        // Entry 0 is the idle entry, and the listener ignores it.
        spinnerHome.setSelection(0);
        
        spinnerHome.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    // On other screens, the chosen position goes to MainActivity as the HOME
                    // extra, with CLEAR_TOP. On MainActivity itself, the position is applied
                    // directly through setFunction. For example, picking entry 2 on a profile
                    // screen starts MainActivity with HOME=2.
                    if (!(currentActivity instanceof MainActivity)) {
                        Intent intent = new Intent(BaseActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(Constants.Extra.HOME, position);
                        BaseActivity.this.startActivity(intent);
                    } else { // if the activity is activated 
                        MainActivity main = (MainActivity) currentActivity;
                        main.setFunction(position);
                    }
                    // Back to the idle entry, so choosing the same filter again applies it again.
                    spinnerHome.setSelection(0);
                }
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

}
