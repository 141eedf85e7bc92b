/*
 * Fetches and parses profile listing pages from the dating site into Profile objects. loadProfiles
 * builds a page URL from the static search flags on MainActivity. An AsyncTask downloads and
 * cleans the page, selects rows with an XPath chosen by the same flags, and converts each data row
 * by column position. The result goes to refeshProfileListAdapter. The search flags are read
 * separately when the URL is built and again during background parsing, so they must not change
 * between the two.
 */
package com.vs.dating.controller;

import android.os.AsyncTask;

import com.vs.dating.model.Profile;
import com.vs.dating.utils.HttpUtils;
import com.vs.dating.utils.Utils;
import com.vs.dating.view.Constants;
import com.vs.dating.view.MainActivity;

import java.io.InputStream;
import java.util.ArrayList;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

/**
 * A controller class for the dating site
 */
public class SearchController {

    private static SearchController ourInstance = new SearchController();
    public static final String BASE_URL = "http://www.datingsite.example";
    public static final String BASE_URL_NO_WWW = "http://datingsite.example";
    public static final String MAIN_PIC_URL = BASE_URL + "/images/";
    public static final String TINY_PIC_URL = BASE_URL + "/s/";
    public static final String PIC_TYPE = ".jpg";
    public static String KEYWORD = "";
    /**
     * Rows per page for the non-search listing, used by getUrlByCurrentPage to compute the show
     * parameter.
     */
    public static final int MAX_PROFILE_ITEM = 40;

    public static SearchController getInstance() {
        return ourInstance;
    }

    /**
     * Returns the empty list created below at once; parsed profiles reach the activity only
     * through refeshProfileListAdapter in onPostExecute.
     */
    public static ArrayList<Profile> loadProfiles(final MainActivity mainActivity, String query, int page) {
        final String url = getUrlByCurrentPage(query, page, MainActivity.isSearch, MainActivity.isSearchByName);

        final ArrayList<Profile> profileList = new ArrayList<Profile>();
        new AsyncTask<String, Void, ArrayList<Profile>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mainActivity.showLoadingData(true);
            }

            @Override
            protected ArrayList<Profile> doInBackground(String... args) {
                ArrayList<Profile> resultList = new ArrayList<Profile>();
                try {
                    HtmlCleaner htmlCleaner = Utils.getHtmlCleaner();
                    InputStream webContent = HttpUtils.doGet(args[0]);
                    TagNode root = htmlCleaner.clean(webContent);

                    // The first matched row is a title row, so the data rows are objects[1]
                    // onward.
                    Object[] objects = root.evaluateXPath(getXPath());
                    int numberItem = (objects.length - 1);
                    // Data rows are rounded down to a whole multiple of ITEMPER_ROW. For example,
                    // with 11 matched rows and a hypothetical ITEMPER_ROW of 3, there are 10 data
                    // rows, and 9 are kept.
                    numberItem = numberItem / Constants.System.ITEMPER_ROW * Constants.System.ITEMPER_ROW;
                    int i = 0;
                    for (Object obj : objects) {
                        if (i == 0) {
                            /*Skip the title row*/
                            i++;
                        } else {
                            i++;
                            // i is incremented before the call, so the first data row gets index
                            // 2; that index serves only as a default ID if the row has no columns.
                            resultList.add(getProfile((TagNode) obj, i));
                            if (resultList.size() >= numberItem) {
                                break;
                            }
                        }
                    }

                } catch (Exception e) {
                }
                return resultList;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(ArrayList<Profile> itemList) {
                super.onPostExecute(itemList);
                mainActivity.showLoadingData(false);
                mainActivity.refeshProfileListAdapter(itemList);
            }
        }.execute(url);

