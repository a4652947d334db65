/*
 * Names a file by name and path and can carry its content as lines; toString leaves the content
 * out.
 */
package com.renvalor.framework.entity;

import java.util.List;

public class FileIdentifier {

    /**
     * Shared instance with null name and path; setContent on it changes it for every holder.
     */
    public static final FileIdentifier NONE = new FileIdentifier(null, null);

    private String fileName;
    private String path;
    private List<String> content;

    public FileIdentifier(String fileName, String path) {
        this.fileName = fileName;
        this.path = path;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public List<String> getContent() {
        return content;
    }

    public void setContent(List<String> content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "FileIdentifier [fileName=" + fileName + ", path=" + path + "]";
    }
}
