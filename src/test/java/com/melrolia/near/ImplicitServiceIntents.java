package com.melrolia.near;

import android.content.Intent;
import android.util.Log;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part for the app's targetSdkVersion 19: Android below 21 accepts an implicit service
 * intent (HomeActivity's COMMAND_START) with a warning, where Robolectric always refuses it.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ImplicitServiceIntents extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
        if (service.getComponent() == null && service.getPackage() == null) {
            Log.w("ContextImpl", "Implicit intents with startService are not safe: " + service);
        }
    }
}
