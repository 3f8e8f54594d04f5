/*
 * Holds one title's list fields plus detail fields that stay null until a detail response fills
 * them.
 */
package com.galvozo.mobile.model;

public class Movie {
    public int vod_id;
    public String vod_name;
    public String vod_pic;
    public String vod_remarks;

    // 详情字段（可空）
    public String vod_content;     // 简介 HTML
    public String vod_year;        // 年份
    public String vod_area;        // 地区
    public String type_name;       // 影片分类名
    /**
     * Episodes are "name$url" pairs joined by '#', and several sources are joined by "$$$".
     */
    public String vod_play_url;    // 剧集 "名$url#名$url..."
}
