/*
 * Runs the registration screen: it checks the account fields when the register button is tapped,
 * copies every form field into one MyProfile and posts it on a background task. loadMainContent
 * fills the spinners from array resources, binds the input views and builds the progress dialog,
 * so it must run before any click reaches onClick. A passing check calls createProfile, which
 * shows the dialog, fills the shared profile field and starts CreateProfileTask. On success the
 * task opens BootProfileActivity with the email and closes this screen; on failure it marks the
 * email field.
 */
package com.vs.dating.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.vs.dating.R;
import com.vs.dating.model.MyProfile;
import com.vs.dating.utils.HttpUtils;
import com.vs.dating.utils.Utils;
import com.vs.dating.webservice.VietLoveWS;

import java.util.Arrays;

public class RegisterProfileActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Built in loadMainContent; showProgress(false) dismisses it with no null check, so that setup
	 * must already have run.
	 */
	private ProgressDialog progressDialog;
	private EditText username, password, email, age, phone, city;
	private EditText confirmPassword;
	private Spinner gender;
	private Button registerButton;
	/**
	 * One instance for the whole screen; each register tap overwrites its fields in
	 * setValueToProfile before the task reads it.
	 */
	private MyProfile profile = new MyProfile();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_profile);

	}

	@Override
	public void loadMainContent() {
		// Each spinner gets an adapter over its string array, so position N maps to the array's
		// Nth entry; onClick treats gender position 0 as nothing chosen.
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
		username = (EditText)findViewById(R.id.username);
		username.requestFocus();
		email = (EditText)findViewById(R.id.email);
		password = (EditText)findViewById(R.id.password);
		confirmPassword = (EditText)findViewById(R.id.password_confirm);
		age = (EditText)findViewById(R.id.age);
		phone = (EditText)findViewById(R.id.phone);
		city = (EditText)findViewById(R.id.city);
		gender = (Spinner)findViewById(R.id.gender);
		registerButton = (Button) findViewById(R.id.register_button);
		registerButton.setOnClickListener(this);
		progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
		
		progressDialog.setMessage("Creating...");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_button:
			// Every check below runs even after one fails, so all bad fields show errors at once;
			// focusView keeps the last failing field, e.g. an empty username and an empty city
			// leave focus on city.
			boolean cancel = false;
			View focusView = null;

			String sUsername = username.getText().toString();
			String sEmail = email.getText().toString();
			String sPassword = password.getText().toString();
			String sConfirmPassword = confirmPassword.getText().toString();
			String sAge = age.getText().toString();
			String sPhone = phone.getText().toString();
			String sCity = city.getText().toString();
			
			// Errors from the previous tap are cleared first so a corrected field loses its
			// marker.
			username.setError(null);
			email.setError(null);
			
			password.setError(null);
			confirmPassword.setError(null);
			age.setError(null);
			phone.setError(null);
			city.setError(null);
			
			if(TextUtils.isEmpty(sUsername)){
				username.setError(getString(R.string.error_field_required));
				focusView = username;
				cancel = true;
			}
			
			if(TextUtils.isEmpty(sEmail)){
				email.setError(getString(R.string.error_field_required));
				focusView = email;
				cancel = true;
			} else if(!Utils.validEmail(sEmail)){
				email.setError(getString(R.string.error_invalid_password));
				focusView = email;
				cancel = true;
			}
			
			if(TextUtils.isEmpty(sPassword)){
				password.setError(getString(R.string.error_field_required));
				focusView = password;
				cancel = true;
			} else if(sPassword.length() < 4){
				password.setError(getString(R.string.error_invalid_password));
				focusView = password;
				cancel = true;
			}
			
			// The match is only compared when both fields hold text; a filled password with an
			// empty confirm field passes this check.
			if(!TextUtils.isEmpty(sPassword) && !TextUtils.isEmpty(sConfirmPassword)
					&& !sPassword.equals(sConfirmPassword)){
				confirmPassword.setError(getString(R.string.error_invalid_confirm_password));
				focusView = confirmPassword;
				cancel = true;
			}
			
			// Position 0 of the gender spinner counts as no choice.
			if(gender.getSelectedItemPosition() == 0){
				age.setError(getString(R.string.error_gender_required));
				gender.setPrompt(getString(R.string.error_gender_required));
				focusView = gender;
				cancel = true;
			}
			
			if(TextUtils.isEmpty(sAge)){
				age.setError(getString(R.string.error_field_required));
				focusView = age;
				cancel = true;
			}  else if(!Utils.validAge(sAge)){
				age.setError(getString(R.string.error_valid_age));
				focusView = age;
				cancel = true;
			}
			
			// Phone is optional and is checked only when something was typed.
			if(!TextUtils.isEmpty(sPhone) && !Utils.validPhone(sPhone)){
				phone.setError(getString(R.string.error_valid_phone));
				focusView = phone;
				cancel = true;
			}
			
			if(TextUtils.isEmpty(sCity)){
				city.setError(getString(R.string.error_field_required));
				focusView = city;
				cancel = true;
			}
			
			// Each branch that sets cancel also sets focusView, so it is non-null here.
			if(cancel){
				focusView.requestFocus();
			} else {
				createProfile();
			}
			break;

		default:
			break;
		}
	}

	private void createProfile() {
		// The profile is filled on the UI thread, because setValueToProfile reads views, and it is
		// filled before execute so the task sees the current form.
		showProgress(true);
		setValueToProfile();
		new CreateProfileTask().execute(profile);
	}
	
	/**
	 * The closed spinner uses the black item layout and the open list a separate dropdown layout.
	 */
	private void updateSpinnerStyle(int spinnerId, int array){
		Spinner spn = (Spinner)findViewById(spinnerId);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, array, R.layout.spinner_item_black);
		adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
		spn.setAdapter(adapter);
	}
	
	/**
	 * Each field is read by view id through getValue; an id with no matching EditText or Spinner
	 * yields "".
	 */
	private void setValueToProfile(){
		profile.setName(getValue(R.id.username));
		profile.setEmail(getValue(R.id.email));
		profile.setPassword(getValue(R.id.password));
		profile.setGender(getValue(R.id.gender));
		profile.setAge(getValue(R.id.age));
		profile.setPhone(getValue(R.id.phone));
		profile.setJob(getValue(R.id.job));
		profile.setCity(getValue(R.id.city));
		profile.setState(getValue(R.id.state));
		profile.setZipcode(getValue(R.id.zipCode));
		profile.setCountry(getValue(R.id.country));
		profile.setReligion(getValue(R.id.religion));
		profile.setEducation(getValue(R.id.education));
		profile.setSmoker(getValue(R.id.smoke));
		profile.setDrink(getValue(R.id.drink));
		profile.setBody(getValue(R.id.body));
		profile.setStatus(getValue(R.id.status));
		profile.setHeight(getValue(R.id.height));
		profile.setWeight(getValue(R.id.weight));
		profile.setTarget(getValue(R.id.target));
		profile.setHobbies(getValue(R.id.free_time));
		profile.setYourself(getValue(R.id.yourself));
		profile.setLookingfor(getValue(R.id.looking_for));
	}
	
	/**
	 * EditText gives its text, the state Spinner its shown text and any other Spinner its mapped
	 * value. Any other view, or no view, gives "".
	 */
	private String getValue(int id){
		String sValue = "";
		View view = findViewById(id);
		// State stores its shown text; the Spinner branch below excludes state so that text is
		// kept.
		if(id == R.id.state){
			sValue = (String)((Spinner)view).getSelectedItem();
		}
		if(view instanceof EditText){
			sValue = ((EditText)view).getText().toString();
		} else if(view instanceof Spinner && id != R.id.state){
			sValue = getSelectedValue(id, ((Spinner)view).getSelectedItemPosition());
		}
		return sValue;
	}
	
	/**
	 * Maps a spinner position to the entry at the same index in the matching MyProfile list, so
	 * each list must follow its array resource's order; e.g. gender at position 2 gives
	 * GENDER_LIST.get(2). Ids without a case give "".
	 */
	private String getSelectedValue(int id, int position){
		String sValue = "";
		switch (id) {
		case R.id.gender:
			sValue = MyProfile.GENDER_LIST.get(position);
			break;
		case R.id.height:
			sValue = MyProfile.HEIGHT_LIST.get(position);
			break;
		case R.id.weight:
			sValue = MyProfile.WEIGHT_LIST.get(position);
			break;
		case R.id.body:
			sValue = MyProfile.BODY_LIST.get(position);
			break;
		case R.id.status:
			sValue = MyProfile.STATUS_LIST.get(position);
			break;
		case R.id.country:
			sValue = MyProfile.COUNTRY_LIST.get(position);
			break;
		case R.id.religion:
			sValue = MyProfile.RELIGION_LIST.get(position);
			break;
		case R.id.education:
			sValue = MyProfile.EDUCATION_LIST.get(position);
			break;
		case R.id.drink:
			sValue = MyProfile.DRINK_LIST.get(position);
			break;
		case R.id.smoke:
			sValue = MyProfile.SMOKE_LIST.get(position);
			break;
		}
		return sValue;
	}
	
	/**
	 * Returns the profile email, or the "Error" sentinel when the site refuses or any exception is
	 * thrown.
	 */
	public class CreateProfileTask extends AsyncTask<MyProfile, Void, String>{

		@Override
		protected String doInBackground(MyProfile... params) {
			// "Error" is the failure result; it stays when createProfile returns false and is
			// reset when an exception is caught.
			String result = "Error";
			try {
				// params[0] is the shared profile filled by setValueToProfile.
				if(HttpUtils.createProfile(params[0])){
					result = params[0].getEmail();
				}
			} 
			catch (Exception e) {
				result = "Error";
				VietLoveWS.exceptionLog(e);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The dialog is closed before either branch so it never stays up after the request
			// ends.
			showProgress(false);
			if(!"Error".equals(result)){
				Toast.makeText(RegisterProfileActivity.this, 
						getResources().getString(R.string.profile_updated), 
						Toast.LENGTH_SHORT).show();
				// The email from doInBackground is passed on, then this screen finishes.
				startBootActivity(result);
				finish();
			} else {
				// Every failure path, including a caught exception, is shown as an email error on
				// the form.
				email.setError(getString(R.string.error_existed_email));
				email.requestFocus();
			}
		}
		
		@Override
		protected void onCancelled() {
			// Cancelling also closes the dialog.
			showProgress(false);
		};
	}
	
	private int getIndexOfState(String sSelectedState){
		String[] states = getResources().getStringArray(R.array.state_search);
		return Arrays.asList(states).indexOf(sSelectedState);
	}
	
	public void showProgress(boolean isShow){
		if (isShow) {
			// The show path skips a dialog that is already visible, so a second tap does not show
			// it twice.
			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.show();
			}
		} else {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * The email travels under Constants.Extra.EMAIL; the caller finishes this activity right after
	 * starting the next one.
	 */
	private void startBootActivity(String email){
		Intent intent = new Intent(this, BootProfileActivity.class);
		intent.putExtra(Constants.Extra.EMAIL, email);
		startActivityForResult(intent, 13);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is closed on destroy so it does not outlive the activity's window.
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
}
