package com.obbebex.addon.htmlextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;

public class HTMLExtractorTest {

    public static class Person {
        String name;
        String age;
        String id;
    }

    private static final String PAGE = "<html><body>"
            + "<div id=\"p1\"><b>Ann</b><i>27</i></div>"
            + "<div id=\"p2\"><b>Bob</b></div>"
            + "</body></html>";

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static ArrayList<Person> parse(String recordsXpath) throws Exception {
        XPathRules rules = new XPathRules(stream("<rules>"
                + "<rule name=\"people\" xpath=\"" + recordsXpath + "\" next=\"person\">"
                + "<var name=\"divId\" xpath=\"@id\"/></rule>"
                + "<rule name=\"person\"><field name=\"name\" xpath=\"b/text()\"/>"
                + "<field name=\"age\" xpath=\"i/text()\"/><field name=\"id\" value=\"divId\"/></rule>"
                + "</rules>"));
        return new HTMLExtractor<Person>(rules, Person.class).parse(stream(PAGE));
    }

    @Test
    public void parsesEachRecordWithTheOuterRulesVar() throws Exception {
        ArrayList<Person> people = parse("//div");

        assertEquals(2, people.size());
        assertEquals("Ann", people.get(0).name);
        assertEquals("27", people.get(0).age);
        assertEquals("p1", people.get(0).id);
        assertEquals("Bob", people.get(1).name);
        assertNull(people.get(1).age);
        assertEquals("p2", people.get(1).id);
    }

    @Test
    public void anXpathThatMatchesNothingGivesNoObjects() throws Exception {
        assertTrue(parse("//table").isEmpty());
    }
}
