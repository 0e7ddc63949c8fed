package com.apptimize;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Properties;

/** Starts the SDK in a test the way an app does, with Robolectric as the Android host. */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    /** Options whose servers are on this machine, on a port where nothing listens. */
    public static ApptimizeOptions localOptions() {
        return new ApptimizeOptions()
                .setConfigServerUrl("http://127.0.0.1:9/config/")
                .setResultsServerUrl("http://127.0.0.1:9/results");
    }

    /**
     * The host's part: binding ApptimizeService answers with what the service's onBind hands out when the call
     * arrives (nothing while no process hosts the hub).
     */
    public static void hostService(Application app) {
        IBinder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                IBinder bound = new ApptimizeService().onBind(new Intent());
                return bound == null ? null : bound.queryLocalInterface(descriptor);
            }
        };
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), binder);
    }

    public static ApptimizeManager start(ApptimizeOptions options, Properties properties) {
        Application app = RuntimeEnvironment.getApplication();
        hostService(app);
        return Apptimize.setup(app, "test-app-key", options, properties);
    }

    public static ApptimizeManager start() {
        return start(localOptions(), new Properties());
    }
}
