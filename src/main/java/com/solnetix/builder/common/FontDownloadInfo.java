package com.solnetix.builder.common;

/**
 * Download metadata for a font file; the second constructor leaves fontUrl and fontPath null,
 * bundled false, and uses fileHash instead.
 */
public class FontDownloadInfo {

    public String fontId;
    public String fileName;
    public boolean bundled;
    public String fileHash;
    public String fontPath;
    public String fontUrl;
    public int versionCode;
    public int fileSize;

    public FontDownloadInfo(String fontId, String fileName, String fontUrl, String fontPath, boolean bundled, int versionCode, int fileSize) {
        this.fontId = fontId;
        this.fileName = fileName;
        this.fontUrl = fontUrl;
        this.fontPath = fontPath;
        this.bundled = bundled;
        this.versionCode = versionCode;
        this.fileSize = fileSize;
    }

    public FontDownloadInfo(String fontId, String fontName, String fileHash, int versionCode, int fontSize) {
        this.fontId = fontId;
        this.fileName = fontName;
        this.fileHash = fileHash;
        this.versionCode = versionCode;
        this.fileSize = fontSize;
    }
}
