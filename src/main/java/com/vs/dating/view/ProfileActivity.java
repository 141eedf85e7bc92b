/*
 * Shows another member's profile: a picture pager with previous and next arrows, the profile's
 * text fields, a banner ad and a way to message the member. The member is named by an "id" extra
 * or, when that is absent, an "email" extra, and loadMainContent passes whichever one is present
 * to MyProfileController. Until refeshProfileDetail receives a MyProfile, the pager shows one
 * page, which is the main picture URL when an id was given. refeshProfileDetail then swaps in the
 * profile's picture list and fills the fields. The arrows and the pager share imageUrls and
 * position, and the arrow images are worked out again after each arrow tap.
 */
package com.vs.dating.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.vs.dating.R;
import com.vs.dating.controller.MyProfileController;
import com.vs.dating.controller.SearchController;
import com.vs.dating.model.MyProfile;

import java.util.List;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Starts with one slot so the pager has a page before the details arrive. When only an email
	 * is given, the slot stays null.
	 */
	private String[] imageUrls = new String[1];
	private ViewPager pager;
	private ProgressDialog progressDialog;
	private String profileId;
	private String email;

	private ImageView previousButton;
	private ImageView nextButton;
	private ImageView sendButton;
	private MyProfile profile;

	/**
	 * Page last reached through the arrow buttons.
	 */
	private int position = 0;

	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
	}

	@Override
	public void loadMainContent() {
		progressDialog = new ProgressDialog(this,
				AlertDialog.THEME_HOLO_DARK);
		progressDialog.setMessage(getResources().getString(R.string.loading));

		Intent intent = getIntent();
		profileId = intent.getStringExtra("id");

		// The email is read only when no id is given. The profile load below uses the email only
		// when it is non-empty.
		if (profileId != null) {
			imageUrls[0] = SearchController.getMainPictureURL(profileId);
		} else {
			email = intent.getStringExtra("email");
		}

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter(this, imageUrls));
		pager.setCurrentItem(position);

		this.previousButton = (ImageView) this.findViewById(R.id.previous_item);
		this.previousButton.setOnClickListener(this);

		this.nextButton = (ImageView) this.findViewById(R.id.next_item);
		this.nextButton.setOnClickListener(this);

		this.sendButton = (ImageView) this.findViewById(R.id.send_email);
		this.sendButton.setOnClickListener(this);

		loadAdmob();

		if (TextUtils.isEmpty(email)) {
			MyProfileController.loadMyProfile(this, profileId);
		} else {
			MyProfileController.loadMyProfileByEmail(this, email);
		}

	}

	/**
	 * Hiding swaps in a blank image, but the view stays clickable.
	 */
	private void setPreviousVisibility(boolean enable) {
		if (enable) {
			this.previousButton
					.setImageResource(R.drawable.ic_previous_item);
		} else {
			this.previousButton.setImageResource(R.drawable.ic_blank);
		}
	}

	public void loadAdmob() {
        // Create the adView
        adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

        LinearLayout layout = (LinearLayout)findViewById(R.id.adsLayout);

        // Add the adView to it
        layout.addView(adView);


        // Initiate a generic request to load it with an ad
        AdRequest adRequest = new AdRequest();
        adView.loadAd(adRequest);
	}

	private void setNextVisibility(boolean enable) {
		if (enable) {
			this.nextButton.setImageResource(R.drawable.ic_next_item);
		} else {
			this.nextButton.setImageResource(R.drawable.ic_blank);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.previous_item:
			// A tap past either end asks for an out-of-range page, which ViewPager clamps to the
			// first or last page.
			pager.setCurrentItem(pager.getCurrentItem() - 1);
			break;
		case R.id.next_item:
			pager.setCurrentItem(pager.getCurrentItem() + 1);
			break;
		case R.id.send_email:
			sendMessage();
			break;
		}
		// The arrow images follow the new page. With 3 pictures, page 0 hides previous, page 2
		// hides next, and page 1 shows both. With one picture both are hidden.
		if (v.getId() != R.id.send_email) {
			position = pager.getCurrentItem();

			if (imageUrls.length > 1) {
				if (position == 0) {
					setPreviousVisibility(false);
					setNextVisibility(true);
				} else if (position == imageUrls.length - 1) {
					setPreviousVisibility(true);
					setNextVisibility(false);
				} else {
					setPreviousVisibility(true);
					setNextVisibility(true);
				}
			} else {
				setPreviousVisibility(false);
				setNextVisibility(false);
			}
		}

	}

	public void refeshProfileDetail(MyProfile profile) {
		this.profile = profile;
		List<String> imageUrlList = profile.getImageUrls();
		// A null list keeps the current array, so the pager still shows the first main picture.
		if (imageUrlList != null) {
			imageUrls = imageUrlList.toArray(new String[0]);
		}

		// Uses the first page's arrow state: with several pictures, previous is hidden and next is
		// shown.
		if (imageUrls == null || imageUrls.length <= 1) {
			setPreviousVisibility(false);
			setNextVisibility(false);
		} else {
			setPreviousVisibility(false);
			setNextVisibility(true);
		}

		((TextView) this.findViewById(R.id.id)).setText(profile.getId());
		((TextView) this.findViewById(R.id.name)).setText(profile.getName());
		((TextView) this.findViewById(R.id.gender)).setText(profile.getGender());
		((TextView) this.findViewById(R.id.age)).setText(profile.getAge());
		((TextView) this.findViewById(R.id.city)).setText(profile.getCity());
		((TextView) this.findViewById(R.id.country)).setText(profile
				.getCountry());
		((TextView) this.findViewById(R.id.religion)).setText(profile
				.getReligion());
		((TextView) this.findViewById(R.id.education)).setText(profile
				.getEducation());
		((TextView) this.findViewById(R.id.smoker)).setText(profile.getSmoker());
		((TextView) this.findViewById(R.id.drink)).setText(profile.getDrink());
		((TextView) this.findViewById(R.id.body)).setText(profile.getBody());
		((TextView) this.findViewById(R.id.status)).setText(profile.getStatus());
		((TextView) this.findViewById(R.id.height))
				.setText(profile.getHeight());
		((TextView) this.findViewById(R.id.weight))
				.setText(profile.getWeight());
		((TextView) this.findViewById(R.id.target)).setText(profile.getTarget());

		((TextView) this.findViewById(R.id.hobbies)).setText(profile
				.getHobbies());
		((TextView) this.findViewById(R.id.yourself)).setText(profile
				.getYourself());
		((TextView) this.findViewById(R.id.lookingfor)).setText(profile
				.getLookingfor());

		((TextView) this.findViewById(R.id.ipAndPostedBy)).setText(profile.getIpAndPostedBy());
		((TextView) this.findViewById(R.id.updatedBy)).setText(profile.getUpdatedBy());

		// A new adapter is needed because imageUrls may now be a different array.
		pager.setAdapter(new ImagePagerAdapter(this, imageUrls));
	}

	public void showLoadingData(boolean show) {
		if (show) {
			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.show();
			}
		} else {
			progressDialog.dismiss();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// sendMail and searchItem are inherited menu items; this screen shows send-mail and hides
		// search.
		sendMail.setVisible(true);
		searchItem.setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.menu_sendmail:
			sendMessage();
			break;
		}
		// Returns true for every item, after the superclass has handled it.
		return true;
	}

	private void sendMessage() {
		// Sending a message needs a login; without one, the login screen opens instead. The
		// profile passed is the one stored by refeshProfileDetail.
		if (LoginActivity.isLogin()) {
			Intent intent = new Intent(this,
					SendMessageActivity.class);
			intent.putExtra(Constants.Extra.PROFILE, profile);
			// Request codes 14 and 1 tell the two screens apart when their results come back.
			startActivityForResult(intent, 14);
		} else {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, 1);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The caller gets result code 123 when the user leaves with the back key.
			setResult(123);
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

}
