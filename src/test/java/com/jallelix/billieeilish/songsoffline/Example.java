/*
 * Runs on the same Host the tests use and keeps printing recorded broadcasts until the download
 * reaches an end, then prints the item's final status and its cache path.
 */
package com.jallelix.billieeilish.songsoffline;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, as Android would: AudioCacheService with its START
 * action, bound through its ServiceBinder, then DOWNLOAD of the URL given as -Durl=...; it prints
 * each AudioCache broadcast that comes back. Not part of the test run; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final String ACTION = "com.jallelix.billieeilish.songsoffline.AudioCache.action.";
    private static final String BROADCAST = "com.jallelix.billieeilish.songsoffline.AudioCache.broadcast.";

    @Test
    public void downloadIntoTheCache() {
        // The URL comes from the url system property and is passed as FROM_URI without checks.
        String url = System.getProperty("url");
        Host host = new Host();
        host.listen(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED",
                BROADCAST + "LOADED", BROADCAST + "CANCELLED");
        host.start(new Intent(ACTION + "START", null, host.app, AudioCacheService.class));
        // The bound client is used after the loop to read the item's status and path.
        AudioCacheService cache = host.bind(new Intent(host.app, AudioCacheService.class));
        host.start(new Intent(ACTION + "DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra("com.jallelix.billieeilish.songsoffline.extra.FROM_URI", url));

        // A one-slot array, because the lambda may only capture effectively final locals; it holds
        // the index of the next unprinted broadcast, so each broadcast is printed once across
        // polls.
        int[] printed = { 0 };
        host.runUntil(() -> {
            for (; printed[0] < host.broadcasts.size(); printed[0]++) {
                Intent broadcast = host.broadcasts.get(printed[0]);
                // Prints the action without its prefix, for example "AudioCache DOWNLOADED".
                StringBuilder line = new StringBuilder("AudioCache " + broadcast.getAction().substring(BROADCAST.length()));
                for (String key : broadcast.getExtras().keySet())
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(broadcast.getExtras().get(key));
                System.out.println(line);
            }
            // Any of these three broadcasts ends the run.
            return host.received(BROADCAST + "DOWNLOADED") != null || host.received(BROADCAST + "ERROR") != null
                    || host.received(BROADCAST + "ALREADY_IN_CACHE") != null;
        });
        System.out.println(url + " is " + cache.getItem(url).status + " at " + cache.getCachePath(url));
    }
}
