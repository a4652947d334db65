/*
 * Reads text as UTF-8 into a list of lines, from either a stream or a file path; the line ends \n,
 * \r and \r\n are dropped.
 */
package com.renvalor.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class UncompressedContentReader {

    /**
     * Leaves the stream open for its owner to close. Bad bytes become replacement characters
     * rather than errors.
     */
    public static List<String> read(InputStream iStream) throws IOException {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(iStream, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            lines.add(line);
        }
        return lines;
    }

    public static List<String> read(String path) throws IOException {
        try (InputStream iStream = new FileInputStream(path)) {
            return read(iStream);
        }
    }
}
