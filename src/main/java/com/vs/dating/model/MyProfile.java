/*
 * Holds one member's whole profile as plain strings, along with the site's fixed value lists for
 * the choice fields. HttpUtils.loadMyProfile fills it through the 24-argument constructor from the
 * named inputs and textareas of the edit form, then sets the phone separately.
 * HttpUtils.profilePairs reads the getters back into form pairs for register and update, and any
 * null field goes out as an empty value. Password, phone and imageUrls are not constructor
 * arguments, so they stay null until their setters run.
 */
package com.vs.dating.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A member's full profile, as shown on the profile page and sent by the register and update forms.
 */
public class MyProfile extends Model{

	/**
	 * Labels of the profile page's rows. Entry 0 is the page's header row, which is skipped; the
	 * others come in page order.
	 */
	public static final List<String> LABEL_LIST = Collections.unmodifiableList(Arrays.asList("Profile", "Name", "IP & Posted by", "Updated by", "Gender", "Age", "Height", "Weight", "Body Type", "From City", "State/Province", "Zip", "Country", "Religion", "Education", "Occupation", "Smoker", "Drinker", "Marital Status", "My goal", "Free Time", "I Am", "Looking For"));
	/*
	 * The site's own values, read only. Entry 0 ("") means "not given" (for GENDER_LIST: no gender
	 * chosen). The spinner arrays of res/values/arrays.xml list the same entries index for index,
	 * and GENDER_LIST's index is Filter's gender code.
	 */
	public static final List<String> GENDER_LIST = Collections.unmodifiableList(Arrays.asList("", "Female", "Lesbian", "Gay", "Male"));
	/**
	 * Lookup is by spinner position, so HEIGHT_LIST.get(3) is "160 cm"; a position past the last
	 * entry (9 here) makes get throw IndexOutOfBoundsException, so a spinner array longer than its
	 * list breaks the lookup.
	 */
	public static final List<String> HEIGHT_LIST = Collections.unmodifiableList(Arrays.asList("", "150 cm", "155 cm", "160 cm", "165 cm", "170 cm", "175 cm", "180 cm", "185 cm", "190 cm"));
	public static final List<String> WEIGHT_LIST = Collections.unmodifiableList(Arrays.asList("", "45 kg", "50 kg", "55 kg", "60 kg", "65 kg", "70 kg", "75 kg", "80 kg", "90 kg"));
	public static final List<String> BODY_LIST = Collections.unmodifiableList(Arrays.asList("", "Slim", "Average", "Athletic", "Heavy"));
	public static final List<String> STATUS_LIST = Collections.unmodifiableList(Arrays.asList("", "Single", "Divorced", "Separated", "Widowed"));
	/**
	 * Search.getQuery sends COUNTRY_LIST.get(country) as c, so spinner position 2 becomes
	 * "c=Vietnam" and position 0 becomes "c="; inserting or reordering entries changes the meaning
	 * of every stored position.
	 */
	public static final List<String> COUNTRY_LIST = Collections.unmodifiableList(Arrays.asList("", "USA", "Vietnam", "Canada", "Australia", "France", "Germany", "United Kingdom", "Japan"));
	public static final List<String> RELIGION_LIST = Collections.unmodifiableList(Arrays.asList("", "None", "Buddhist", "Catholic", "Protestant", "Other"));
	public static final List<String> EDUCATION_LIST = Collections.unmodifiableList(Arrays.asList("", "High School", "College", "Bachelor", "Master", "Doctorate"));
	public static final List<String> DRINK_LIST = Collections.unmodifiableList(Arrays.asList("", "No", "Socially", "Often"));
	public static final List<String> SMOKE_LIST = Collections.unmodifiableList(Arrays.asList("", "No", "Sometimes", "Yes"));

