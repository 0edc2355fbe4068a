package com.melrolia.socialnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.Session;
import com.sina.weibo.sdk.auth.sso.WeiboLoginActivity;
import com.sina.weibo.sdk.openapi.legacy.StatusesAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SocialNetworkManagerTest {
    private final List<IActionCallback.ResultStatus> results = new ArrayList<IActionCallback.ResultStatus>();
    private final IActionCallback callback = new IActionCallback() {
        @Override
        public void onComplete(ResultStatus status, Bundle data) {
            results.add(status);
        }
    };
    private Activity activity;

    @Before
    public void setUp() {
        Session.setActiveSession(null);
        StatusesAPI.POSTS.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void weiboLogsInStaysLoggedInAndPosts() throws Exception {
        ISocialNetwork weibo = new SocialNetworkManager(activity).getSocialNetwork(SocialNetwork.TYPE_WEIBO);
        assertFalse(weibo.isLogin());
        weibo.login(callback);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Activity login = Robolectric.buildActivity(WeiboLoginActivity.class, request.intent).setup().get();
        weibo.loginActivityResult(request.requestCode, shadowOf(login).getResultCode(),
                shadowOf(login).getResultIntent());
        assertEquals(IActionCallback.ResultStatus.SUCCESS, results.get(0));

        ISocialNetwork again = new SocialNetworkManager(activity).getSocialNetwork(SocialNetwork.TYPE_WEIBO);
        assertTrue(again.isLogin());
        again.share(null, "Clean air today", callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IActionCallback.ResultStatus.SUCCESS, results.get(1));
        assertEquals("Clean air today", StatusesAPI.POSTS.get(0).getString("text"));
    }

    @Test
    public void facebookShareWithoutLoginFailsAndAnUnknownTypeIsNull() {
        SocialNetworkManager manager = new SocialNetworkManager(activity);
        manager.getSocialNetwork(SocialNetwork.TYPE_FACEBOOK).share(null, "hello", callback);
        assertEquals(IActionCallback.ResultStatus.FAILED, results.get(0));
        assertNull(manager.getSocialNetwork("twitter"));
        assertNull(manager.getSocialNetwork(null));
    }
}
