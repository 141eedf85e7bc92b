/*
 * Loads one member profile from the site's HTML, either by profile ID or by an email lookup. Each
 * entry point starts an AsyncTask. The task switches the activity's loading indicator on, then
 * fetches and cleans the page in the background. It hands the parsed MyProfile to
 * refeshProfileDetail on completion before switching the indicator off. Both paths share
 * getMyProfile, which walks a fixed table layout. It matches row labels in order against
 * MyProfile.LABEL_LIST and collects picture URLs from the page's anchors.
 */
package com.vs.dating.controller;

import android.os.AsyncTask;

import com.vs.dating.model.MyProfile;
import com.vs.dating.utils.HttpUtils;
import com.vs.dating.utils.Utils;
import com.vs.dating.view.ProfileActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class MyProfileController {

    private static MyProfileController ourInstance = new MyProfileController();
    public static final String BASE_URL = "http://www.datingsite.example";
    public static final String SEARCH_EMAIL_URL = "http://datingsite.example/searchmail2.php";
    public static final String MAIN_PIC_URL = BASE_URL + "/images/";
    /**
     * Sub-picture URLs are built as this prefix plus the ID from parseSubImage, with no PIC_TYPE
     * suffix appended.
     */
    public static final String SUB_PIC_URL = BASE_URL + "/img/";
    public static final String PIC_TYPE = ".jpg";

    public static MyProfileController getInstance() {
        return ourInstance;
    }

    /**
     * Returns immediately with the empty MyProfile created below, not the one parsed in the
     * background. Callers receive the real data only through refeshProfileDetail.
     */
    public static MyProfile loadMyProfile(final ProfileActivity profileActivity, final String id) {
        final String url = BASE_URL + "/pro.php?ID=" + id + "&l=1&z=2&q=0";
        final MyProfile myProfile = new MyProfile();

        // onPreExecute and onPostExecute run on the UI thread, so the activity calls happen there;
        // only doInBackground does network and parsing work.
        new AsyncTask<String, Void, MyProfile>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                profileActivity.showLoadingData(true);
            }

            @Override
            protected MyProfile doInBackground(String... args) {
                MyProfile myProfile = new MyProfile();
                try {
                    HtmlCleaner htmlCleaner = Utils.getHtmlCleaner();

                    InputStream webContent = HttpUtils.doGet(args[0]);
                    TagNode root = htmlCleaner.clean(webContent);

                    // Any exception, including a fixed XPath that matches nothing, leaves the
                    // empty profile from the start of this method to be passed to the activity.
                    myProfile = getMyProfile(root, id);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return myProfile;
            }

            @Override
            protected void onPostExecute(MyProfile myProfile) {
                super.onPostExecute(myProfile);
                profileActivity.refeshProfileDetail(myProfile);
                profileActivity.showLoadingData(false);
            }
        }.execute(url);

        return myProfile;
    }

    public static MyProfile loadMyProfileByEmail(final ProfileActivity profileActivity, final String email) {
        final MyProfile myProfile = new MyProfile();

        new AsyncTask<String, Void, MyProfile>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                profileActivity.showLoadingData(true);
            }

            @Override
            protected MyProfile doInBackground(String... args) {
                MyProfile myProfile = new MyProfile();
                // The email goes out as a POST form field. The same reply page is then read twice:
                // once for the profile link, and once for the profile details.
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("emai", email));
                nameValuePairs.add(new BasicNameValuePair("l", HttpUtils.LANGUAGE));
                nameValuePairs.add(new BasicNameValuePair("k", "5"));

                try {
                    HtmlCleaner htmlCleaner = Utils.getHtmlCleaner();

                    InputStream webContent = HttpUtils.doPost(args[0], nameValuePairs);
                    TagNode root = htmlCleaner.clean(webContent);

                    // The href of the second link in the result header is reduced to a profile ID,
                    // which getMyProfile uses to build the main picture URL.
                    String urlId = Utils.getStringByXPathWithAttibute(root,"body/center/table[1]/tbody/tr/td[2]/b/a[2]","href");
                    String id = Utils.getProfileIdByUrl(urlId);

                    myProfile = getMyProfile(root, id);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return myProfile;
            }

            @Override
            protected void onPostExecute(MyProfile myProfile) {
                super.onPostExecute(myProfile);
                profileActivity.refeshProfileDetail(myProfile);
                profileActivity.showLoadingData(false);
            }
        }.execute(SEARCH_EMAIL_URL);

        return myProfile;
    }

    /**
     * Pulls label/value pairs from the rows of one fixed-path tbody, plus picture links from the
     * neighbouring cell. Every field starts as an empty string, so a label missing from the page
     * stays empty. The email variable is not matched by any branch below and is passed on
     * unchanged.
     */
    private static MyProfile getMyProfile(TagNode root, String id) throws XPatherException {
        String name = "",
                email = "",
                gender = "", age = "",
                job = "", city = "",
                state = "", zipcode = "",
                country = "", religion = "",
                education = "", smoker = "",
                drink = "", body = "",
                status = "", height = "",
                weight = "", target = "",
                hobbies = "", yourself = "",
                lookingfor = "", ipAndPostedBy = "",
                updatedBy = "";

        ArrayList<String> imageUrls = new ArrayList<String>();

        // evaluateXPath(...)[0] throws when the path matches nothing; callers catch that in their
        // background task.
        TagNode tbodyNode = (TagNode) root.evaluateXPath("body/center/table[3]/tbody/tr/td/table/tbody/tr/td[2]/table/tbody/tr/td/table/tbody")[0];
        TagNode rowList[] = tbodyNode.getElementsByName("tr", true);

        // j serves both as the row counter and as the index into LABEL_LIST. The first row (j ==
        // 0) is skipped as a header, so label matching begins at index 1.
        int j = 0;
        for (TagNode row : rowList) {
            if (j == 0) {
                j++;
                continue;
            }
            if (j == MyProfile.LABEL_LIST.size()) {
                break;
            }

            String label = Utils.getStringByXPath(row, "td[1]/b");
            String labelName = "";
            try {
                labelName = MyProfile.LABEL_LIST.get(j);
            } catch (Exception ex) {
            }
            int first = j;
            // Searches forward only. Example: with LABEL_LIST [header, Name, Gender, Age] and rows
            // header, Name, Age, the Age row is tested against Gender, fails, advances j to 3, and
            // matches Age. The j++ below then reaches the list size and ends the outer loop.
            while (!label.contains(labelName)) {
                j++;
                if (j == MyProfile.LABEL_LIST.size()) {
                    // No remaining label matches: the row is skipped, and the next row starts from the same label.
                    j = first - 1;
                    labelName = "";
                    break;
                }
                labelName = MyProfile.LABEL_LIST.get(j);
            }

            // The whole second-column text is taken as the value, whatever label was matched.
            String value = Utils.getStringByXPath(row, "td[2]");
            if ("Name".equals(labelName)) {
                name = value;
            } else if ("IP & Posted by".equals(labelName)) {
                ipAndPostedBy = value;
            } else if ("Updated by".equals(labelName)) {
                updatedBy = value;
            } else if ("Gender".equals(labelName)) {
                gender = value;
            } else if ("Age".equals(labelName)) {
                age = value;
            } else if ("Height".equals(labelName)) {
                height = value;
            } else if ("Weight".equals(labelName)) {
                weight = value;
            } else if ("Body Type".equals(labelName)) {
                body = value;
            } else if ("From City".equals(labelName)) {
                city = value;
            } else if ("State/Province".equals(labelName)) {
                state = value;
            } else if ("Zip".equals(labelName)) {
                zipcode = value;
            } else if ("Country".equals(labelName)) {
                country = value;
            } else if ("Religion".equals(labelName)) {
                religion = value;
            } else if ("Education".equals(labelName)) {
                education = value;
            } else if ("Occupation".equals(labelName)) {
                job = value;
            } else if ("Smoker".equals(labelName)) {
                smoker = value;
            } else if ("Drinker".equals(labelName)) {
                drink = value;
            } else if ("Marital Status".equals(labelName)) {
                status = value;
            } else if ("My goal".equals(labelName)) {
                target = value;
            } else if ("Free Time".equals(labelName)) {
                hobbies = value;
            } else if ("I Am".equals(labelName)) {
                yourself = value;
            } else if ("Looking For".equals(labelName)) {
                lookingfor = value;
            }
            // Moves to the next expected label. When the last label has been used, the size check
            // at the top of the loop stops reading rows.
            j++;
        }

        TagNode tdNode = (TagNode) root.evaluateXPath("body/center/table[3]/tbody/tr/td/table/tbody/tr/td[1]")[0];
        TagNode hrefList[] = tdNode.getElementsByName("a", true);
        int k = 0;
        // The first anchor only triggers the main picture, built from the profile ID, and its own
        // href is not read. Each later anchor adds a sub-picture built from its href. Example:
        // ipg2.php?ID=3872&k=medium becomes SUB_PIC_URL plus 3872.
        for (TagNode href : hrefList) {
            if (k == 0) {
                imageUrls.add(SearchController.getMainPictureURL(id));
                k++;
            } else {
                imageUrls.add(SUB_PIC_URL + parseSubImage(href.getAttributeByName("href")));
            }
        }

        MyProfile myProfile = new MyProfile(id, name, email,
                gender, age,
                job, city,
                state, zipcode,
                country, religion,
                education, smoker,
                drink, body,
                status, height,
                weight, target,
                hobbies, yourself,
                lookingfor, ipAndPostedBy,
                updatedBy);
        // Arrays.asList over a copied array gives a fixed-size list, so callers cannot add to or
        // remove from the stored image list.
        myProfile.setImageUrls(Arrays.asList(imageUrls.toArray(new String[0])));
        return myProfile;
    }

    /*
     * Returns the text between the first '=' and the first '&' (or the end) of the href.
     * Ex: ipg2.php?ID=3872&k=medium into 3872
     */
    public static String parseSubImage(String href) {
        // If the href has no '=', start is -1 and the substring begins at index 0.
        int start = href.indexOf('=');
        int end = href.indexOf('&');
        end = (end == -1) ? href.length() : end;
        return href.substring(start + 1, end);
    }
}
