/*
 * Holds one step of an XPath extraction chain, read from a DOM element with xpath and next
 * attributes and child field and var elements. A non-terminal rule evaluates its xpath against the
 * current node. For each TagNode match it captures its vars into a copy of the incoming map, then
 * recurses into the rule named by next. A terminal rule, one with no next, creates one instance of
 * the target class and fills its declared fields by name. Variables captured higher in the chain
 * can feed those fields. Results from all branches are concatenated into one list.
 */
package com.obbebex.addon.htmlextractor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Rule<T> {
    private XPathRules xPathRules;
    private String name;
    private String xpath;
    /**
     * Read through DOM getAttribute, which returns an empty string for a missing attribute, so an
     * absent next attribute makes this rule terminal through isLast().
     */
    private String nextName;

    private Element element;
    /**
     * Maps a target field name to its extraction spec, which is either an XPath or a var name;
     * setValues consults it only on terminal rules.
     */
    private HashMap<String, Field> fieldsMap = new HashMap<String, Field>();
    /**
     * Maps a variable name to an XPath evaluated on each matched node; the first result's text is
     * stored under that name for the rules below.
     */
    private HashMap<String, String> varsMap = new HashMap<String, String>();


    public Rule(XPathRules xPathRules, String name, Element element) {
        this.xPathRules = xPathRules;
        this.name = name;
        this.element = element;
        parse();
    }

    public boolean isLast(){
        return nextName == null || nextName.length() == 0;
    }

    /**
     * Only direct children are scanned, tag names are matched case-insensitively, and non-element
     * children such as text and comments are ignored.
     */
    void parse(){
        xpath = element.getAttribute("xpath");
        nextName = element.getAttribute("next");
        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength();i++){
            Node node = nodeList.item(i);
            String nodeName = node.getNodeName();
            if (node instanceof Element && "field".equalsIgnoreCase(nodeName)){
                Element e = (Element)node;
                String name = e.getAttribute("name");
                // A repeated name replaces the earlier entry, so the last field or var element
                // with a given name wins.
                fieldsMap.put(name, new Field(name, e));
            } else
            if (node instanceof Element && "var".equalsIgnoreCase(nodeName)){
                Element e = (Element)node;
                String name = e.getAttribute("name");
                String xpath = e.getAttribute("xpath");
                varsMap.put(name, xpath);
            }
        }

    }

    public Rule nextRule(){
        return xPathRules.getRule(nextName);
    }

    /**
     * Depth-first. A terminal rule returns a one-element list for the given node. Otherwise each
     * TagNode match contributes whatever the next rule returns for it, in document order. Example:
     * if the xpath matches 3 rows and the next rule is terminal, the result holds 3 objects.
     */
    ArrayList<T> apply(Class clazz, TagNode node, HashMap<String, Object> vars){
        ArrayList<T> arr = new ArrayList<T>();
        if (isLast()){
            Object o = null;
            try {
                o = clazz.newInstance();
            } catch (Exception e) {
                /*ignore*/
            }
            setValues(node, o, vars);
            arr.add((T)o);
        } else{
            try {
                // An invalid XPath is swallowed, and the rule then returns an empty list.
                Object[] results = node.evaluateXPath(xpath);
                Rule<T> nextRule = nextRule();

                for (Object result : results){
                    if (result instanceof TagNode){
                        TagNode e = (TagNode) result;
                        // Each match gets its own copy, so variables captured for one branch never
                        // leak into its siblings.
                        HashMap<String, Object> vars1 = new HashMap<String, Object>(vars);
                        for (Iterator<String> it = varsMap.keySet().iterator(); it.hasNext();){
                            String name = it.next();
                            String xpath = varsMap.get(name);
                            try {
                                Object[] values = e.evaluateXPath(xpath);
                                if (values != null && values.length>0) {
                                    System.out.println(name +" = "+ values[0]);
                                    // Only the first result is kept, stored as a String; a var
                                    // whose XPath matches nothing stays unset or keeps the value
                                    // inherited from above.
                                    vars1.put(name,values[0].toString());
                                }
                            } catch (XPatherException ex) {
                                /*ignore*/
                            }
                        }
                        ArrayList<T> arr1 = nextRule.apply(clazz, e, vars1);
                        arr.addAll(arr1);
                    }
                }
            } catch (XPatherException e) {
                /*ignore*/
            }
        }

        return arr;
    }

    /**
     * Fills the object's fields only when data is a TagNode; any other input leaves the object
     * untouched. Reflection, XPath and access errors are printed, and processing moves on to the
     * next field.
     */
    public void setValues(Object data, Object object, HashMap<String, Object> vars ){
        if (data instanceof TagNode){
            TagNode tagNode = (TagNode) data;
            for (Iterator<String> it = fieldsMap.keySet().iterator(); it.hasNext();){
                String name = it.next();
                Field field = fieldsMap.get(name);

                // A non-empty xpath takes precedence, so the value attribute is consulted only
                // when no xpath is given.
                if (field.getXpath() != null && field.getXpath().length()> 0) {
                    try {
                        Object[] results = tagNode.evaluateXPath(field.getXpath());
                        if (results != null && results.length > 0) {
                            try {
                                // getDeclaredField finds only fields declared on the object's own
                                // class, not inherited ones. The value assigned is a String, so
                                // the target field must accept one.
                                java.lang.reflect.Field f = object.getClass().getDeclaredField(name);
                                f.setAccessible(true);
                                f.set(object, (results[0]).toString());
                            } catch (NoSuchFieldException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }

                        }
                    } catch (XPatherException e) {
                        e.printStackTrace();
                    }
                } else
                if (field.getValue() != null && field.getValue().length() >0){
                    try {
                        java.lang.reflect.Field f = object.getClass().getDeclaredField(name);
                        f.setAccessible(true);
                        // The value attribute names a variable captured by an earlier rule; a name
                        // that was never captured yields null from the map.
                        f.set(object,  vars.get(field.getValue()));
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
