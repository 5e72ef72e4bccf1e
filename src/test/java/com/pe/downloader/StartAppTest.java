/*
 * Launches whichever activity the package manager resolves as the app's launch intent and waits
 * until the finished list has an adapter. It then prints both tab labels with their row counts and
 * checks for MainTabActivity, tabs Queue and Finished, and an empty queue. Each run first drops
 * the database connection, so each test opens its own.
 */
package com.pe.downloader;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a launcher does (the README's start command runs this test): the MAIN/LAUNCHER
 * activity of the manifest, whose screen is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
    }

    @Test
    public void launcherActivityShowsBothTabs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the resolved component is not an Activity,
        // before any screen is built.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        ListView finished = activity.findViewById(R.id.boxFinished);
        // The adapter is set by background work; waitFor idles the main looper in 10 ms steps for
        // up to 10 seconds and fails the test if it never appears.
        TestSupport.waitFor(() -> finished.getAdapter() != null);
        String queueTab = tabLabel(activity, R.id.btnQueueTab);
        String finishedTab = tabLabel(activity, R.id.btnFinishedTab);
        int queueRows = ((ViewGroup) activity.findViewById(R.id.boxQueue)).getChildCount();
        System.out.println("Started " + screen.getSimpleName() + "\n  tab " + queueTab + ": " + queueRows
                + " rows\n  tab " + finishedTab + ": " + finished.getAdapter().getCount() + " rows");
        assertEquals(MainTabActivity.class, screen);
        assertEquals("Queue", queueTab);
        assertEquals("Finished", finishedTab);
        assertEquals(0, queueRows);
    }

    private static String tabLabel(Activity activity, int tabId) {
        // The label is the text of the tab's first child, so a tab whose first child is not a
        // TextView makes this cast fail.
        return ((TextView) ((ViewGroup) activity.findViewById(tabId)).getChildAt(0)).getText().toString();
    }
}
