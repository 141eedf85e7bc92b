/*
 * Lets the member view and edit their profile. loadMainContent fills each spinner from a string
 * array, then LoadProfileTask fetches the profile in the background and copies it into the form.
 * On the update button, username, age and city are validated. If they pass, the form is copied
 * back into the loaded profile and UpdateProfileTask sends it, with a toast reporting the outcome.
 * setValue and getValue convert between stored values and spinner positions through the MyProfile
 * lists, except for the state spinner, which uses its own resource array. The profile and the
 * progress dialog are shared between both tasks and the click handler.
 */
package com.vs.dating.view;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.vs.dating.R;
import com.vs.dating.model.MyProfile;
import com.vs.dating.utils.HttpUtils;
import com.vs.dating.utils.Utils;
import com.vs.dating.webservice.VietLoveWS;

import java.util.Arrays;
import java.util.List;

public class UpdateProfileActivity extends BaseActivity implements View.OnClickListener {

	private ProgressDialog progressDialog;
	/**
	 * Set only when LoadProfileTask succeeds. While it is null, updateProfile refuses to send.
	 */
	private MyProfile profile;
	
	/**
	 * The three inputs that onClick validates before saving.
	 */
	private EditText username;
	private EditText age;
	private EditText city;
	
	private Button updateButton;
	private Button deleteButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		
		// loadMainContent looks up views by id, so it needs this layout to be set first.
		setContentView(R.layout.activity_update_profile);
	}

	@Override
	public void loadMainContent() {
		// Spinner positions index into the MyProfile lists in setValue and getValue, so each array
		// must keep the same order and length as its list.
		updateSpinnerStyle(R.id.gender, R.array.gender_filter);
		updateSpinnerStyle(R.id.state, R.array.state_search);
		updateSpinnerStyle(R.id.country, R.array.country_search);
		updateSpinnerStyle(R.id.religion, R.array.religion_search);
		updateSpinnerStyle(R.id.education, R.array.education_search);
		
		updateSpinnerStyle(R.id.smoke, R.array.smoke_search);
		updateSpinnerStyle(R.id.drink, R.array.drink_search);
		updateSpinnerStyle(R.id.status, R.array.status_search);
		updateSpinnerStyle(R.id.body, R.array.body_search);
		updateSpinnerStyle(R.id.height, R.array.height_search);
		updateSpinnerStyle(R.id.weight, R.array.weight_search);
		
		// Must exist before loadProfile, which shows it.
		progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
		progressDialog.setMessage(getResources().getString(R.string.loading));
		
		loadProfile();
		
		updateButton = (Button) findViewById(R.id.update_button);
		updateButton.setOnClickListener(this);
		
		username = (EditText) findViewById(R.id.username);
		age = (EditText) findViewById(R.id.age);
		city = (EditText) findViewById(R.id.city);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.update_button:
				// Old errors are cleared first. focusView ends on the last field flagged, in the
				// order username, age, city. Example: an empty username and an empty city focus
				// city.
				boolean cancel = false;
				View focusView = null;
				String sUsername = username.getText().toString();
				String sAge = age.getText().toString();
				String sCity = city.getText().toString();
				
				username.setError(null);
				age.setError(null);
				city.setError(null);
				
				if (TextUtils.isEmpty(sUsername)) {
					username.setError(getString(R.string.error_field_required));
				    focusView = username;
				    cancel = true;
				}
				
				if (TextUtils.isEmpty(sAge)) {
					age.setError(getString(R.string.error_field_required));
				    focusView = age;
				    cancel = true;
				} else if (!Utils.validAge(sAge)) {
					age.setError(getString(R.string.error_valid_age));
				    focusView = age;
				    cancel = true;
				}
				
				if (TextUtils.isEmpty(sCity)) {
					city.setError(getString(R.string.error_field_required));
				    focusView = city;
				    cancel = true;
				}
				
				if (cancel) {
					focusView.requestFocus();
				} else {
					updateProfile();
				}				
				break;
			default:
				break;
		}
	}
	
	private void loadProfile() {
		showProgress(true);
		LoadProfileTask task = new LoadProfileTask();
		task.execute();
	}

	private class LoadProfileTask extends AsyncTask<Void, Void, MyProfile> {

		@Override
		protected MyProfile doInBackground(Void... args) {
			MyProfile myProfile = null;
			try {
				myProfile = HttpUtils.loadMyProfile();
			} catch (Exception e) {
				VietLoveWS.exceptionLog(e);
			}
			return myProfile;
		}

		@Override
		protected void onPostExecute(MyProfile myprofile) {
			if (myprofile != null) {
				profile = myprofile;
				setValueToControl(myprofile);
			}			
			// The progress dialog is hidden whether the load succeeded or not.
			showProgress(false);
		}

	}
	
	private void updateProfile() {
		if (profile == null) {
			// The member's profile did not load, so there is nothing to save it into.
			Toast.makeText(this, R.string.profile_update_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		// Reuses the shared dialog with the "updating" text instead of the loading text.
		progressDialog.setMessage(getResources().getString(R.string.updating));
		showProgress(true);
		// Must run before execute so the task sends the edited values and not the loaded ones.
		setValueToProfile();
		
		UpdateProfileTask task = new UpdateProfileTask();
		task.execute(profile);
	}

	private class UpdateProfileTask extends AsyncTask<MyProfile, Void, String> {

		@Override
		protected String doInBackground(MyProfile... args) {
			// Stays "Error" when the server call returns false or throws. On success it holds the
			// profile id, which onPostExecute only compares against "Error".
			String result = "Error";
			try {
				if (HttpUtils.updateProfile(args[0])) {
					result = args[0].getId();
				}
			} catch (Exception e) {
				// result stays "Error", which onPostExecute reports
			}
			return result;
		}

		@Override
		protected void onPostExecute(String id) {
			if (!"Error".equals(id)) {
				String message = UpdateProfileActivity.this.getResources().getString(R.string.profile_updated);
				Toast.makeText(UpdateProfileActivity.this, message, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(UpdateProfileActivity.this, R.string.profile_update_fail, Toast.LENGTH_SHORT).show();
			}
			showProgress(false);
		}

	}
	
	/**
	 * Uses the black item layout for the closed spinner and the dropdown layout for its open list.
	 */
	private void updateSpinnerStyle (int id, int array) {
		Spinner spinner = (Spinner) findViewById(id);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, array, R.layout.spinner_item_black);
	    adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
	    
	    spinner.setAdapter(adapter);
	}
	
	private void setValueToControl(MyProfile profile) {		
		setValue (R.id.username, profile.getName());
		setValue (R.id.email, profile.getEmail());
		setValue (R.id.gender, profile.getGender());
		setValue (R.id.age, profile.getAge());
		setValue (R.id.job, profile.getJob());
		setValue (R.id.city, profile.getCity());
		setValue (R.id.state, profile.getState());
		setValue (R.id.zipCode, profile.getZipcode());
		setValue (R.id.country, profile.getCountry());
		
		setValue (R.id.religion, profile.getReligion());
		setValue (R.id.education, profile.getEducation());
		setValue (R.id.smoke, profile.getSmoker());
		setValue (R.id.drink, profile.getDrink());
		setValue (R.id.body, profile.getBody());
		setValue (R.id.status, profile.getStatus());
		setValue (R.id.height, profile.getHeight());
		setValue (R.id.weight, profile.getWeight());
		setValue (R.id.target, profile.getTarget());
		setValue (R.id.free_time, profile.getHobbies());
		setValue (R.id.yourself, profile.getYourself());
		setValue (R.id.looking_for, profile.getLookingfor());		
	}
	
	/**
	 * Overwrites every listed field of the loaded profile, email included, with the form's current
	 * values.
	 */
	private void setValueToProfile () {
		profile.setName(getValue (R.id.username));
		profile.setEmail(getValue (R.id.email));
		profile.setGender(getValue (R.id.gender));
		profile.setAge(getValue (R.id.age));
		profile.setJob(getValue (R.id.job));
		profile.setCity(getValue (R.id.city));
		profile.setState(getValue (R.id.state));
		profile.setZipcode(getValue (R.id.zipCode));
		profile.setCountry(getValue (R.id.country));
		
		profile.setReligion(getValue (R.id.religion));
		profile.setEducation(getValue (R.id.education));
		profile.setSmoker(getValue (R.id.smoke));
		profile.setDrink(getValue (R.id.drink));
		profile.setBody(getValue (R.id.body));
		profile.setStatus(getValue (R.id.status));
		profile.setHeight(getValue (R.id.height));
		profile.setWeight(getValue (R.id.weight));
		profile.setTarget(getValue (R.id.target));
		profile.setHobbies(getValue (R.id.free_time));
		profile.setYourself(getValue (R.id.yourself));
		profile.setLookingfor(getValue (R.id.looking_for));	
	}
	
	/**
	 * EditText is tested before TextView because it is a subclass. Spinners are positioned through
	 * getSelectedIndex.
	 */
	private void setValue(int id, String value) {
		View v = findViewById(id);
		if (v instanceof EditText) {
			((EditText) v).setText(value);
		} else if (v instanceof Spinner) {
			int postion = getSelectedIndex(id, value);
			((Spinner) v).setSelection(postion);
		} else if (v instanceof TextView) {
			((TextView) v).setText(value);
		}
	}
	
	/**
	 * Other view types yield "". Example: the gender spinner at position 1 returns
	 * MyProfile.GENDER_LIST.get(1).
	 */
	private String getValue(int id) {
		String value = "";
		View v = findViewById(id);
		
		// The state spinner stores its shown text, not a list value
		if (id == R.id.state) {
			value = (String) ((Spinner)v).getSelectedItem();
		}
		
		if (v instanceof EditText) {
			value = ((EditText) v).getText().toString();
		} else if (v instanceof Spinner && id != R.id.state) {
			int position = ((Spinner) v).getSelectedItemPosition();
			value = getSelectedValue(id, position);
		}
		
		return value;
	}
	
	/**
	 * Any id not listed returns position 0, the first entry.
	 */
	private int getSelectedIndex (int id, String value) {
		int index = 0;
		switch (id) {
		case R.id.gender:
			index = MyProfile.GENDER_LIST.indexOf(value);
			break;
		case R.id.height:
			index = MyProfile.HEIGHT_LIST.indexOf(value);
			break;
		case R.id.weight:
			index = MyProfile.WEIGHT_LIST.indexOf(value);
			break;
		case R.id.body:
			index = MyProfile.BODY_LIST.indexOf(value);
			break;
		case R.id.status:
			index = MyProfile.STATUS_LIST.indexOf(value);
			break;
		case R.id.country:
			index = MyProfile.COUNTRY_LIST.indexOf(value);
			break;
		case R.id.religion:
			index = MyProfile.RELIGION_LIST.indexOf(value);
			break;
		case R.id.education:
			index = MyProfile.EDUCATION_LIST.indexOf(value);
			break;
		case R.id.drink:
			index = MyProfile.DRINK_LIST.indexOf(value);
			break;
		case R.id.state:
			// Uses the spinner's own resource array, matching getValue, which stores the displayed
			// state text.
			index = getIndexOfState(value);
			break;
		case R.id.smoke:
			index = MyProfile.SMOKE_LIST.indexOf(value);
			break;
		default:
			break;
		}
		return index;
	}
	
	/**
	 * The inverse of getSelectedIndex. Any id not listed, state included, yields "".
	 */
	private String getSelectedValue (int id, int position) {
		String value = "";
		switch (id) {
		case R.id.gender:
			value = MyProfile.GENDER_LIST.get(position);
			break;
		case R.id.height:
			value = MyProfile.HEIGHT_LIST.get(position);
			break;
		case R.id.weight:
			value = MyProfile.WEIGHT_LIST.get(position);
			break;
		case R.id.body:
			value = MyProfile.BODY_LIST.get(position);
			break;
		case R.id.status:
			value = MyProfile.STATUS_LIST.get(position);
			break;
		case R.id.country:
			value = MyProfile.COUNTRY_LIST.get(position);
			break;
		case R.id.religion:
			value = MyProfile.RELIGION_LIST.get(position);
			break;
		case R.id.education:
			value = MyProfile.EDUCATION_LIST.get(position);
			break;
		case R.id.drink:
			value = MyProfile.DRINK_LIST.get(position);
			break;
		case R.id.smoke:
			value = MyProfile.SMOKE_LIST.get(position);
			break;
		default:
			break;
		}
		return value;
	}
	
	private int getIndexOfState (String state) {
		String[] states = getResources().getStringArray(R.array.state_search);
		List<String> listStates = Arrays.asList(states);
		return listStates.indexOf(state);
	}
	
	/**
	 * Show is skipped if the dialog is missing or already visible. Hide dismisses without a null
	 * check, so the dialog must already exist.
	 */
	public void showProgress (boolean show) {
		if (show) {
			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.show();
			}
		} else {
			progressDialog.dismiss();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog still on screen so its window is not left attached after the activity
		// is gone.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
