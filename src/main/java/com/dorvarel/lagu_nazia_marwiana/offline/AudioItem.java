package com.dorvarel.lagu_nazia_marwiana.offline;

/**
 * One track of a playlist; path is the URL of its file.
 */
public class AudioItem {
    public String title;
    public String path;
    public String description;
    public String type;
}
