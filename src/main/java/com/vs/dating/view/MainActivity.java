package com.vs.dating.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.vs.dating.R;
import com.vs.dating.controller.SearchController;
import com.vs.dating.model.Filter;
import com.vs.dating.model.Profile;
import com.vs.dating.model.Search;

import java.util.ArrayList;

/**
 * The profile list: the site's profiles by the home filter, or the results of the last search,
 * a page at a time. Pulling down goes to the previous page, pulling up to the next.
 */
public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	public static boolean isSearch = false;
	public static boolean isSearchByName = false;
	public static Search search;
	public static int currentPage = 1;

	private Filter filter = new Filter(Filter.ENGLISH);
	private PullToRefreshListView profileListView;
	private ArrayList<Profile> profileList = new ArrayList<Profile>();
	private ProgressDialog progressDialog;
	private boolean isPulled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// One profile a row of the list.
		Constants.System.ITEMPER_ROW = 1;
	}

	@Override
	protected void loadMainContent() {
		progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK);
		progressDialog.setMessage(getResources().getString(R.string.loading));

		profileListView = (PullToRefreshListView) findViewById(R.id.profileList);
		profileListView.setMode(PullToRefreshBase.Mode.BOTH);
		profileListView.setOnItemClickListener(this);
		profileListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (currentPage > 1) {
					currentPage--;
				}
				isPulled = true;
				loadProfiles();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Only a full page may have a next one.
				int pageSize = isSearch ? 100 : SearchController.MAX_PROFILE_ITEM;
				if (profileList.size() >= pageSize) {
					currentPage++;
				}
				isPulled = true;
				loadProfiles();
			}
		});

		setFunction(getIntent().getIntExtra(Constants.Extra.HOME, Filter.MAIN_PAGE_FUNCTION));
	}

	/**
	 * A home filter leaves search mode and starts again at page 1.
	 */
	public void setFunction(int function) {
		isSearch = false;
		isSearchByName = false;
		currentPage = 1;
		filter.setFunction(function);
		loadProfiles();
	}

	private void loadProfiles() {
		SearchController.loadProfiles(this, isSearch ? search.getQuery() : filter.getQuery(), currentPage);
	}

	@Override
	protected void refreshAction() {
		super.refreshAction();
		loadProfiles();
	}

	/**
	 * SearchActivity returns RESULT_OK with the search in the statics: 0 lists search.php, 2
	 * searchname2.php, 1 and 3 open the profile of the email or id entered.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 5 && resultCode == RESULT_OK && search != null) {
			Intent intent = new Intent(this, ProfileActivity.class);
			switch (search.getFunction()) {
			case 1:
				intent.putExtra("email", search.getEmail());
				startActivityForResult(intent, 6);
				break;
			case 3:
				intent.putExtra("id", search.getProfileId());
				startActivityForResult(intent, 6);
				break;
			default:
				isSearchByName = search.getFunction() == 2;
				loadProfiles();
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Profile profile = (Profile) parent.getItemAtPosition(position);
		if (profile != null) {
			Intent intent = new Intent(this, ProfileActivity.class);
			intent.putExtra("id", profile.getId());
			startActivityForResult(intent, 6);
		}
	}

	public void showLoadingData(boolean show) {
		// A pull shows the list's own indicator instead.
		if (isPulled) {
			return;
		}
		if (show) {
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		} else {
			progressDialog.dismiss();
		}
	}

	public void refeshProfileListAdapter(ArrayList<Profile> list) {
		profileList = list;
		profileListView.setAdapter(new ProfileListAdapter(this, list));
		profileListView.onRefreshComplete();
		isPulled = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
