package com.solrovia.eranzadok.entity;

import java.util.ArrayList;
import java.util.List;

public class UserInfo {
    public String GUID;
    public List<ImageFolder> images = new ArrayList<>();

    /**
     * A null or empty GUID means no user, and the gallery then closes at once.
     */
    public boolean isLogined() {
        return GUID != null && !GUID.isEmpty();
    }

    public static class ImageFolder {
        /** URIs that Picasso loads, such as file:// or http://. */
        public List<String> files = new ArrayList<>();
    }
}
