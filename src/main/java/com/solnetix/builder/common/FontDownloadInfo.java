package com.solnetix.builder.common;

/**
 * An image file and its folder, size, caption, alt text and shared flag; the second constructor
 * leaves caption and altText null, shared false, and uses fileHash instead.
 */
public class FontDownloadInfo {

    public String folder;
    public String fileName;
    public boolean shared;
    public String fileHash;
    public String altText;
    public String caption;
    public int width;
    public int height;

    public FontDownloadInfo(String folder, String fileName, String caption, String altText, boolean shared, int width, int height) {
        this.folder = folder;
        this.fileName = fileName;
        this.caption = caption;
        this.altText = altText;
        this.shared = shared;
        this.width = width;
        this.height = height;
    }

    public FontDownloadInfo(String folder, String fileName, String fileHash, int width, int height) {
        this.folder = folder;
        this.fileName = fileName;
        this.fileHash = fileHash;
        this.width = width;
        this.height = height;
    }
}
