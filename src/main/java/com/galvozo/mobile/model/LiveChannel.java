/*
 * Holds one live channel's name, primary URL and optional backup URL, seeding the sources list
 * with the primary URL when it is non-null.
 */
package com.galvozo.mobile.model;

import java.util.ArrayList;
import java.util.List;

// ---- 直播频道 ----
public class LiveChannel {
    public String name;
    /**
     * url2 is not added to sources by the constructor.
     */
    public String url;     // 主源
    public String url2;    // 备用源
    public List<String> sources = new ArrayList<>(); // 多源列表
    public LiveChannel(String n, String u) {
        name = n; url = u;
        if (u != null) sources.add(u);
    }
}
