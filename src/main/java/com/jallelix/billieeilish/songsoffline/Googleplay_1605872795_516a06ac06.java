/*
 * Reads a sublink from a string resource and opens a store page through StoreLinker. It picks one
 * of three cases in order: an Amazon build, a configured custom store, or the Play store by
 * default. Each case that opens a page passes openLink two links.
 */
package com.jallelix.billieeilish.songsoffline;

import android.content.Context;
import android.widget.Toast;

/**
 * Opens the store page specified by the configured sublink.
 *
 */
public class Googleplay_1605872795_516a06ac06 {

    /**
     * The sublink is appended to the store's base link.
     * @param context The current context.
     */
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1605872795_516a06ac06_sublink);
        
        if (StoreLinker.isAmazon()) {
            String amazonSublink = StoreLinker.toAmazonSublink(sublink);
            // When the converted sublink is empty, a short toast is shown and no link is opened.
            if (amazonSublink.length() > 0)
                StoreLinker.openLink(context, "amzn://apps/" + amazonSublink, "http://www.amazon.com/gp/mas/dl/" + amazonSublink);
            else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
        else if (StoreLinker.hasCustomStore()) {
            String link = StoreLinker.getCustomStoreLink(context, sublink);
            // A null or empty custom link opens nothing and shows no message. A valid one is
            // passed as both arguments.
            if (link != null && !link.equals(""))
                StoreLinker.openLink(context, link, link);
        }
        else {
            // The second link depends on the prefix: details? and developer? go under the apps
            // path over http, dev? goes under it over https, and anything else goes under the
            // store root.
            StoreLinker.openLink(context, "market://" + sublink, sublink.startsWith("details?") || sublink.startsWith("developer?") ? "http://play.google.com/store/apps/" + sublink : (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink));
        }
    }

}
