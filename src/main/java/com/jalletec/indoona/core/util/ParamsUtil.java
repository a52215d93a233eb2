package com.jalletec.indoona.core.util;

import android.text.TextUtils;

import java.util.List;

public class ParamsUtil {

    /**
     * Joins the values with single spaces, the form scopes take in a request, e.g. ["read",
     * "write"] gives "read write".
     */
    public static String encodeParams(List<String> values) {
        return TextUtils.join(" ", values);
    }
}
