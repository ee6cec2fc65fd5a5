package com.ralrino.tools;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;
import org.jsoup.safety.Safelist;

/**
 * Makes chat and comment HTML fit for a note's ENML.
 */
public class HtmlCleaner {
    /**
     * Keeps the formatting elements only (no scripts, forms, frames or event attributes) and writes
     * them as well-formed XHTML, with no named entities beyond XML's own.
     */
    public static String fixHtml(String html) {
        Document.OutputSettings settings = new Document.OutputSettings()
                .syntax(Document.OutputSettings.Syntax.xml)
                .escapeMode(Entities.EscapeMode.xhtml)
                .prettyPrint(false);
        return Jsoup.clean(html, "", Safelist.relaxed(), settings);
    }
}
