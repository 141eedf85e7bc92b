/*
 * Turns an HTML page into a list of objects of a caller-given class. The page comes from a URI
 * string, a URI or an open stream. The string form builds a URI, and the URI form fetches it with
 * an HTTP GET. All three end in the InputStream overload. There HtmlCleaner repairs the markup
 * into a TagNode tree. The tree is then handed to the first rule of the XPathRules chain, which
 * walks the chain down to object creation.
 */
package com.obbebex.addon.htmlextractor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class HTMLExtractor<T> {

    private HashMap<String, Object> vars = new HashMap<String, Object>();
    private XPathRules xPathRules;
    /**
     * Class that the terminal rule instantiates reflectively, through newInstance, for each node
     * it reaches; every instance is added to the result list.
     */
    private Class clazz;

    public HTMLExtractor(XPathRules xPathRules, Class clazz) {
        this.xPathRules = xPathRules;
        this.clazz = clazz;
    }

    public ArrayList<T> parse(String uriStr) throws IOException, URISyntaxException {
        return parse(new URI(uriStr));
    }

    public ArrayList<T> parse(URI uri) throws IOException {
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet httpGet = new HttpGet(uri);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            // Parsing must finish inside the try, because the finally block shuts down the
            // connection manager that backs this response stream.
            return parse(httpResponse.getEntity().getContent());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    public ArrayList<T> parse(InputStream is) throws IOException {
        HtmlCleaner htmlCleaner = new HtmlCleaner();
        CleanerProperties cleanerProperties = htmlCleaner.getProperties();

        // These properties are read from the same cleaner instance, so they must be set before
        // clean() is called below.
        cleanerProperties.setAdvancedXmlEscape(true);
        cleanerProperties.setOmitXmlDeclaration(true);
        cleanerProperties.setOmitDoctypeDeclaration(false);
        cleanerProperties.setTranslateSpecialEntities(true);
        cleanerProperties.setTransResCharsToNCR(true);
        cleanerProperties.setRecognizeUnicodeChars(true);
        cleanerProperties.setIgnoreQuestAndExclam(true);
        cleanerProperties.setUseEmptyElementTags(false);

        // clean HTML
        TagNode root = htmlCleaner.clean(is);
        // The chain starts at the first rule with a fresh, empty variable map, so no variables
        // exist until a rule's var entries fill them.
        Rule rule = xPathRules.firstRule();
        return rule.apply(clazz, root, new HashMap<String, Object>());
    }
}
