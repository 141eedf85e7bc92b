package com.vs.dating.model;

import com.vs.dating.utils.Utils;

/**
 * Search criteria, turned into URL parameters by getQuery.
 */
public class Filter extends Model{

	//English 1
	//vietnamese 2
	//no accent 3
	public static final int ENGLISH = 1;
	public static final int VIETNAMESE = 2;
	public static final int VIETNAMESE_NO_ACCENT = 3;
	
	
	//Default 0
	//female	1
	//male 		4
	//lesbian	2
	//gay		3
	public static final int DEFAULT = 0;
	/**
	 * These local gender codes differ from the values sent as d. For example, FEMALE 1 sends d=2
	 * and MALE 4 sends d=1.
	 */
	public static final int FEMALE = 1;
	public static final int LESBIAN = 2;
	public static final int GAY = 3;
	public static final int MALE = 4;

	//Main page 1
	//New registered 2
	//New users from US 3
	//New users from VN 4
	//New users from Canada 5
	//Mul-pixs 6
	//All fields 7
	public static final int MAIN_PAGE_FUNCTION = 1;
	public static final int NEW_REG_FUNCTION = 2;
	public static final int NEW_USA_FUNCTION = 3;
	public static final int NEW_VN_FUNCTION = 4;
	public static final int NEW_CAN_FUNCTION = 5;
	public static final int MUL_PIX_FUNCTION = 6;
	public static final int FILTER_ALL_FUNCTION = 7;
	
	
	private int language;
	private int function;
	private int gender;
	private boolean pixStatus;
	private int age;

	public Filter(int language) {
		this.language = language;
	}

	public int getLanguage() {
		return language;
	}

	public int getFunction() {
		return function;
	}

	public int getGender() {
		return gender;
	}

	public boolean getPixStatus() {
		return pixStatus;
	}

	public int getAge() {
		return age;
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	public void setFunction(int function) {
		this.function = function;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setPixStatus(boolean pixStatus) {
		this.pixStatus = pixStatus;
	}

	public void setAge(int age) {
		this.age = age;
	}
	
	
	
	// Builds the search query: l (language), k (function), d (gender), a (age), h (pix status)
	public String getQuery(){
		String query = new String();
		
		// 0 means unset and is sent as an empty value, for example "k=&".
		int k=0;
		int d=0;
		
		// Every language value falls to default, so the number is always sent as-is.
		switch (language) {
		default:
			query +="l="+Utils.getURLEncoderString(String.valueOf(language))+"&";
			break;
		}
		
		// map function to the server's k value
		switch (function) {
		case MAIN_PAGE_FUNCTION:
			k=1;
			break;
		case NEW_REG_FUNCTION:
			k=2;
			break;
		case NEW_USA_FUNCTION:
			// Functions 3 to 5 map to k 6 to 8, so k values 3 to 5 are never sent.
			k=6;
			break;
		case NEW_VN_FUNCTION:
			k=7;
			break;
		case NEW_CAN_FUNCTION:
			k=8;
			break;
		case MUL_PIX_FUNCTION:
			k=9;
			break;
		case FILTER_ALL_FUNCTION:
			k=10;
			break;

		default:
			break;
		}
		query+="k="+((k==0)?"":k)+"&";
 
		// map gender to the server's d value
		switch (gender) {
		case FEMALE:
			d=2;
			break;
		case LESBIAN:
			d=4;
			break;
		case GAY:
			d=3;
			break;
		case MALE:
			d=1;
			break;

		default:
			break;
		}
		query+="d="+((d==0)?"":d)+"&";
		
		// Age is sent with an offset: a stored age of 1 sends a=18, and 0 sends "a=".
		query+="a="+Utils.getURLEncoderString(String.valueOf((age==0)?"":(age+17)))+"&";
		

		// Without pix status, the query ends with a trailing "&".
		if (pixStatus) {
			query+="h=1";
		}

		return query;
	}
	
	
}
