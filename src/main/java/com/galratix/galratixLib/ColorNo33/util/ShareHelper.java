package com.galratix.galratixLib.ColorNo33.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Puts the share text on the clipboard, so it can be pasted into share targets that drop it.
 */
public class ShareHelper {

    private final Context context;

    public ShareHelper(Context context) {
        this.context = context;
    }

    /** Copies text under label (the app name when null). Returns false when there is no clipboard. */
    public boolean copyToClipboard(String label, String text) {
        if (context == null || text == null) {
            return false;
        }
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) {
            return false;
        }
        cm.setPrimaryClip(ClipData.newPlainText(label != null ? label : AppUtils.getAppShortName(), text));
        return true;
    }
}
