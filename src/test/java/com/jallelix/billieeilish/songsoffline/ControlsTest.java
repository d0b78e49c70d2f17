/*
 * Checks UI and setup pieces on a Robolectric Activity whose content view is a single FrameLayout:
 * the grid's column count, the recycler view's adapter after detaching, how many lines a checkbox
 * preference title may use, Glide's decode format, and the store link's fallback order. attach
 * places each view at 1000 by 500 px and runs the main looper, so layout is done before the
 * assertions.
 */
package com.jallelix.billieeilish.songsoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout root = new FrameLayout(activity);

    public ControlsTest() {
        // With the root as content view, views added to it are attached to the activity's window.
        activity.setContentView(root);
    }

    /** Adds the view to the window, 1000 px wide, and lets layout run. */
    private void attach(View view) {
        root.addView(view, new FrameLayout.LayoutParams(1000, 500));
        // Runs the main looper for a simulated second so posted layout passes complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private ColumnGridLayoutManager grid(Context context) {
        DetachingRecyclerView view = new DetachingRecyclerView(context);
        // The 3 is the span count the grid keeps when adaptive columns are turned off, as checked
        // at the end of the first test.
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(context, 3);
        view.setLayoutManager(layout);
        attach(view);
        return layout;
    }

    @Test
    public void theGridAdaptsItsColumnsToItsWidth() {
        ColumnGridLayoutManager layout = grid(activity);
        // grid width 360 for 3 columns: a column of 120 is wanted, and 1000 / 8 = 125 comes closest
        assertEquals(8, layout.getSpanCount());
        View view = root.getChildAt(0);
        root.removeView(view);
        // Detaching and attaching again gives the same count of 8.
        attach(view);
        assertEquals(8, layout.getSpanCount());

        Context fixed = new ContextWrapper(activity) {
            final Resources resources = new Resources(activity.getAssets(), activity.getResources().getDisplayMetrics(),
                    activity.getResources().getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    // Reports false for the adaptive-columns flag and defers to the real resources
                    // for every other boolean.
                    return id != R.bool.use_adaptive_columns && super.getBoolean(id);
                }
            };

            @Override
            public Resources getResources() {
                return resources;
            }
        };
        // With adaptive columns off the grid keeps the 3 it was built with.
        assertEquals(3, grid(fixed).getSpanCount());
    }

    @Test
    public void theRecyclerViewDropsItsAdapterWhenDetached() {
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity));
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(activity)) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // One item, so the adapter creates and binds a view while attached.
                return 1;
            }
        });
        attach(view);
        root.removeView(view);
        // Removing the view from the window clears its adapter.
        assertNull(view.getAdapter());
    }

    @Test
    public void theCheckboxTitleWraps() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        PreferenceScreen screen = new PreferenceManager(activity).createPreferenceScreen(activity);
        screen.addPreference(preference);
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        // The holder is created and bound through the preference adapter the same way a preference
        // screen shows it.
        PreferenceViewHolder holder = adapter.onCreateViewHolder(root, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        assertTrue(((TextView) holder.findViewById(android.R.id.title)).getMaxLines() > 1);
    }

    @Test
    public void glideDecodesAsArgb8888() throws Exception {
        // getDecodeFormat is not public, so reflection with setAccessible is used to read it from
        // the Glide instance for this context.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(activity)));
    }

    /**
     * Registers an activity for VIEW with the default category and this scheme, so an intent with
     * that scheme resolves.
     */
    private void viewerFor(String scheme) throws Exception {
        ComponentName viewer = new ComponentName("viewer." + scheme, "Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void theStoreLinkOpensTheStoreElseTheWebElseSaysSo() throws Exception {
        // Makes startActivity fail when no activity matches; with no viewer registered, runIntent
        // shows the unable-to-open toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        Googleplay_1605872795_516a06ac06 link = new Googleplay_1605872795_516a06ac06();
        link.runIntent(activity);
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        viewerFor("http");
        // With only an http viewer, the link falls back to the store's web page.
        link.runIntent(activity);
        assertEquals("http://play.google.com/store/apps/details?id=com.jallelix.billieeilish.songsoffline",
                shadowOf(activity).getNextStartedActivity().getDataString());

        viewerFor("market");
        // Once a market viewer exists, the market URI is opened instead of the web page.
        link.runIntent(activity);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.jallelix.billieeilish.songsoffline", market.getDataString());
    }
}
