package com.vs.dating.model;

/**
 * One row of a profile list, as read from a list page.
 */
public class Profile extends Model{

	private String id;
	private String name;
	private String gender;
	private String age;
	private String picture;
	private String place;
	private String view;
	private String date;
	private boolean isMorePix;

	public Profile(String id, String name, String gender, String age,
			String picture, String place, String view, String date,
			boolean isMorePix) {
		this.id = id;
		this.name = name;
		this.gender = gender;
		this.age = age;
		this.picture = picture;
		this.place = place;
		this.view = view;
		this.date = date;
		this.isMorePix = isMorePix;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getGender() {
		return gender;
	}

	public String getAge() {
		return age;
	}

	/**
	 * The picture column's text: "Yes" when the member has a main picture, else empty.
	 */
	public String getPicture() {
		return picture;
	}

	public String getPlace() {
		return place;
	}

	public String getView() {
		return view;
	}

	public String getDate() {
		return date;
	}

	public boolean isMorePix() {
		return isMorePix;
	}

}
