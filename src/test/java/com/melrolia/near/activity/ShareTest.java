/*
 * Robolectric tests of sharing from Home. A menu tap opens a dialog, and a button in it starts
 * either the share editor for Facebook or a system chooser for other apps; each test then walks
 * the rest of that path. setUp clears the active Facebook session and the recorded posts, so every
 * test starts signed out with nothing sent, and it starts the service through Sensor before
 * building Home. Sensor.idle follows each step that queues work, so the asserts after it see that
 * work's results. For Facebook the helpers are meant to be called in order: share, then send, then
 * signIn.
 */
package com.melrolia.near.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import com.facebook.Request;
import com.facebook.Session;
import com.melrolia.near.MediaStoreHost;
import com.melrolia.near.R;
import com.melrolia.near.Sensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    private HomeActivity home;

    @Before
    public void setUp() {
        Session.setActiveSession(null);
        Request.POSTS.clear();
        new Sensor("airPro01").startService();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Lets the work queued while Home and the service start run before a test reads the
        // screen.
        Sensor.idle();
    }

    /**
     * Opens the share dialog from the menu and clicks the button whose view id is target inside
     * the latest dialog. It returns the next activity Home started, or null if Home started none.
     */
    private Intent share(int target) {
        home.onOptionsItemSelected(new RoboMenuItem(R.id.ShareB));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(target).performClick();
        Sensor.idle();
        return shadowOf(home).getNextStartedActivity();
    }

    /** The host runs the sign-in screen that was started for a result and hands its answer back. */
    private static void signIn(Activity caller) {
        // Each call removes one request from the shadow's queue, so two calls answer two separate
        // sign-in rounds in the order they were started.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        Activity login = Robolectric.buildActivity(com.facebook.LoginActivity.class, request.intent).setup().get();
        // receiveResult hands the login screen's code and intent to the caller's onActivityResult.
        shadowOf(caller).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Sensor.idle();
    }

    /**
     * Builds a fresh editor from the intent and taps Send, returning the editor so callers can
     * check its text and drive the sign-in it starts.
     */
    private static ShareEditorActivity send(Intent editorIntent) {
        ShareEditorActivity editor = Robolectric.buildActivity(ShareEditorActivity.class, editorIntent).setup().get();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.SendButton));
        Sensor.idle();
        return editor;
    }

    @Test
    public void facebookPostsThePictureAndTextThenTheSameTextIsADuplicate() {
        Intent editorIntent = share(R.id.share_facebook);
        assertEquals(ShareEditorActivity.class.getName(), editorIntent.getComponent().getClassName());
        Bundle data = editorIntent.getBundleExtra("SHAREDATA");
        assertTrue(new File(data.getString("EXTRA_PICTURE")).isFile());
        // the picture was taken of the screen as it stands: the PM2.5 level and advice are on it
        assertTrue(home.findViewById(R.id.home_pm25_text).isShown());
        assertTrue(home.findViewById(R.id.home_pm25_sug).isShown());
        assertTrue(data.getString("EXTRA_TEXT").startsWith("PM2.5 here is Good: The air is fair."));

        ShareEditorActivity editor = send(editorIntent);
        assertEquals(data.getString("EXTRA_TEXT"), ((EditText) editor.findViewById(R.id.Share_Text)).getText().toString());
        // The first sign-in is followed by a second request, the one for the right to post (see
        // the Facebook test in SocialNetworkManagerTest); nothing is posted until both are
        // answered.
        signIn(editor);
        signIn(editor);
        assertEquals(1, Request.POSTS.size());
        // A picture with the text goes to me/photos; a file that is no image goes to me/feed
        // instead, as SocialNetworkManagerTest shows.
        assertEquals("me/photos", Request.POSTS.get(0).getString("graphPath"));
        assertEquals(data.getString("EXTRA_TEXT"), Request.POSTS.get(0).getString("message"));
        assertNotNull(Request.POSTS.get(0).getByteArray("picture"));
        assertEquals(editor.getString(R.string.send_success), ShadowToast.getTextOfLatestToast());

        // The same text sent again adds no post, so the count stays 1 and the duplicate toast
        // shows.
        send(editorIntent);
        assertEquals(1, Request.POSTS.size());
        assertEquals(editor.getString(R.string.facebook_dupli), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherAppsGetTheScreenshot() {
        // Registers MediaStoreHost under the authority "media", so the saved screenshot lands in
        // its images map, which the last assert reads by URI.
        MediaStoreHost media = Robolectric.setupContentProvider(MediaStoreHost.class, "media");
        Intent chooser = share(R.id.share_other);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri screenshot = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(media.images.get(screenshot).length() > 0);
    }
}
