package com.apptimize.example;

import com.apptimize.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the example app with Robolectric as the Android host: the host binds ApptimizeService as Android would, then
 * the example's screen is created, started and resumed. Start it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        SdkTestSupport.hostService(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(ExampleActivity.class).setup();
        ShadowLooper.idleMainLooper();
    }
}
