/*
 * Static helpers for scraping HTML with HtmlCleaner, reading text or attributes by XPath,
 * validating form input, resizing string arrays and URL-encoding query values. The XPath helpers
 * take the first match, and they return an empty string when nothing matches or evaluation throws.
 */
package com.vs.dating.utils;

import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.HtmlSerializer;
import org.htmlcleaner.SimpleHtmlSerializer;
import org.htmlcleaner.TagNode;

public class Utils {
	/**
	 * The cleaner drops unknown tags and translates special entities; getHtmlSerializer builds its
	 * serializer from these same properties, so output follows the same settings.
	 */
	public static HtmlCleaner getHtmlCleaner(){
		HtmlCleaner htmlCleaner = new HtmlCleaner();
		CleanerProperties cleanerProperties = htmlCleaner.getProperties();
		cleanerProperties.setAdvancedXmlEscape(true);
		cleanerProperties.setOmitXmlDeclaration(true);
		cleanerProperties.setOmitDoctypeDeclaration(false);
		cleanerProperties.setTranslateSpecialEntities(true);
		cleanerProperties.setTransResCharsToNCR(true);
		cleanerProperties.setRecognizeUnicodeChars(true);
		cleanerProperties.setIgnoreQuestAndExclam(true);
		cleanerProperties.setUseEmptyElementTags(false);
		cleanerProperties.setOmitUnknownTags(true);
		
		return htmlCleaner;
	}

	public static HtmlSerializer getHtmlSerializer(HtmlCleaner htmlCleaner) {
		return new SimpleHtmlSerializer(htmlCleaner.getProperties());
	}
	
	public static String cleanBlank(String str){
		// Trims before removing "&nbsp;", so " &nbsp; a" becomes " a". A null input returns null.
		return (str != null)?str.trim().replaceAll("&nbsp;", ""):str;
	}
	
	/**
	 * Removes only CRLF pairs, not a lone \n or \r, then trims; null gives an empty string, unlike
	 * cleanBlank, which returns null.
	 */
	public static String cleanLineBeak(String str){
		return (str != null)?str.replaceAll("\r\n", "").trim():"";
	}
	
	public static String getStringByXPath( TagNode node , String xpath )
	{
		String s = "";
		try {
			// With no match, index 0 throws; the catch turns that, a match that is not a TagNode,
			// or a bad XPath into the empty default.
			s = ((TagNode)node.evaluateXPath(xpath)[0]).getText().toString(); 
		} catch (Exception e) {
		}
		return s;
	}		
	
	public static String getStringByXPathWithoutLineBreak( TagNode node , String xpath )
	{
		String s = "";
		try {
			s = cleanLineBeak(((TagNode)node.evaluateXPath(xpath)[0]).getText().toString()); 
		} catch (Exception e) {
		}
		return s;
	}	
	
	public static String getStringByXPathWithAttibute(TagNode node,
			String xpath, String attr) {
		String s = "";
		try {

			// Uses only the first matching node, even when the XPath matches several.
			TagNode inputTag = (TagNode) node.evaluateXPath(xpath)[0];
			s = inputTag.getAttributeByName(attr);

		} catch (Exception e) {
		}
		return s;
	}
	
	public static String getStringByXPathWithText(TagNode node,
			String xpath) {
		String s = "";
		try {

			TagNode inputTag = (TagNode) node.evaluateXPath(xpath)[0];
			s = inputTag.getText().toString();

		} catch (Exception e) {
		}
		return s;
	}
	
	public static String getProfileIdByUrl(String url){
		String s = "";
		try {
			// For "p?ID=42&x=1" this gives "42": it starts after "ID=" and ends at the next "&" or
			// the end of the string. "UID=" also matches, and a URL without "ID=" gives "".
			int start = url.indexOf("ID=");
			start = (start == -1) ? url.length() : start + 3;
			int end = url.substring(start, url.length()).indexOf("&");
			end = (end == -1) ? url.length(): end+start;
			s = url.substring(start, end);
		} catch (Exception e) {
		}
		
		return s;
		
	}
	
	public static String getPixNameByUrl(String url){
		// lastIndexOf gives -1 when there is no slash, so start is 0 and the whole string is
		// returned; "a/b/c.jpg" gives "c.jpg".
		int start = url.lastIndexOf('/')+1 ;
		return url.substring(start);
	}

	public static boolean validEmail(String email) {
		Pattern pattern = Patterns.EMAIL_ADDRESS;
		// Uses Android's built-in email pattern and must match the whole string, not a substring.
		return pattern.matcher(email).matches();
	}

	public static boolean validPhone(String phoneNumber) {
		Pattern pattern = Patterns.PHONE;
		return pattern.matcher(phoneNumber).matches();
	}
	
	public static boolean validAge(String ageTxt) {
		boolean valid = false;
		try {
			int age = Integer.parseInt(ageTxt);
			// Accepts 18 to 80 inclusive; empty, null or non-numeric text fails to parse and is
			// reported invalid.
			if (age >= 18 && age <=80) valid = true;
		} catch (Exception e) {
			valid = false;
		}
		return valid;
	}

	public static String[] removeItemFromArray(String[] arr, int pos) {
		String[] newArray;
		if (arr == null){
			newArray = new String[0];
		} else {
			// pos must be a valid index: the result is one element shorter, so if no element is
			// skipped the last copy throws ArrayIndexOutOfBoundsException, and an empty arr throws
			// NegativeArraySizeException.
			newArray = new String[arr.length - 1];
			
			for(int i=0, k=0;i<arr.length;i++){

				if(i==pos)
					continue;
				newArray[k++]=arr[i];
			}
		}
		
		return newArray;
	}
	
	public static String[] increaseArray(String[] arr) {
		String[] newArray;
		if (arr == null){
			newArray = new String[0];
		} else {
			// Copies every element and leaves the new last slot null for the caller to fill; a
			// null arr gives an empty array, not a one-slot one.
			newArray = new String[arr.length + 1];
			
			for(int i=0;i<arr.length;i++){
				newArray[i] = arr[i];
			}
		}
		
		return newArray;
	}
	public static String getURLEncoderString(String str) {
		String sReturn = "";
		try {
			// Spaces become "+" and non-ASCII characters become percent-encoded UTF-8 bytes; UTF-8
			// is always supported, so the empty fallback is not reached for a non-null string.
			sReturn = URLEncoder.encode(str, "UTF-8");

		} catch (UnsupportedEncodingException e) {

		}
		return sReturn;
	}
	
	/**
	 * Returns str URL-encoded as UTF-8, so "ho chi minh" becomes "ho+chi+minh"; any exception,
	 * including one from a null str, gives an empty string.
	 */
	public static String getQueryString( String str )
	{
		String sReturn = "";
		try {
			String[] list = str.split(" ");
			for( int i=0; i<list.length; i++ )
			{
				sReturn+=getURLEncoderString(list[i]);
				if( list.length == 1 || ( i == list.length-1) )
				{
					break;
				}
				sReturn+="+";
			}
			sReturn = URLEncoder.encode( str ,"UTF-8" );
		} catch (Exception e) {

		}
		return sReturn;
	}

}
