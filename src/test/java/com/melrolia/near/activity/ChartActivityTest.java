/*
 * Robolectric tests of the PM2.5 history: rows stored through DBadd are grouped into the hourly
 * lists PM25data and PM25date, plotted by ChartActivity, and reached by swiping up from
 * HomeActivity and back down. The tests share one NearApplication and start the Sensor helper's
 * service before each one. A sync within ten minutes of the last one leaves the lists unchanged,
 * so a test that needs new rows taken in first moves lastSyncTime back by eleven minutes.
 */
package com.melrolia.near.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.melrolia.near.NearApplication;
import com.melrolia.near.R;
import com.melrolia.near.Sensor;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ChartActivityTest {
    private NearApplication app;

    @Before
    public void setUp() {
        app = NearApplication.getInstance();
        new Sensor("airPro01").startService();
    }

    /**
     * Builds a time on today's date with the given hour and minute; seconds and milliseconds keep
     * the current clock, so 9:10 always falls inside the 09:00 hour the lists label.
     */
    private static long today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    /**
     * Sends a full vertical drag at x 50 under one down time: down at fromY, a move to the
     * midpoint (250 for 400 to 100), a move to toY, then up, each 50 ms apart.
     */
    static void swipe(View view, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    /**
     * Reading the next started activity also takes it off the shadow's queue, so each start is
     * checked once.
     */
    private static String started(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void storedHoursReachThePm25LineAndSwipesSwitchScreens() throws Exception {
        // Two type-4 rows fall in the 09:00 hour and none in 10:00; the type-5 row shares a time
        // but must stay out of the PM2.5 list.
        app.DBadd(4, 30, today(9, 10));
        app.DBadd(5, 40, today(9, 10));
        app.DBadd(4, 60, today(11, 10));
        app.DBadd(4, 90, today(12, 10));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Sensor.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.PM25data.size() == 4;
            }
        });
        // The empty 10:00 hour is filled with 0, keeping one entry per hour from the first to the
        // last.
        assertEquals(Arrays.asList(30, 0, 60, 90), app.PM25data);
        assertEquals(Arrays.asList("09:00", "10:00", "11:00", "12:00"), app.PM25date);

        swipe(home.findViewById(R.id.scrollUP_layout_big), 400, 100);
        Intent chartIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), chartIntent.getComponent().getClassName());

        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, chartIntent).setup().get();
        GraphicalView line = (GraphicalView) ((ViewGroup) chart.findViewById(R.id.chart_chart)).getChildAt(0);
        XYSeries series = line.getDataset().getSeriesAt(0);
        // The chart plots a scaled value, not the raw reading: 30, 0, 60 and 90 become 1, 0, 2 and
        // 3, each at its list index with the hour string as its x label.
        double[] expected = { 1, 0, 2, 3 };
        assertEquals(expected.length, series.getItemCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(i, series.getX(i), 0);
            assertEquals(expected[i], series.getY(i), 0);
            assertEquals(app.PM25date.get(i), line.getRenderer().getXTextLabels().get((double) i));
        }

        swipe(chart.findViewById(R.id.scrollDOWN_layout_big), 100, 500);
        assertEquals(HomeActivity.class.getName(), started(chart));

        // a reading stored later reloads Home's loader, and the next sync takes it in
        app.lastSyncTime -= 11 * 60 * 1000;
        // With the last sync pushed eleven minutes back, this 13:10 row is past the ten-minute
        // wait and becomes the fifth hourly entry.
        app.DBadd(4, 45, today(13, 10));
        Sensor.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.PM25data.size() == 5;
            }
        });
        assertEquals(Integer.valueOf(45), app.PM25data.get(4));
    }

    @Test
    public void chinaLabelsFollowThePlottedScale() {
        Locale locale = Locale.getDefault();
        // The default locale is restored in finally, so a failed assertion cannot leave later
        // tests on the Chinese locale.
        Locale.setDefault(Locale.CHINA);
        try {
            app.DBadd(4, 75, today(9, 10));
            resync();
            ChartActivity chart = Robolectric.buildActivity(ChartActivity.class).setup().get();
            GraphicalView line = (GraphicalView) ((ViewGroup) chart.findViewById(R.id.chart_chart)).getChildAt(0);
            // The y label is looked up at the plotted, scaled value and must still read as the raw
            // 75.
            double y = line.getDataset().getSeriesAt(0).getY(0);
            assertEquals("75", line.getRenderer().getYTextLabels().get(y));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void theChartButtonsOpenEachSensorsSuggestions() {
        // Each pair is a button id and the action_from value SuggestionActivity must receive.
        int[][] buttons = { { R.id.btn_chart_sug, 3 }, { R.id.btn_chart_index, 5 }, { R.id.btn_chart_pm25, 4 } };
        for (int[] button : buttons) {
            ChartActivity chart = Robolectric.buildActivity(ChartActivity.class).setup().get();
            chart.findViewById(button[0]).performClick();
            Intent intent = shadowOf(chart).getNextStartedActivity();
            assertEquals(SuggestionActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(button[1], intent.getBundleExtra("ABOUTDATA").getInt("action_from"));
        }
    }

    /**
     * Replaces the application's cursor with a new query of TYPE, DATA and TIME from the resources
     * provider, then calls getData, the step these tests treat as a sync.
     */
    private void resync() {
        app.mcursor = app.getContentResolver().query(Uri.parse("content://com.melrolia.near/resources"),
                new String[] { "TYPE", "DATA", "TIME" }, null, null, null);
        app.getData();
    }

    @Test
    public void resyncWaitsTenMinutesAndClampsPm25() {
        app.DBadd(4, 130, today(9, 10));
        resync();
        // 130 is stored but the list holds 100, the upper clamp for PM2.5.
        assertEquals(Arrays.asList(100), app.PM25data);

        app.DBadd(4, 20, today(10, 10));
        resync();
        // The 10:10 row is stored, yet a sync right after the previous one leaves the list as it
        // was.
        assertEquals(Arrays.asList(100), app.PM25data);

        app.lastSyncTime -= 11 * 60 * 1000;
        resync();
        assertEquals(Arrays.asList(100, 20), app.PM25data);
    }
}
