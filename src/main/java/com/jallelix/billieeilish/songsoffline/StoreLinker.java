package com.jallelix.billieeilish.songsoffline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens links to the app store that this build is for.
 */
public class StoreLinker {
    private static final String GOOGLE_PLAY = "googleplay";
    private static final String AMAZON = "amazon";
    private static final String CUSTOM = "custom";

    /** The store this build is for. */
    private static final String STORE = GOOGLE_PLAY;
    /** The custom store's link, that a sublink is appended to; null when none is set. */
    private static final String CUSTOM_STORE_LINK = null;

    public static boolean isAmazon() {
        return AMAZON.equals(STORE);
    }

    public static boolean hasCustomStore() {
        return CUSTOM.equals(STORE);
    }

    /** Turns "details?id=P" into Amazon's "android?p=P"; "" for a sublink with no Amazon page. */
    public static String toAmazonSublink(String sublink) {
        if (sublink.startsWith("details?id="))
            return "android?p=" + sublink.substring("details?id=".length());
        return "";
    }

    public static String getCustomStoreLink(Context context, String sublink) {
        return CUSTOM_STORE_LINK == null ? null : CUSTOM_STORE_LINK + sublink;
    }

    /** Opens uri, else webUrl, else shows that the store could not be opened. */
    public static void openLink(Context context, String uri, String webUrl) {
        for (String link : new String[] { uri, webUrl }) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                // try the next link
            }
        }
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    }
}
