/*
 * Binds a list of Profile rows to the profile_row layout. getView reuses recycled rows through a
 * ViewHolder kept in the view's tag, fills the text fields and the "more pictures" label, and
 * starts loading a tiny picture whose URL comes from the profile id. Row lookups and the count
 * come from the adapter's own profileList, which setData replaces.
 */
package com.vs.dating.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vs.dating.R;
import com.vs.dating.controller.SearchController;
import com.vs.dating.model.Profile;

import java.util.ArrayList;

public class ProfileListAdapter extends ArrayAdapter<Profile> {
	static class ViewHolder {
		protected TextView txtId;
		protected TextView txtName;
		protected TextView txtGender;
		protected TextView txtAge;
		protected TextView txtPlace;
		protected TextView txtView;
		protected TextView txtDate;
		protected TextView txtMorePix;
		protected ImageView imgPicture;
		protected ProgressBar progressBar;
	}

	/**
	 * Source for getView and getCount; setData swaps it out.
	 */
	private ArrayList<Profile> profileList;
	private Activity context;

	public ProfileListAdapter(Context context, ArrayList<Profile> objects) {
		super(context, R.layout.profile_row, objects);
		this.profileList = objects;
		this.context = (Activity) context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		ViewHolder viewHolder;
		// A new row is inflated once and its child views are cached in a ViewHolder tag, so
		// recycled rows skip findViewById.
		if (convertView == null) {
			LayoutInflater inflator = context.getLayoutInflater();
			view = inflator.inflate(R.layout.profile_row, null);
			// configure view holder
			viewHolder = new ViewHolder();
			viewHolder.txtName = (TextView) view
					.findViewById(R.id.name);
			viewHolder.txtGender = (TextView) view
					.findViewById(R.id.gender);
			viewHolder.txtAge = (TextView) view.findViewById(R.id.age);
			viewHolder.imgPicture = (ImageView) view.findViewById(R.id.picture);
			viewHolder.txtPlace = (TextView) view.findViewById(R.id.place);
			viewHolder.txtView = (TextView) view.findViewById(R.id.view);
			viewHolder.txtDate = (TextView) view.findViewById(R.id.date);
			viewHolder.txtMorePix = (TextView) view.findViewById(R.id.morePix);
			viewHolder.progressBar = (ProgressBar) view
					.findViewById(R.id.tiny_spinner);
			view.setTag(viewHolder);
		} else {
			view = convertView;
		}

		viewHolder = (ViewHolder) view.getTag();
		Profile profile = profileList.get(position);

		String id = profile.getId();

		viewHolder.txtName.setText(profile.getName());
		viewHolder.txtGender.setText(profile.getGender());
		viewHolder.txtAge.setText(profile.getAge());
		viewHolder.txtPlace.setText(profile.getPlace());
		viewHolder.txtView.setText(profile.getView());
		viewHolder.txtDate.setText(profile.getDate());

		// A recycled row must have the label cleared, or the previous profile's text would stay.
		if (!profile.isMorePix()) {
			viewHolder.txtMorePix.setText("");
		} else {
			viewHolder.txtMorePix.setText(R.string.more_pix);
		}

		// The picture field only decides whether an image exists; the URL itself is built from the
		// profile id.
		if (!TextUtils.isEmpty(profile.getPicture())) {
			BaseActivity.displayImage(SearchController.getTinyPictureURL(id),
					viewHolder.imgPicture, viewHolder.progressBar);
		} else {
			// An empty URI shows the empty placeholder and cancels the row's earlier load.
			BaseActivity.displayImage(null, viewHolder.imgPicture, viewHolder.progressBar);
		}

		return view;
	}

	@Override
	public int getCount() {
		return profileList.size();
	}

	/**
	 * Replaces the list reference rather than its contents, then notifies the adapter so the list
	 * redraws with the new count.
	 */
	public void setData(ArrayList<Profile> list) {
		this.profileList = list;
		notifyDataSetChanged();
	}
}
