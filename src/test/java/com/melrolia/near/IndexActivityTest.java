package com.melrolia.near;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.melrolia.near.activity.HomeActivity;
import com.melrolia.near.activity.PairActivity;
import com.melrolia.near.util.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {

    @Test
    public void firstLaunchShowsBothHintPagesAndStartOpensPairing() {
        IndexActivity activity = Robolectric.buildActivity(IndexActivity.class).setup().get();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.index_hint_layout);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("PM2.5 exceeded the warning level!",
                ((TextView) pager.findViewById(R.id.pm25_warning_tips)).getText().toString());
        activity.findViewById(R.id.index_circle_layout).findViewWithTag(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("UV exceeded the warning level!",
                ((TextView) pager.findViewById(R.id.uv_warning_tips)).getText().toString());

        activity.findViewById(R.id.bt_refresh).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PairActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void laterLaunchGoesHomeWhenPairedElsePairing() {
        Utility.setSharedPreferenceValue(RuntimeEnvironment.getApplication(), "FIRST_USE_KEY", false);
        IndexActivity unpaired = Robolectric.buildActivity(IndexActivity.class).setup().get();
        assertEquals(PairActivity.class.getName(),
                shadowOf(unpaired).getNextStartedActivity().getComponent().getClassName());

        Utility.setSharedPreferenceValue(RuntimeEnvironment.getApplication(), "BLE_NAME", "airPro01");
        IndexActivity paired = Robolectric.buildActivity(IndexActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(paired).getNextStartedActivity().getComponent().getClassName());
    }
}
