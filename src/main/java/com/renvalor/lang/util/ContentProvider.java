package com.renvalor.lang.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Texts of a page in the request's locale, from the page's resource bundle where one holds them.
 */
public class ContentProvider {

    private ResourceBundle bundle;

    /**
     * A missing bundle is no error. The bundle stays null and every text is returned as given.
     */
    public ContentProvider(String page, HttpServletRequest request) {
        try {
            bundle = ResourceBundle.getBundle(page, request.getLocale());
        } catch (MissingResourceException e) {
            bundle = null;
        }
    }

    public String getContent(String text) {
        // An unknown key comes back unchanged, so the key doubles as default text.
        return (bundle != null && bundle.containsKey(text)) ? bundle.getString(text) : text;
    }
}
