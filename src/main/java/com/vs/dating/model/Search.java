package com.vs.dating.model;

import com.vs.dating.utils.Utils;

/**
 * Criteria of the search form, turned into the query of search.php and searchname2.php.
 * Country, ages and order are the positions of the form's spinners.
 */
public class Search extends Filter{

	/**
	 * The site's o values, indexed by the order spinner's position.
	 */
	private static final String[] ORDER_VALUES = { "date", "age", "name", "views" };

	/**
	 * Position 0 of the age spinners is this age.
	 */
	private static final int MIN_AGE = 18;

	private int country;
	private String state = "";
	private String city = "";
	private int ageFrom;
	private int ageTo;
	private int orderBy;
	private String email = "";
	private String name = "";
	private String profileId = "";

	public Search(int language) {
		super(language);
	}

	public int getCountry() {
		return country;
	}

	public String getState() {
		return state;
	}

	public String getCity() {
		return city;
	}

	public int getAgeFrom() {
		return ageFrom;
	}

	public int getAgeTo() {
		return ageTo;
	}

	public int getOrderBy() {
		return orderBy;
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	public String getProfileId() {
		return profileId;
	}

	public void setCountry(int country) {
		this.country = country;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setAgeFrom(int ageFrom) {
		this.ageFrom = ageFrom;
	}

	public void setAgeTo(int ageTo) {
		this.ageTo = ageTo;
	}

	public void setOrderBy(int orderBy) {
		this.orderBy = orderBy;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	/**
	 * Filter's query (l, k, d, a, h) followed by c, s, ci, af, at, o and n. Unset text fields send
	 * an empty value ("ci=&").
	 */
	@Override
	public String getQuery() {
		String query = super.getQuery();
		// Filter ends its query with "h=1" instead of "&" when pixStatus is set.
		if (!query.endsWith("&")) {
			query += "&";
		}
		query += "c=" + Utils.getURLEncoderString(MyProfile.COUNTRY_LIST.get(country)) + "&";
		query += "s=" + Utils.getURLEncoderString(state) + "&";
		query += "ci=" + Utils.getURLEncoderString(city) + "&";
		query += "af=" + (MIN_AGE + ageFrom) + "&";
		query += "at=" + (MIN_AGE + ageTo) + "&";
		query += "o=" + ORDER_VALUES[orderBy] + "&";
		query += "n=" + Utils.getURLEncoderString(name);
		return query;
	}
}
