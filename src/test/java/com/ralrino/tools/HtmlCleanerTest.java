/*
 * Feeds HtmlCleaner.fixHtml a fragment with unclosed tags, an event attribute, a script, an iframe
 * and a form. It checks that these are dropped, that the tags come out nested and closed, and that
 * the result parses as XML.
 */
package com.ralrino.tools;

import static org.junit.Assert.*;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

public class HtmlCleanerTest {
    /** A note's ENML takes well-formed XHTML without scripts, forms, frames or event attributes. */
    @Test
    public void fixHtmlMakesWhatEnmlAccepts() throws Exception {
        String fixed = HtmlCleaner.fixHtml("<p onclick=\"steal()\">Hi&nbsp;<b>Bob<br>and <i>Ann</p>"
                + "<script>alert(1)</script><iframe src=\"http://x.example\"></iframe><form><input name=\"a\"></form>");
        for (String dropped : new String[] {"onclick", "script", "alert", "iframe", "form", "input"}) {
            assertFalse(fixed, fixed.contains(dropped));
        }
        assertTrue(fixed, fixed.contains("<b>Bob<br />and <i>Ann</i></b>"));
        // Wrapped in one div because XML needs a single root. parse throws on bad nesting or on an
        // undeclared entity such as &nbsp;, failing the test.
        DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<div>" + fixed + "</div>")));
    }
}