        return profileList;
    }

    /**
     * Search result pages and plain listing pages nest their result rows at different fixed
     * depths.
     */
    private static String getXPath() {
        String xPath;
        if (MainActivity.isSearch) {
            xPath = "body/center/center/table[1]/tbody/tr/td/center/table/tbody/tr";
        } else {
            xPath = "body/center/table[2]/tbody/tr/td/table/tbody/tr[2]/td/center/table[1]/tbody/tr/td/center/table/tbody/tr";
        }

        return xPath;
    }

    private static Profile getProfile(TagNode rowNode, int index) throws Exception {
        Profile profile;
        if (MainActivity.isSearch) {
            profile = getProfileBySearch(rowNode, index);
        } else {
            profile = getProfileByFilter(rowNode, index);
        }

        return profile;
    }

    /**
     * Get information for every profile by parsing
     */
    private static Profile getProfileByFilter(TagNode rowNode, int index) throws Exception {
        // The ID defaults to the row index and is replaced by the value parsed from the first
        // column's link.
        String id = String.valueOf(index),
                name = "",
                gender = "",
                age = "",
                picture = "",
                place = "",
                view = "",
                date = "";
        boolean isMorePix = false;

        // Columns are mapped by position, 1 to 7, and any beyond the seventh are ignored. The
        // search is recursive, so td elements nested inside a cell also count as positions.
        TagNode colList[] = rowNode.getElementsByName("td", true);
        int j = 1;
        for (TagNode col : colList) {
            switch (j) {
                case 1:
                    id = parseProfileId(((TagNode) col.evaluateXPath("a")[0]).getAttributeByName("href"));
                    // The More Pix flag is set only from text inside the first column.
                    if (col.getText().indexOf("More Pix") > -1) {
                        isMorePix = true;
                    } else {
                        isMorePix = false;
                    }
                    name = Utils.getStringByXPath(col, "a/b");
                    break;
                case 2:
                    gender = Utils.getStringByXPath(col, "b/a");
                    break;
                case 3:
                    age = Utils.getStringByXPath(col, "b/a");
                    break;
                case 4:
                    picture = Utils.getStringByXPath(col, "b/a");
                    break;
                case 5:
                    place = col.getText().toString();
                    break;
                case 6:
                    view = col.getText().toString();
                    break;
                case 7:
                    date = Utils.getStringByXPath(col, "font");
                    break;
            }
            j++;
        }

        return new Profile(id, name, gender, age, picture, place, view, date, isMorePix);
    }

    /**
     * Get information for every profile by parsing
     */
    private static Profile getProfileBySearch(TagNode rowNode, int index) throws Exception {
        String id = String.valueOf(index),
                name = "",
                gender = "",
                age = "",
                picture = "",
                place = "",
                view = "",
                date = "";
        boolean isMorePix = false;

        TagNode colList[] = rowNode.getElementsByName("td", true);
        int j = 1;
        // This mirrors the filter layout, except that gender and age sit in other markup, and
        // columns 4 and 5 swap picture and place when searching by name.
        for (TagNode col : colList) {
            switch (j) {
                case 1:
                    id = parseProfileId(((TagNode) col.evaluateXPath("a")[0]).getAttributeByName("href"));
                    if (col.getText().indexOf("More Pix") > -1) {
                        isMorePix = true;
                    } else {
                        isMorePix = false;
                    }
                    name = Utils.getStringByXPath(col, "a/b");
                    break;
                case 2:
                    gender = Utils.getStringByXPath(col, "b/font");
                    break;
                case 3:
                    age = col.getText().toString();
                    break;
                case 4:
                    if (MainActivity.isSearchByName) {
                        place = col.getText().toString();
                    } else {
                        picture = Utils.getStringByXPath(col, "b");
                    }
                    break;
                case 5:
                    if (MainActivity.isSearchByName) {
                        picture = Utils.getStringByXPath(col, "b");
                    } else {
                        place = col.getText().toString();
                    }
                    break;
                case 6:
                    view = col.getText().toString();
                    break;
                case 7:
                    date = Utils.getStringByXPath(col, "font");
                    break;
            }
            j++;
        }

        return new Profile(id, name, gender, age, picture, place, view, date, isMorePix);
    }


    /* Ex:
     * Parse biodetail_sgle.php?id=9666&k=medium into 9666
     */
    public static String parseProfileId(String href) {
        // The href must contain an '&' after the '='; the ID is the text between them.
        int start = href.indexOf('=');
        int end = href.indexOf('&');
        return href.substring(start + 1, end);
    }


    /**
     * Get full URL of main picture
     */
    public static String getMainPictureURL(String id) {
        return MAIN_PIC_URL + id + PIC_TYPE;
    }

    /**
     * Get full URL of tiny picture
     */
    public static String getTinyPictureURL(String id) {
        return TINY_PIC_URL + id + PIC_TYPE;
    }

    /**
     * Get url for a given page number
     */
    public static String getUrlByCurrentPage(String query, int page, boolean isSearch, boolean byName) {
        // byName wins over isSearch, and the listing page is used only when neither is set.
        String url = BASE_URL_NO_WWW;
        String action;
        if (byName) {
            action = "/searchname2.php?";
        } else if (isSearch) {
            action = "/search.php?";
        } else {
            action = "/index.php?";
        }
        // Requests everything up to the current page. Example: page 3 outside search gives
        // show=120 (3 × MAX_PROFILE_ITEM), while page 3 in search gives 300.
        int totalPage = page * (isSearch ? 100 : MAX_PROFILE_ITEM);
        // Page 1, and any page at or below it, sends the bare query with no page or show
        // parameters.
        if (page <= 1) {
            url = url + action + query;
        } else {
            url = url + action + "page=" + page + "&show=" + totalPage + "&" + query;
        }
        return url;
    }
}
