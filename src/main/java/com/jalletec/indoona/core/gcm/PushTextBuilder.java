/*
 * Turns a push type, sender name and message text into the line shown for a message, building it
 * on the first getText call and caching it. Most types map to string resources looked up by name.
 * Unknown types and missing resources give "".
 */
package com.jalletec.indoona.core.gcm;

import android.content.Context;

import com.jalletec.indoona.R;

public class PushTextBuilder {

    private boolean group;
    private String type;
    private String senderName;
    private String messageText;
    private Context context;

    private String cachedText;

    public PushTextBuilder(Context context, String type, boolean group, String senderName, String messageText) {
        this.context = context;
        this.type = type;
        this.group = group;
        this.senderName = senderName;
        this.messageText = messageText;
    }

    /**
     * A null result, as from "m_text" with null text, is not cached and is rebuilt on each call.
     */
    public String getText() {
        if (cachedText == null)
            cachedText = buildText(type);

        return cachedText;
    }

    private String buildText(String type) {
        String result = "";
        if ("m_msg".equals(type)){
            result = context.getString(R.string.m_msg);
        } else if ("m_text".equals(type)){
            result = messageText;
        } else if ("m_pic".equals(type) || "m_mov".equals(type) || "m_snd".equals(type) ||
                "m_voc".equals(type) || "m_loc".equals(type) || "m_cont".equals(type) ||
                "m_file".equals(type) || "m_stk".equals(type)){
            // A group "m_pic" looks up "gm_pic" formatted with the sender name, while a one-to-one
            // "m_pic" looks up "m_pic_implicit" with no arguments. getIdentifier returns 0 when no
            // resource has that name, which gives "".
            String key = group ? "g" + type : type + "_implicit";
            int resId = context.getResources().getIdentifier(key, "string", context.getPackageName());
            result = resId != 0 ? (group ? context.getString(resId, senderName) : context.getString(resId)) : "";
        } else if ("cf_bgn".equals(type)){
            result = context.getString(R.string.cf_bgn, senderName);
        } else if ("cf_end".equals(type) || "g_add".equals(type) || "g_name".equals(type) ||
                "g_adm".equals(type) || "newusr".equals(type) || "misscall".equals(type) ||
                "incall".equals(type) || "invcall".equals(type) ){
            int resId = context.getResources().getIdentifier(type + "_implicit", "string", context.getPackageName());
            // Only "g_add" and "g_name" pass the sender name as a format argument.
            result = resId != 0 ? ("g_add".equals(type) || "g_name".equals(type) ? context.getString(resId, senderName) : context.getString(resId)) : "";
        }
        return result;
    }
}
