import com.obbebex.addon.htmlextractor.HTMLExtractor;
import com.obbebex.addon.htmlextractor.XPathRules;

import java.io.FileInputStream;

/**
 * Parses the HTML page given as the second argument into objects by the rules file given as the
 * first, and prints them.
 */
public class Extract {

    public static class Link {
        String text;
        String href;
    }

    public static void main(String[] args) throws Exception {
        XPathRules rules = new XPathRules(new FileInputStream(args[0]));
        HTMLExtractor<Link> extractor = new HTMLExtractor<Link>(rules, Link.class);
        for (Link link : extractor.parse(new FileInputStream(args[1]))) {
            System.out.println(link.text + " -> " + link.href);
        }
    }
}
