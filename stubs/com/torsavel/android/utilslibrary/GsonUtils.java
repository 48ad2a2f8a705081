package com.torsavel.android.utilslibrary;

import com.google.gson.Gson;

/** Stand-in for the utils library's JSON helper, through Gson. */
public final class GsonUtils {
    private static final Gson GSON = new Gson();

    private GsonUtils() {}

    public static <T> T toDomain(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
