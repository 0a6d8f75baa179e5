/*
 * Shows a popup with the tags and a credit link for a coloring asset, read from the tab-separated
 * asset file tagInfo.txt. hasTagInfo loads that file into two static maps, one for rows marked
 * Japanese and one for the rest, and reports whether an asset's id has a default row. showTagInfo
 * only reads those maps, so it relies on hasTagInfo having filled them. Both methods find the id
 * the same way: the text after the last underscore, or only its digits when that text is not a
 * key.
 */
package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

import android.app.Activity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.popup.AnchoredPopup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TagInfoHelper {

    /**
     * Keyed by the id in column 0. Rows whose column 2 contains "/ja/" go to tagInfoJa and all
     * others go here, and a later row with the same id overwrites an earlier one.
     */
    public static HashMap<String, TagInfo> tagInfoDefault;
    public static HashMap<String, TagInfo> tagInfoJa;

    /**
     * Quietly does nothing when the name has no underscore or no default entry matches.
     */
    public static void showTagInfo(String assetsName, final Activity activity){

        int idx = 0;
        if((idx = assetsName.lastIndexOf("_")) < 0)
            return;
        // Example: "flower_12b" gives "12b". If that is not a key, stripping non-digits gives
        // "12".
        String idStr = assetsName.substring(idx+1);
        if(!tagInfoDefault.containsKey(idStr)){
            idStr = idStr.replaceAll("[^0-9]", "");
            if(!tagInfoDefault.containsKey(idStr))
                return;
        }

        String text = "";

        // The Japanese locale lists Japanese tags first, then the default ones, and takes the
        // credit from tagInfoJa under the same id. An id with no Japanese row shows the default
        // text.
        if(Locale.JAPAN.equals(Locale.getDefault()) && tagInfoJa.containsKey(idStr)){
            text += "<html>";
            text += "<h3>* "+activity.getString(R.string.popup_info_tags) + "<br>";
            // Tags are stored joined by "__". For example, "cat__dog" becomes "#cat #dog".
            text += "#"+tagInfoJa.get(idStr).tags.replace("__", " #") + "<br>";
            text += "#"+tagInfoDefault.get(idStr).tags.replace("__", " #") + "<br><br>";
            text += "<h3>* "+activity.getString(R.string.popup_info_special_thanks) + "<br>";
            text += "<a href=\""+tagInfoJa.get(idStr).creditUrl+"\" target=\"_blank\">"+tagInfoJa.get(idStr).creditName+"</a>";
            text += "</h3></html>";

        }else{
            text += "<html>";
            text += "<h3>* "+activity.getString(R.string.popup_info_tags) + "<br>";
            text += "#"+tagInfoDefault.get(idStr).tags.replace("__", " #") + "<br><br>";
            text += "<h3>* "+activity.getString(R.string.popup_info_special_thanks) + "<br>";
            text += "<a href=\""+tagInfoDefault.get(idStr).creditUrl+"\" target=\"_blank\">"+tagInfoDefault.get(idStr).creditName+"</a>";
            text += "</h3></html>";
        }

        // The dismissal hook does nothing, so closing the popup has no side effect here.
        final AnchoredPopup popup = new AnchoredPopup(activity) {
            @Override
            public void onDismissed() {
            }
        };
        View v = activity.getLayoutInflater().inflate(R.layout.popup_tag_info, null);
        TextView txtInfo = (TextView) v.findViewById(R.id.txtInfo);
        txtInfo.setText(Html.fromHtml(text));
        // LinkMovementMethod makes the credit anchor in the HTML clickable.
        txtInfo.setMovementMethod(LinkMovementMethod.getInstance());
        Button btnClose = (Button) v.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses only if the popup is still showing.
                if (popup.getPopup().isShowing()) {
                    popup.getPopup().dismiss();
                }
            }
        });
        popup.setContentView(v);
        popup.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        popup.setPortraitHeightRatio(-1.0);
        popup.showAt(R.id.rlRoot);
        popup.setFocusable(true);
    }

    /**
     * Returns true only when tagInfo.txt exists, the asset is in one of ColoringAssets' lists,
     * both maps hold at least ten entries, and the asset's id has a default row.
     */
    public static boolean hasTagInfo(String assetsName, Activity activity){
        List<String> assetsList = null;
        try{
            // Lists the names at the asset root to check that tagInfo.txt is present.
            assetsList = Arrays.asList(activity.getAssets().list(""));
        }catch (IOException e) {
        }
        if(!assetsList.contains("tagInfo.txt"))
            return false;

        // only assets in one of the catalog lists have tag info
        if(ColoringAssets.getAssetNames().contains(assetsName) || ColoringAssets.getExtraAssetNames().contains(assetsName)){
            ;
        }else{
            return false;
        }

        // Reloads when either map is missing or holds fewer than ten entries, replacing both with
        // empty maps first.
        if(tagInfoDefault == null || tagInfoDefault.size() < 10
                || tagInfoJa == null || tagInfoJa.size() < 10){
            tagInfoDefault = new HashMap<String, TagInfo>();
            tagInfoJa = new HashMap<String, TagInfo>();

            InputStream in = null;
            BufferedReader reader = null;
            try {
                in = activity.getAssets().open("tagInfo.txt");
                reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    // A row needs exactly six tab-separated columns: id, tags, a field checked for
                    // "/ja/", credit name, credit URL, and an unread sixth. Rows with any other
                    // count are skipped.
                    String[] cols = line.split("\t");
                    if(cols != null && cols.length == 6) {
                        if(cols[2].contains("/ja/")){
                            TagInfo t = new TagInfo();
                            t.tags = cols[1];
                            t.creditName = cols[3];
                            t.creditUrl = cols[4];
                            tagInfoJa.put(cols[0], t);
                        }else {
                            TagInfo t = new TagInfo();
                            t.tags = cols[1];
                            t.creditName = cols[3];
                            t.creditUrl = cols[4];
                            tagInfoDefault.put(cols[0], t);
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }

                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception e) {
                }
            }
        }

        // A partial or failed load fails this check, so the next call tries to read the file
        // again.
        if(tagInfoDefault == null || tagInfoDefault.size() < 10
                || tagInfoJa == null || tagInfoJa.size() < 10)
            return false;

        int idx = 0;
        if((idx = assetsName.lastIndexOf("_")) < 0)
            return false;
        // Uses the same id rule as showTagInfo, so a true result means showTagInfo finds a default
        // entry.
        String idStr = assetsName.substring(idx+1);
        if(!tagInfoDefault.containsKey(idStr)){
            idStr = idStr.replaceAll("[^0-9]", "");
            if(!tagInfoDefault.containsKey(idStr))
                return false;
        }
        return true;
    }
}
