package com.galvozo.tv.model;

/**
 * Plain holder whose field names match the JSON keys of a list entry.
 */
public class Movie {
    public String type_name;
    public String vod_area;
    public String vod_content;
    public int vod_id;
    public String vod_name;
    public String vod_pic;
    public String vod_play_url;
    public String vod_remarks;
    public String vod_year;
}
