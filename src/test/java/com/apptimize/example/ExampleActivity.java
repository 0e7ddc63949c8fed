package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeManager;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;
import com.apptimize.AttributeScope;
import com.apptimize.EventType;

import java.util.Collections;
import java.util.Properties;

/**
 * The example app's one screen: it starts the SDK, then runs a code-block test, reads a dynamic variable, tracks an
 * event and sets a user attribute, printing what each returns. Its servers are on this machine, on a port where
 * nothing listens, so fetches and uploads take their failure path.
 */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApptimizeOptions options = new ApptimizeOptions()
                .setConfigServerUrl("http://127.0.0.1:9/config/")
                .setResultsServerUrl("http://127.0.0.1:9/results");
        ApptimizeManager sdk = Apptimize.setup(getApplication(), "example-app-key", options, new Properties());
        System.out.println("example: setup -> " + sdk);

        RuntimeException thrown = sdk.runTest("buttonColor", new ApptimizeTest() {
            @Override
            public void baseline() {
                System.out.println("example: buttonColor runs its baseline");
            }

            public void variation1() {
                System.out.println("example: buttonColor runs variation1");
            }
        });
        System.out.println("example: runTest -> " + thrown);

        ApptimizeVar<String> greeting = ApptimizeVar.of("greeting", "Hello");
        System.out.println("example: getVariableValue -> " + sdk.getVariableValue(greeting));

        sdk.trackEvent("purchase", EventType.STANDARD, Collections.<String, Object>singletonMap("price", 9.99));
        System.out.println("example: trackEvent -> timed events " + sdk.getTimedEvents());

        sdk.setAttribute(AttributeScope.USER, "plan", "gold");
        System.out.println("example: setAttribute -> " + sdk.getAttributes(AttributeScope.USER));
    }
}
