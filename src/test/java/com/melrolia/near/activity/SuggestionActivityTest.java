/*
 * Robolectric tests of the screen that explains one sensor reading, and of the index screen whose
 * bubbles lead to it. open builds SuggestionActivity with a bundle under "ABOUTDATA" whose
 * "action_from" picks the sensor: 3 for UV, 4 for PM2.5 and 5 for humidity, as the bubble test
 * confirms. The screen reads readings and levels from fields of the NearApplication instance, so
 * each test sets those fields before opening it. The default locale changes which PM2.5 scale is
 * shown, so it is saved and restored around each test.
 */
package com.melrolia.near.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrolia.near.NearApplication;
import com.melrolia.near.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SuggestionActivityTest {
    /**
     * JUnit makes a new instance for every test, so this holds the locale from before that test
     * changed it.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static SuggestionActivity open(int sensor) {
        Bundle data = new Bundle();
        data.putInt("action_from", sensor);
        Intent intent = new Intent().putExtra("ABOUTDATA", data);
        return Robolectric.buildActivity(SuggestionActivity.class, intent).setup().get();
    }

    private static String text(SuggestionActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void eachSensorShowsItsLevelAdviceAndThresholds() {
        NearApplication app = NearApplication.getInstance();
        app.uv_lv = 4;
        app.uv = 9;
        // UV level 4 with a reading of 9: the title, advice and background follow uv_lv, while the
        // number shown is uv itself.
        SuggestionActivity uv = open(3);
        assertEquals(uv.getString(R.string.uv_4), text(uv, R.id.sug_level_title));
        assertEquals("9", text(uv, R.id.sug_level_data));
        assertEquals(uv.getString(R.string.uv_sug_4), text(uv, R.id.sug_center_text));
        // The UV scale labels read 0 at the first, 7 at the fourth and 15 at the last position.
        assertEquals("0", text(uv, R.id.sug_center_index_text1));
        assertEquals("7", text(uv, R.id.sug_center_index_text4));
        assertEquals("15", text(uv, R.id.sug_center_index_text6));
        assertEquals(R.drawable.sug_bg_uv4, shadowOf(uv.findViewById(R.id.sug_root).getBackground()).getCreatedFromResId());

        // Only hum_lv is set: the checks cover the title, a fixed label of 69 and the fifth band's
        // name, and none of them needs a reading.
        app.hum_lv = 1;
        SuggestionActivity hum = open(5);
        assertEquals(hum.getString(R.string.hum_1), text(hum, R.id.sug_level_title));
        assertEquals("69", text(hum, R.id.sug_center_index_text5));
        assertEquals(hum.getString(R.string.hum_5), text(hum, R.id.des_index_lv5));

        app.pm25_lv = 3;
        app.pm25 = 48;
        // Under Locale.US the PM2.5 screen hides the number, leaves the second scale label empty
        // and names the second band with the pm25_3 text.
        Locale.setDefault(Locale.US);
        SuggestionActivity pm25 = open(4);
        assertEquals(pm25.getString(R.string.pm25_3), text(pm25, R.id.sug_level_title));
        assertEquals(View.GONE, pm25.findViewById(R.id.sug_level_data).getVisibility());
        assertEquals("", text(pm25, R.id.sug_center_index_text2));
        assertEquals(pm25.getString(R.string.pm25_3), text(pm25, R.id.des_index_lv2));

        // Under Locale.CHINA the same level shows the reading 48, with 35 and 115 as the second
        // and third scale labels.
        Locale.setDefault(Locale.CHINA);
        SuggestionActivity pm25China = open(4);
        assertEquals("48", text(pm25China, R.id.sug_level_data));
        assertEquals("35", text(pm25China, R.id.sug_center_index_text2));
        assertEquals("115", text(pm25China, R.id.sug_center_index_text3));
    }

    @Test
    public void aTabShowsItsText() {
        SuggestionActivity uv = open(3);
        // The about tab swaps the advice text for the sensor's about text; the index tab then
        // shows the scale layout and hides the about text again.
        uv.findViewById(R.id.sug_bt_about_hide).performClick();
        assertEquals(View.VISIBLE, uv.findViewById(R.id.sug_center_text_about).getVisibility());
        assertEquals(uv.getString(R.string.uv_about), text(uv, R.id.sug_center_text_about));
        assertEquals(View.GONE, uv.findViewById(R.id.sug_center_text).getVisibility());

        uv.findViewById(R.id.sug_bt_index_hide).performClick();
        assertEquals(View.VISIBLE, uv.findViewById(R.id.sug_center_layout).getVisibility());
        assertEquals(View.GONE, uv.findViewById(R.id.sug_center_text_about).getVisibility());
    }

    @Test
    public void aBubbleTapOpensThatSensorsSuggestions() {
        // Pairs of a bubble's view id and the action_from value it should pass on. A new index
        // screen is built on each pass, so each pass reads only its own click.
        int[][] bubbles = { { R.id.des_pm25, 4 }, { R.id.des_uv, 3 }, { R.id.des_hum, 5 } };
        for (int[] bubble : bubbles) {
            IndexDescriptionActivity index = Robolectric.buildActivity(IndexDescriptionActivity.class).setup().get();
            index.findViewById(bubble[0]).performClick();
            Intent next = shadowOf(index).getNextStartedActivity();
            assertEquals(SuggestionActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(bubble[1], next.getBundleExtra("ABOUTDATA").getInt("action_from"));
        }
    }

    @Test
    public void bubblesStandAtTheirLevels() {
        NearApplication app = NearApplication.getInstance();
        app.pm25_lv = 2;
        app.uv_lv = 2;
        app.hum_lv = 2;
        IndexDescriptionActivity index = Robolectric.buildActivity(IndexDescriptionActivity.class).setup().get();
        DisplayMetrics metrics = index.getResources().getDisplayMetrics();
        // the layout makes each bubble 50dp wide
        int half = Math.round(50 * metrics.density) / 2;
        // The width less half a bubble is split into five steps, and at level 2 each bubble sits
        // one step in plus its own offset. Halving uses integer division. At density 1 and a width
        // of 320 pixels: half is 25, step is (320-25)/5 = 59, and the margins are 74, 109 and 154.
        int step = (metrics.widthPixels - half) / 5;
        assertEquals(step + 15, margin(index, R.id.des_pm25));
        assertEquals(step + half + 25, margin(index, R.id.des_uv));
        assertEquals(step + 3 * half + 20, margin(index, R.id.des_hum));
    }

    /**
     * The bubbles are placed by the left margin in their RelativeLayout params, and that margin is
     * what this returns.
     */
    private static int margin(Activity activity, int id) {
        return ((RelativeLayout.LayoutParams) activity.findViewById(id).getLayoutParams()).leftMargin;
    }
}
