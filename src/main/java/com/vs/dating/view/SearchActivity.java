/*
 * Runs the search form. Each of the four buttons builds a Search from the form, stores it in
 * MainActivity's static fields with a search type code and returns RESULT_OK. When MainActivity
 * already holds a search, the form is refilled from it on open. setSearchInfo and renderSearchInfo
 * mirror each other field by field, so a new field needs both. Spinners are stored as positions,
 * except state, which is stored as its text and mapped back to a position through getIndexOfState.
 */
package com.vs.dating.view;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.vs.dating.R;
import com.vs.dating.model.Filter;
import com.vs.dating.model.Search;

import java.util.Arrays;

public class SearchActivity extends Activity implements View.OnClickListener {
	private Button searchButton;
	private Button searchEmailButton;
	private Button searchNameButton;
	private Button searchIDButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		searchButton = (Button)findViewById(R.id.search_button);
		searchButton.setOnClickListener(this);
		
		searchEmailButton = (Button)findViewById(R.id.searchEmail_button);
		searchEmailButton.setOnClickListener(this);
		
		searchNameButton = (Button)findViewById(R.id.searchName_button);
		searchNameButton.setOnClickListener(this);
		
		searchIDButton = (Button)findViewById(R.id.searchProfileID_button);
		searchIDButton.setOnClickListener(this);
		
		
		
		// Default age range positions 0 and 17 are set before renderSearchInfo, so a saved search
		// overrides them.
		Spinner spinnerFromAge = (Spinner)findViewById(R.id.fromAge);	
		spinnerFromAge.setSelection(0);
		
		Spinner spinnerToAge = (Spinner)findViewById(R.id.toAge);	
		spinnerToAge.setSelection(17);
		
		// A search stored by an earlier visit is restored into the form.
		if(MainActivity.search != null){
			renderSearchInfo();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.search_button:
			// The type codes are 0 for the main search, 1 email, 2 name and 3 profile ID, passed
			// to Search.setFunction.
			setSearchInfo(0);
			// The caller gets its own intent back; the search itself travels through
			// MainActivity's static fields.
			this.setResult(RESULT_OK, getIntent());
			finish();	
			break;
		case R.id.searchEmail_button:
			setSearchInfo(1);
			this.setResult(RESULT_OK, getIntent());
			finish();
			break;
		case R.id.searchName_button:
			setSearchInfo(2);
			this.setResult(RESULT_OK, getIntent());
			finish();
			break;
		case R.id.searchProfileID_button:
			setSearchInfo(3);
			this.setResult(RESULT_OK, getIntent());
			finish();
			break;
		}	
	}
	
	private void setSearchInfo(int type) {
		Search search = new Search(Filter.ENGLISH);
		// State position 0 stores an empty string; any other position stores the shown text.
		int state = ((Spinner)findViewById(R.id.state)).getSelectedItemPosition();
		search.setGender(((Spinner)findViewById(R.id.gender)).getSelectedItemPosition());
		search.setCountry(((Spinner)findViewById(R.id.country)).getSelectedItemPosition());
		search.setState(state == 0 ? "" : ((Spinner)findViewById(R.id.state)).getSelectedItem().toString());
		search.setCity(((EditText)findViewById(R.id.city)).getText().toString());
		search.setAgeFrom(((Spinner)findViewById(R.id.fromAge)).getSelectedItemPosition());
		search.setAgeTo(((Spinner)findViewById(R.id.toAge)).getSelectedItemPosition());
		search.setOrderBy(((Spinner)findViewById(R.id.order_by)).getSelectedItemPosition());
		search.setPixStatus(((CheckBox)findViewById(R.id.chkPix)).isChecked());
		search.setEmail(((EditText)findViewById(R.id.email)).getText().toString());
		search.setName(((EditText)findViewById(R.id.name)).getText().toString());
		search.setProfileId(((EditText)findViewById(R.id.profileID)).getText().toString());
		search.setFunction(type);
		// Page resets to 1 so a new search starts from the first page of results.
		MainActivity.isSearch = true;
		MainActivity.search = search;	
		MainActivity.currentPage = 1;
	}
	
	private void  renderSearchInfo()
	{
		// Restores every field setSearchInfo writes; state text is turned back into a position
		// through getIndexOfState.
		Search search = MainActivity.search;
		((Spinner)findViewById(R.id.gender)).setSelection(search.getGender());
		((Spinner)findViewById(R.id.country)).setSelection(search.getCountry());
		((Spinner)findViewById(R.id.state)).setSelection(getIndexOfState(search.getState()));
		((EditText)findViewById(R.id.city)).setText(search.getCity());
		((Spinner)findViewById(R.id.fromAge)).setSelection(search.getAgeFrom());
		((Spinner)findViewById(R.id.toAge)).setSelection(search.getAgeTo());
		((Spinner)findViewById(R.id.order_by)).setSelection(search.getOrderBy());
		((CheckBox)findViewById(R.id.chkPix)).setChecked(search.getPixStatus());
		((EditText)findViewById(R.id.email)).setText(search.getEmail());
		((EditText)findViewById(R.id.name)).setText(search.getName());
		((EditText)findViewById(R.id.profileID)).setText(search.getProfileId());
		
	}
	
	/**
	 * indexOf gives -1 when the text is not in the array.
	 */
	private int getIndexOfState(String sSelectedState){
		String[] states = getResources().getStringArray(R.array.state_search);
		return Arrays.asList(states).indexOf(sSelectedState);
	}
}
