/*
 * Runs every test against one SDK start shared by the class and one config that receiveConfig
 * feeds to the store, with a single test whose variant sets the variable "color" to "blue". Each
 * test registers app listeners that append strings to heard, then idles the main looper, because
 * the SDK delivers listener calls there. The assertions then check the recorded strings and the
 * test info that the SDK reports.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Customer user id, session token, SDK version, test info and the app's listeners. */
@RunWith(RobolectricTestRunner.class)
public class UserIdListenersTest {
    /**
     * Static, so the start and its config are made once and reused by every test method in this
     * class.
     */
    private static ApptimizeManager manager;
    private final List<String> heard = new ArrayList<String>();

    /** One start per class; the app's config holds one test whose variant sets the variable "color". */
    private static ApptimizeManager manager() {
        // receiveConfig reads this field, so the start must come before the first config.
        if (manager == null) {
            manager = SdkTestSupport.start();
            receiveConfig(1);
        }
        return manager;
    }

    /** A config as the polling hands it to the engine. */
    private static void receiveConfig(int stateId) {
        // The assertions below read these values back: 7 as the test id, 70 as the experiment id,
        // "blue" as the variant name and 2 as the variant id.
        ExperimentVariant test = new ExperimentVariant(7L, "color test", 70L, "color", "blue", 2, 1L, 1000L, "var",
                Collections.singletonList(new Experiment("String:color", "String", "blue", false)));
        manager.getStore().processEventWithCallback(new TestSetState(stateId, null, Collections.singletonList(test), null),
                null, null, null);
    }

    private Apptimize.OnTestEnrollmentChangedListener enrollmentListener() {
        return new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onEnrolledInTest(ApptimizeTestInfo info) {
                heard.add("enrolled " + info.getTestName());
            }

            @Override
            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                heard.add("unenrolled " + info.getTestName() + " " + reason);
            }
        };
    }

    @Test
    public void appSetsUserIdAndReadsTokenVersionTestInfoAndRuns() {
        ApptimizeManager sdk = manager();
        assertNotNull(sdk.getSdkVersion());
        sdk.setUserId("customer-1");
        assertEquals("customer-1", sdk.getSessionToken());
        sdk.addExperimentRunListener(new Apptimize.OnExperimentRunListener() {
            @Override
            public void onExperimentRun(String experimentName, String variantName, boolean firstRun) {
                heard.add("run " + experimentName + " " + variantName + " " + firstRun);
            }
        });
        sdk.addTestRunListener(new Apptimize.OnTestRunListener() {
            @Override
            public void onTestRun(ApptimizeTestInfo info, boolean firstRun) {
                heard.add("test run " + info.getTestName() + " " + firstRun);
            }
        });

        // The variant's "blue" wins over the default "red", and the read counts as a run, which
        // queues both run listeners.
        assertEquals("blue", ApptimizeVar.of("color", "red").value());
        assertTrue("listeners are called on the main thread", heard.isEmpty());
        // Nothing is heard until the main looper runs the queued listener calls.
        ShadowLooper.idleMainLooper();
        assertEquals(2, heard.size());
        // firstRun is true because this is the first run of the test in this start.
        assertTrue(heard.contains("run color test blue true"));
        assertTrue(heard.contains("test run color test true"));

        ApptimizeTestInfo info = sdk.getTestInfos().get("color test");
        assertEquals(Long.valueOf(7L), info.getTestId());
        assertEquals(70L, info.getExperimentId());
        assertEquals("blue", info.getEnrolledVariantName());
        assertEquals(2, info.getEnrolledVariantId());
        assertTrue(info.userHasParticipated());
        assertEquals("customer-1", info.getUserId());
        // The instance id equals the SDK version string, as the assertion shows.
        assertEquals(sdk.getSdkVersion(), info.getInstanceId());
    }

    @Test
    public void changedUserIdUnenrollsAndTellsTheListenerSameIdDoesNot() {
        ApptimizeManager sdk = manager();
        sdk.addEnrollmentListener(enrollmentListener());
        // Appending to whatever token the shared start holds guarantees a different id, whichever
        // test ran first; for example, "customer-1" becomes "customer-1-next".
        String newId = sdk.getSessionToken() + "-next";

        sdk.setUserId(newId);
        ShadowLooper.idleMainLooper();
        assertEquals(newId, sdk.getSessionToken());
        // The unenrollment for the old id is heard before the enrollment under the new one.
        assertEquals("unenrolled color test CUSTOMER_USER_ID_CHANGED", heard.get(0));
        assertEquals("enrolled color test", heard.get(1));
        assertEquals(newId, sdk.getTestInfos().get("color test").getUserId());

        heard.clear();
        // Setting the id it already has unenrolls nothing, so no listener is called.
        sdk.setUserId(newId);
        ShadowLooper.idleMainLooper();
        assertTrue(heard.isEmpty());
    }

    @Test
    public void removedProcessedListenerHearsNothing() {
        manager();
        Apptimize.OnExperimentsProcessedListener removed = new Apptimize.OnExperimentsProcessedListener() {
            @Override
            public void onExperimentsProcessed() {
                heard.add("removed");
            }
        };
        manager.addExperimentsProcessedListener(removed);
        manager.addExperimentsProcessedListener(new Apptimize.OnExperimentsProcessedListener() {
            @Override
            public void onExperimentsProcessed() {
                heard.add("kept");
            }
        });
        // Removed before the config arrives, so only the remaining listener can be called.
        manager.removeExperimentsProcessedListener(removed);

        // A second config (state id 2) makes the store call the processed listeners on the main
        // looper.
        receiveConfig(2);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("kept"), heard);
        // The new config keeps the test, so test infos are still reported.
        assertFalse(manager.getTestInfos().isEmpty());
    }
}
