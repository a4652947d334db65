package com.renvalor.util;

import java.util.Map;

public class TextBuilder {

    /**
     * Replaces each @{key} in the template with its value.
     */
    public static String buildText(String template, Map<String, Object> values) {
        String text = template;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // Null values become the text "null", and placeholders with no entry stay as they are.
            // A value that itself contains @{key} can be replaced by a later entry.
            text = text.replace("@{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        return text;
    }
}
