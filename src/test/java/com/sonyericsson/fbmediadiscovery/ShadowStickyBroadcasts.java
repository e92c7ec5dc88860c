/*
 * The host's part that Robolectric lacks: removing a sticky broadcast, as Android does for
 * Context.removeStickyBroadcast.
 */
package com.sonyericsson.fbmediadiscovery;

import android.content.Intent;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowStickyBroadcasts extends ShadowContextImpl {

    @Implementation
    protected void removeStickyBroadcast(Intent intent) {
        // Robolectric keeps sticky intents in a private map keyed by action, so removing by action
        // drops the intent whatever its extras.
        Map<String, Intent> sticky = ReflectionHelpers.getField(
                Shadow.extract(ShadowInstrumentation.getInstrumentation()), "stickyIntents");
        sticky.remove(intent.getAction());
    }
}
