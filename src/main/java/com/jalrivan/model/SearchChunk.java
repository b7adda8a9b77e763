/*
 * One search result: the query, plus matching users and hashtags, each with an offer count; users
 * also carry a search_rank score.
 */
package com.jalrivan.model;

import java.util.List;

public class SearchChunk {
    public String query;
    public List<SUser> users;
    public List<SHashtag> hashtags;

    public static class SUser {
        public String social_id;
        public String name;
        public String avatar_url;
        public long offers_count;
        public double search_rank;
    }

    public static class SHashtag {
        public long id;
        public String name;
        public long offers_count;
    }
}