	/**
	 * Read from the edit form's input named id; profilePairs does not send it back.
	 */
	private String id;
	private String name;
	/**
	 * Sent on both register and update; a null value posts as an empty field.
	 */
	private String email;
	private String gender;
	/**
	 * Kept as text, exactly as the form's value attribute gives it; nothing here checks that it is
	 * a number.
	 */
	private String age;
	private String job;
	private String city;
	private String state;
	private String zipcode;
	private String country;
	private String religion;
	private String education;
	private String smoker;
	private String drink;
	private String body;
	private String status;
	private String height;
	private String weight;
	private String target;
	private String hobbies;
	private String yourself;
	private String lookingfor;
	/**
	 * Filled from the form field ip, and updatedBy from updated; profilePairs sends neither, so
	 * after loading they are only read.
	 */
	private String ipAndPostedBy;
	private String updatedBy;
	/**
	 * Only createProfile sends it, as password; updateProfile's pairs leave it out, so a saved
	 * profile never changes the password, which goes through changePassword instead.
	 */
	private String password;
	/**
	 * Not a constructor argument: loadMyProfile sets it after construction from the form field
	 * phone, and profilePairs sends it.
	 */
	private String phone;
	/**
	 * Never filled by loadMyProfile and never sent by profilePairs; it is null until setImageUrls
	 * runs.
	 */
	private List<String> imageUrls;

	/**
	 * Leaves every field null; profilePairs still turns each null into an empty value, so posting
	 * a half-filled profile does not throw.
	 */
	public MyProfile() {
	}

	/**
	 * All 24 parameters are strings, so loadMyProfile's call must follow this order exactly: a
	 * swapped pair still compiles and quietly stores values under the wrong fields.
	 */
	public MyProfile(String id, String name, String email, String gender,
			String age, String job, String city, String state,
			String zipcode, String country, String religion, String education,
			String smoker, String drink, String body, String status,
			String height, String weight, String target, String hobbies,
			String yourself, String lookingfor, String ipAndPostedBy, String updatedBy) {
		this.id = id;
		this.name = name;
		this.email = email;
		this.gender = gender;
		this.age = age;
		this.job = job;
		this.city = city;
		this.state = state;
		this.zipcode = zipcode;
		this.country = country;
		this.religion = religion;
		this.education = education;
		this.smoker = smoker;
		this.drink = drink;
		this.body = body;
		this.status = status;
		this.height = height;
		this.weight = weight;
		this.target = target;
		this.hobbies = hobbies;
		this.yourself = yourself;
		this.lookingfor = lookingfor;
		this.ipAndPostedBy = ipAndPostedBy;
		this.updatedBy = updatedBy;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getReligion() {
		return religion;
	}

	public void setReligion(String religion) {
		this.religion = religion;
	}

	public String getEducation() {
		return education;
	}

	public void setEducation(String education) {
		this.education = education;
	}

	public String getSmoker() {
		return smoker;
	}

	public void setSmoker(String smoker) {
		this.smoker = smoker;
	}

	public String getDrink() {
		return drink;
	}

	public void setDrink(String drink) {
		this.drink = drink;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getHobbies() {
		return hobbies;
	}

	public void setHobbies(String hobbies) {
		this.hobbies = hobbies;
	}

	public String getYourself() {
		return yourself;
	}

	public void setYourself(String yourself) {
		this.yourself = yourself;
	}

	public String getLookingfor() {
		return lookingfor;
	}

	public void setLookingfor(String lookingfor) {
		this.lookingfor = lookingfor;
	}

	public String getIpAndPostedBy() {
		return ipAndPostedBy;
	}

	public void setIpAndPostedBy(String ipAndPostedBy) {
		this.ipAndPostedBy = ipAndPostedBy;
	}

	public String getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(String updatedBy) {
		this.updatedBy = updatedBy;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * Returns the very list given to setImageUrls, so changes made through either reference show
	 * in the other.
	 */
	public List<String> getImageUrls() {
		return imageUrls;
	}

	public void setImageUrls(List<String> imageUrls) {
		this.imageUrls = imageUrls;
	}

}
