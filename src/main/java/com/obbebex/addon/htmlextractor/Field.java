package com.obbebex.addon.htmlextractor;

import org.w3c.dom.Element;

/**
 * A field of a rule: the object's field named name takes the first match of xpath, or else the
 * var named by value.
 */
public class Field {

    private Element element;

    public Field(String name, Element element) {
        this.element = element;
    }

    public String getXpath() {
        return element.getAttribute("xpath");
    }

    public String getValue() {
        return element.getAttribute("value");
    }
}
