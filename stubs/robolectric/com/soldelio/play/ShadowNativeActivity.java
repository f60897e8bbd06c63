// Stand-in for the native half of NativeActivity under Robolectric: its onCreate loads the app's
// native library, which this project has not; this shadow runs only Activity.onCreate.
package com.soldelio.play;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity mActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // @Direct calls Activity.onCreate itself, skipping all of NativeActivity's own setup, such
        // as taking the window's surface and input queue.
        reflector(ActivityReflector.class, mActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
