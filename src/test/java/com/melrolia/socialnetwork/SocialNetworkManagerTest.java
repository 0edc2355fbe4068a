/*
 * Robolectric tests of SocialNetworkManager and the Weibo and Facebook networks it returns: login,
 * share, and handling the sign-in screen's answer. Every outcome reaches one callback that appends
 * its status to results, so a test checks the whole sequence of outcomes by index. setUp clears
 * the active Facebook session and both lists of recorded posts, then builds a bare Activity to
 * host the sign-in screens. Shares that reach the service finish on the main looper, so the tests
 * idle it before checking.
 */
package com.melrolia.socialnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.Request;
import com.facebook.Session;
import com.sina.weibo.sdk.auth.sso.WeiboLoginActivity;
import com.sina.weibo.sdk.openapi.legacy.StatusesAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SocialNetworkManagerTest {
    /**
     * One entry per callback call, in arrival order; the asserts depend on that order.
     */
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
        Request.POSTS.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void weiboLogsInStaysLoggedInAndPosts() throws Exception {
        ISocialNetwork weibo = new SocialNetworkManager(activity).getSocialNetwork(SocialNetwork.TYPE_WEIBO);
        assertFalse(weibo.isLogin());
        weibo.login(callback);
        signIn(weibo, WeiboLoginActivity.class);
        assertEquals(IActionCallback.ResultStatus.SUCCESS, results.get(0));

        // A new manager already sees the login, so the Weibo token outlives the manager that
        // obtained it.
        ISocialNetwork again = new SocialNetworkManager(activity).getSocialNetwork(SocialNetwork.TYPE_WEIBO);
        assertTrue(again.isLogin());
        // The first argument is a picture path; with null, only the text is sent.
        again.share(null, "Clean air today", callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IActionCallback.ResultStatus.SUCCESS, results.get(1));
        assertEquals("Clean air today", StatusesAPI.POSTS.get(0).getString("text"));
    }

    /** The host runs the sign-in screen that was started for a result and hands its answer back. */
    private void signIn(ISocialNetwork network, Class<? extends Activity> screen) {
        // Takes the request the network started from the host activity, runs that screen, and
        // passes the recorded request code with the screen's result to loginActivityResult.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Activity login = Robolectric.buildActivity(screen, request.intent).setup().get();
        network.loginActivityResult(request.requestCode, shadowOf(login).getResultCode(),
                shadowOf(login).getResultIntent());
    }

    @Test
    public void weiboLoginsThatEndWithoutATokenFailAndKeepTheOneItHas() {
        ISocialNetwork weibo = new SocialNetworkManager(activity).getSocialNetwork(SocialNetwork.TYPE_WEIBO);
        // A share before any login fails at once, without the looper running.
        weibo.share(null, "Not yet", callback);
        assertEquals(IActionCallback.ResultStatus.FAILED, results.get(0));
        weibo.login(callback);
        signIn(weibo, WeiboLoginActivity.class);
        // the user backs out of the login screen
        weibo.login(callback);
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // A cancelled answer with no intent counts as FAILED.
        weibo.loginActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        // the service answers with an error code instead of a token
        weibo.login(callback);
        requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // An OK answer that carries only a "code" extra and no token also counts as FAILED.
        weibo.loginActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("code", "21330"));
        // The four statuses come from the share before login, the first sign-in, the cancel and
        // the error code. Neither failure dropped the token from the successful sign-in, so the
        // share below succeeds.
        assertEquals(Arrays.asList(IActionCallback.ResultStatus.FAILED, IActionCallback.ResultStatus.SUCCESS,
                IActionCallback.ResultStatus.FAILED, IActionCallback.ResultStatus.FAILED), results);

        weibo.share(null, "Still signed in", callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IActionCallback.ResultStatus.SUCCESS, results.get(4));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void facebookAnswersARefusedPublishRightAndPostsTextBesideAFileThatIsNoImage() throws Exception {
        ISocialNetwork facebook = new SocialNetworkManager(activity).getSocialNetwork(SocialNetwork.TYPE_FACEBOOK);
        // With no session, a share with neither path nor text fails first.
        facebook.share(null, null, callback);
        facebook.login(callback);
        // This first sign-in adds no status; it leads to a second request, which is answered
        // below.
        signIn(facebook, com.facebook.LoginActivity.class);
        // the user refuses the right to post
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        facebook.loginActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(IActionCallback.ResultStatus.FAILED, IActionCallback.ResultStatus.FAILED), results);

        facebook.login(callback);
        // Two rounds give a single SUCCESS, which arrives only after the second answer.
        signIn(facebook, com.facebook.LoginActivity.class);
        signIn(facebook, com.facebook.LoginActivity.class);
        assertEquals(IActionCallback.ResultStatus.SUCCESS, results.get(2));
        // A temp file holding text. Shared, it is posted to me/feed, not to me/photos as a real
        // picture is in ShareTest.
        File notes = File.createTempFile("notes", ".txt");
        Files.write(notes.toPath(), "not a picture".getBytes());
        facebook.share(notes.getPath(), "Clean air today", callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IActionCallback.ResultStatus.SUCCESS, results.get(3));
        assertEquals("me/feed", Request.POSTS.get(0).getString("graphPath"));
    }

    @Test
    public void facebookShareWithoutLoginFailsAndAnUnknownTypeIsNull() {
        SocialNetworkManager manager = new SocialNetworkManager(activity);
        manager.getSocialNetwork(SocialNetwork.TYPE_FACEBOOK).share(null, "hello", callback);
        assertEquals(IActionCallback.ResultStatus.FAILED, results.get(0));
        // Unknown type names and null give null rather than throwing.
        assertNull(manager.getSocialNetwork("twitter"));
        assertNull(manager.getSocialNetwork(null));
    }
}
