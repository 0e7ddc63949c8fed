/*
 * Exercises code-block selection and dynamic variables against one shared SDK start, whose store
 * is given a single test-set state that enrolls the user in five experiments. Every test goes
 * through started(), which builds that state once, so all tests see the same enrollment whatever
 * order they run in. Block records the name of each of its methods that the SDK invokes, so each
 * assertion reads the chosen variant from its ran list. Idling the main looper after the calls
 * lets posted work run before the test ends, and typeMismatches reads the shared error count
 * through reflection.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Code-block tests and dynamic variables, with the user enrolled in a config the test hands in. */
@RunWith(RobolectricTestRunner.class)
public class CodeBlockTest {
    /**
     * Set once by started() and never reset, so the enrollment and any listeners added by one test
     * stay in force for the next.
     */
    private static ApptimizeManager manager;

    /** The app's code block: records which method ran; a variant that throws, one that declares a checked one. */
    public static class Block extends ApptimizeTest {
        /**
         * A list rather than a set, so repeated baseline fallbacks appear as separate entries; the
         * second test expects three of them.
         */
        final List<String> ran = new ArrayList<String>();
        /**
         * One static instance, so a test can use assertSame to check that runTest hands back
         * exactly the thrown object.
         */
        static final IllegalStateException FAILURE = new IllegalStateException("variant failed");

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void fast() {
            ran.add("fast");
        }

        public void failing() {
            // Throws before recording anything, so a failed variant leaves no entry in ran.
            throw FAILURE;
        }

        /**
         * Records its name if invoked; the test expects baseline instead, so a checked entry in
         * ran would mean this variant was run.
         */
        public void checked() throws Exception {
            ran.add("checked");
        }
    }

    /** Starts the SDK once and hands it a config in which the user is in a variant of each test. */
    private static synchronized ApptimizeManager started() {
        // The synchronized null check makes the start and the state injection happen once per
        // class.
        if (manager == null) {
            manager = SdkTestSupport.start();
            // Test 15's values are arranged for the third test: answer is applied as typed, label
            // is stored as Integer but read as a String, items holds String elements but is read
            // with Integer elements, and kept passes true as its last argument, under which the
            // app's default 3 wins over 9.
            List<ExperimentVariant> tests = Arrays.asList(
                    test(11L, "checkout", new TestMethodRef("checkout", "fast", false, null, null)),
                    test(12L, "failing", new TestMethodRef("failing", "failing", false, null, null)),
                    test(13L, "missing", new TestMethodRef("missing", "slow", false, null, null)),
                    test(14L, "checked", new TestMethodRef("checked", "checked", false, null, null)),
                    test(15L, "vars", new Experiment("Integer:answer", "Integer", 42, false),
                            new Experiment("String:label", "Integer", 7, false),
                            new ValueExperiment("List:Integer:items", "List", "String", Arrays.asList("a"), false),
                            new Experiment("Integer:kept", "Integer", 9, true)));
            // The state goes through the store's processEvent, the same entry point the store uses
            // for incoming state, rather than having fields set on the store directly.
            manager.getStore().processEvent(new TestSetState(1, Collections.emptyList(), tests, null), null, null, true);
        }
        return manager;
    }

    private static ExperimentVariant test(long id, String name, Experiment... values) {
        // Every name field derives from name; for example, test(11L, "checkout", ...) gives id 11,
        // second id 111 and variant name checkout-variant, and the remaining fields are fixed.
        return new ExperimentVariant(id, name, 100 + id, name, name + "-variant", 1, 1, 0L, "code", Arrays.asList(values));
    }

    /**
     * The error reporter is reachable only through the private runtime field, and its count is
     * cumulative, so callers compare against an earlier reading.
     */
    private static int typeMismatches() throws Exception {
        Field field = ApptimizeManager.class.getDeclaredField("runtime");
        field.setAccessible(true);
        return ((AppRuntime) field.get(started())).getErrorReporter().getCount(ErrorCode.TYPE_MISMATCH);
    }

    @Test
    public void runTestRunsTheEnrolledVariantAndRecordsParticipation() throws Exception {
        // Collects every test-run callback; the listener stays on the shared manager after this
        // test.
        final List<ApptimizeTestInfo> runs = new ArrayList<ApptimizeTestInfo>();
        started().addTestRunListener(new Apptimize.OnTestRunListener() {
            @Override
            public void onTestRun(ApptimizeTestInfo testInfo, boolean firstRun) {
                runs.add(testInfo);
            }
        });
        Block block = new Block();

        // A null result means no exception was handed back; the user's checkout variant is fast.
        assertNull(started().runTest("checkout", block));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("fast"), block.ran);
        assertEquals(1, runs.size());
        assertEquals("checkout", runs.get(0).getTestName());
        assertTrue(started().getTestInfos().get("checkout").userHasParticipated());

        // A code block's method survives the config's JSON form, as a cached config is read back.
        JSONObject cached = new JSONObject(test(16L, "cached", new TestMethodRef("cached", "fast", false, null, null)).toJson().toString());
        // The JSON text is parsed back through fromJson, and the first value must still name fast
        // as its method.
        assertEquals("fast", ((TestMethodRef) ExperimentVariant.fromJson(cached, null).getValues().get(0)).getMethodName());
    }

    @Test
    public void variantFailuresAndMissingMethodsFallBackOrAreHandedBack() {
        Block block = new Block();
        // The variant's RuntimeException is handed back for the app to throw.
        assertSame(Block.FAILURE, started().runTest("failing", block));
        // No such method: the alternate name (built from hidden, empty parts) is the same name, so baseline runs.
        assertNull(started().runTest("missing", block));
        // A variant that declares a checked exception is not run.
        assertNull(started().runTest("checked", block));
        // No experiment holds the name.
        assertNull(started().runTest("unknown", block));
        // Only three entries: the failing variant throws before adding one, and the missing,
        // checked and unknown calls each fall back to baseline.
        assertEquals(Arrays.asList("baseline", "baseline", "baseline"), block.ran);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // A fresh Block keeps this list apart from the fallbacks recorded above.
        Block named = new Block();
        // runTestByName is given the method name fast directly, and it runs that method.
        assertNull(started().runTestByName(named, "checkout", "fast"));
        assertEquals(Collections.singletonList("fast"), named.ran);
    }

    @Test
    public void variablesGiveTheVariantValueOrTheDefaultAndReportMismatches() throws Exception {
        // Read both through the variable factory and through a typed IntVariable with local
        // options; both give the variant's 42 over the default 1.
        assertEquals(Integer.valueOf(42), ApptimizeVar.of("answer", 1).value());
        assertEquals(Integer.valueOf(42), new IntVariable(1, "answer", SdkTestSupport.localOptions()).get());
        assertEquals(Integer.valueOf(3), ApptimizeVar.of("kept", 3).value());
        // No experiment holds absent, so its default comes back.
        assertEquals(Integer.valueOf(5), ApptimizeVar.of("absent", 5).value());
        // Reading a variable of test 15 marks the user as a participant in it.
        assertTrue(started().getTestInfos().get("vars").userHasParticipated());

        // The count is taken relative to this reading because the reporter is shared across tests.
        int before = typeMismatches();
        assertEquals("x", ApptimizeVar.of("label", "x").value());
        assertEquals(before + 1, typeMismatches());
        List<String> fallback = Collections.singletonList("default");
        // The stored list has String elements but Integer ones are asked for, so the fallback list
        // comes back and the count rises again.
        assertEquals(fallback, started().getVariableValue(new ApptimizeVar<List<String>>("items", "List", "Integer", fallback)));
        assertEquals(before + 2, typeMismatches());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
