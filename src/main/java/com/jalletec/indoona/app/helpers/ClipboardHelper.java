/*
 * Copies a string to the system clipboard as plain text, choosing the clipboard API by platform
 * level.
 */
package com.jalletec.indoona.app.helpers;

import android.content.Context;
import android.os.Build;

public class ClipboardHelper {
    
    public static void copyText(Context context, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            // From Honeycomb on, the clip uses the text itself as its label and declares the
            // plain-text MIME type; older platforms take the text directly through setText.
            android.content.ClipData clip = new android.content.ClipData(text, new String[]{android.content.ClipDescription.MIMETYPE_TEXT_PLAIN}, new android.content.ClipData.Item(text));
            clipboard.setPrimaryClip(clip);
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        }
    }
}
