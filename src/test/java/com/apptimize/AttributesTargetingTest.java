/*
 * Tests user attributes set per scope, targeting filters evaluated over them, and enrollment that
 * follows attribute changes. Rules are built through FilterRule's private constructor and
 * evaluated either against the manager's own snapshot or against a hand-made EvalContext.
 * Evaluation is three-valued: TRUE, FALSE, or null when the rule can't be decided. The helper
 * methods build the rules, maps and contexts that the tests share.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** User attributes per scope, targeting filters over them, and overrides. */
@RunWith(RobolectricTestRunner.class)
public class AttributesTargetingTest {
    private static ApptimizeManager manager;

    /**
     * Started on first use and reused by later calls; synchronized so that only one manager is
     * started.
     */
    private static synchronized ApptimizeManager manager() {
        if (manager == null) {
            manager = SdkTestSupport.start();
        }
        return manager;
    }

    /** A rule as the config parser builds it (the config's JSON keys are hidden strings, so fromJson can't). */
    private static FilterRule rule(Operator operator, RuleOperand source, Object value) throws Exception {
        // The private constructor takes (ValueType, RuleOperand, Operator, Object, EventSink); the
        // value type is derived from the operator, and the sink is null.
        Constructor<FilterRule> ctor = FilterRule.class.getDeclaredConstructor(ValueType.class, RuleOperand.class,
                Operator.class, Object.class, EventSink.class);
        ctor.setAccessible(true);
        return ctor.newInstance(FilterRule.valueTypeOf(operator), source, operator, value, null);
    }

    private static FilterRule attr(Operator operator, String key, Object value) throws Exception {
        return rule(operator, new AttributeSource(key, null), value);
    }

    private static FilterRule group(Operator operator, FilterRule... children) throws Exception {
        // Has no operand; the child rules become the rule's value, which is how AND, OR and NOT
        // receive their operands.
        return rule(operator, null, Arrays.asList(children));
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Reads alternating key and value arguments, so map("plan", "gold", "age", 30) gives
        // {plan=gold, age=30}. An odd count throws ArrayIndexOutOfBoundsException, and a key that
        // is not a String throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static EvalContext context(Map<String, Object> attributes, Map<String, Object> device) {
        // Only the attribute and device maps are set; the other arguments are null and the last is
        // 0.
        return new EvalContext(null, attributes, device, null, null, null, null, 0);
    }

    @Test
    public void appSetsGetsClearsAttributesPerScopeAndFiltersSeeThem() throws Exception {
        ApptimizeManager app = manager();
        app.setAttribute(AttributeScope.USER, "plan", "gold");
        app.setAttributes(AttributeScope.SESSION, map("plan", "trial", "visits", 3));
        app.applyOverrides(map("age", 30));
        // Runs any work posted to the main looper before the attributes are read back.
        ShadowLooper.idleMainLooper();

        // The override "age" shows up among the USER attributes.
        assertEquals(map("plan", "gold", "age", 30), app.getAttributes(AttributeScope.USER));
        assertEquals(map("plan", "trial", "visits", 3), app.getAttributes(AttributeScope.SESSION));
        assertTrue(app.getAttributes(AttributeScope.USER_CACHED).isEmpty());

        // The engine's evaluation context holds the app's attributes under their scope's key.
        EvalContext ctx = app.getStore().buildSnapshot();
        assertEquals(Boolean.TRUE, attr(Operator.GREATER_THAN, AttributeScope.USER.getPrefix() + "age", 18).evaluate(ctx));
        // Passes even though "Trial" and "trial" differ in case, so EQUALS compares text without
        // regard to case.
        assertEquals(Boolean.TRUE, attr(Operator.EQUALS, AttributeScope.SESSION.getPrefix() + "plan", "Trial").evaluate(ctx));

        // Setting null removes the key. After that, a rule on the missing attribute gives null
        // (undecided) rather than FALSE.
        app.setAttribute(AttributeScope.USER, "plan", null);
        app.clearAttributes(AttributeScope.SESSION);
        assertEquals(map("age", 30), app.getAttributes(AttributeScope.USER));
        assertTrue(app.getAttributes(AttributeScope.SESSION).isEmpty());
        assertNull(attr(Operator.EQUALS, AttributeScope.SESSION.getPrefix() + "plan", "trial")
                .evaluate(app.getStore().buildSnapshot()));
    }

    @Test
    public void attributeChangeReevaluatesEnrollmentOnceAConfigIsThere() throws Exception {
        ExperimentManager engine = manager().getStore();
        // An array is used so that the anonymous listener can increment the count.
        final int[] applied = {0};
        engine.addConfigListener(new ApplyFinishedListener() {
            @Override
            public void onApplyFinished() {
                applied[0]++;
            }
        });
        manager().setAttribute(AttributeScope.USER_PERSISTED, "tier", 1);
        assertEquals(0, applied[0]);  // no config yet: nothing to evaluate

        // A test of the config targets users whose transient "plan" is gold: the user is in it only while that holds.
        ExperimentVariant gold = new ExperimentVariant(70L, "gold test", 700L, "gold", "on", 1, 1L, 0L, "var",
                Collections.<Experiment>emptyList(), Collections.singletonList(
                        attr(Operator.EQUALS, AttributeScope.USER_TRANSIENT.getPrefix() + "plan", "gold")));
        engine.processEvent(new TestSetState(7, Collections.emptyList(), Collections.singletonList(gold), null), null, null, false);
        ShadowLooper.idleMainLooper();
        assertFalse(manager().getTestInfos().containsKey("gold test"));  // attribute absent: can't be decided
        // Changing tier from 1 to 2 causes one apply. Then 2.0 equals 2 as a number, so the count
        // stays at 1.
        manager().setAttribute(AttributeScope.USER_PERSISTED, "tier", 2);
        assertEquals(1, applied[0]);
        manager().setAttribute(AttributeScope.USER_PERSISTED, "tier", 2.0);  // same number: nothing changed
        assertEquals(1, applied[0]);
        // Now the targeting rule holds, so a second apply enrolls the user in experiment 70.
        // Clearing the transient scope causes a third apply and removes the user again.
        manager().setAttribute(AttributeScope.USER_TRANSIENT, "plan", "gold");
        assertEquals(2, applied[0]);
        assertTrue(manager().getTestInfos().containsKey("gold test"));
        assertEquals(Collections.singleton(70L), engine.getSnapshot().getExperimentIds());
        manager().clearAttributes(AttributeScope.USER_TRANSIENT);
        assertEquals(3, applied[0]);
        assertFalse(manager().getTestInfos().containsKey("gold test"));
    }

    @Test
    public void filterHoldsFailsOrCannotBeDecided() throws Exception {
        EvalContext ctx = context(map("plan", "gold", "tags", new HashSet<String>(Arrays.asList("a", "b"))),
                map("model", "Pixel"));
        assertEquals(Boolean.TRUE, attr(Operator.EQUALS, "plan", "GOLD").evaluate(ctx));
        assertEquals(Boolean.FALSE, attr(Operator.NOT_EQUALS, "plan", "gold").evaluate(ctx));
        // The value is used as a regex: "g.l." matches "gold".
        assertEquals(Boolean.TRUE, attr(Operator.MATCHES, "plan", "g.l.").evaluate(ctx));
        assertEquals(Boolean.FALSE, attr(Operator.IN_LIST, "plan", Arrays.asList("silver", "bronze")).evaluate(ctx));
        assertEquals(Boolean.TRUE, attr(Operator.NOT_IN_LIST, "plan", Arrays.asList("silver")).evaluate(ctx));
        assertEquals(Boolean.TRUE, attr(Operator.INTERSECTS, "tags", Collections.singleton("b")).evaluate(ctx));
        // With no source, the value is the key being checked; "model" is found in the device map.
        assertEquals(Boolean.TRUE, rule(Operator.KEY_PRESENT, null, "model").evaluate(ctx));
        assertEquals(Boolean.TRUE, rule(Operator.VALUE_ABSENT, null, "nothing").evaluate(ctx));

        // Undecided: no such attribute, a broken regex, a number against text.
        assertNull(attr(Operator.EQUALS, "country", "NZ").evaluate(ctx));
        assertNull(attr(Operator.MATCHES, "plan", "(").evaluate(ctx));
        // The number 5 against the text "gold" gives null, not FALSE.
        assertNull(attr(Operator.EQUALS, "plan", 5).evaluate(ctx));

        // A rule from config JSON: its keys are hidden (empty) strings, so a rule naming a key is refused and any
        // other parses as an unrecognised operator that can't be decided.
        try {
            FilterRule.fromJson(new JSONObject().put("", "plan"), null);
            fail("two sources under the one hidden key");
        } catch (Exception e) {
            assertTrue(e instanceof JSONException);
        }
        assertNull(FilterRule.fromJson(new JSONObject().put("rule", "EQUALS"), null).evaluate(ctx));
    }

    @Test
    public void andOrNotAreThreeValued() throws Exception {
        EvalContext ctx = context(map("plan", "gold"), null);
        FilterRule yes = attr(Operator.EQUALS, "plan", "gold");
        FilterRule no = attr(Operator.EQUALS, "plan", "silver");
        FilterRule unknown = attr(Operator.EQUALS, "country", "NZ");

        assertEquals(Boolean.FALSE, group(Operator.AND, yes, no).evaluate(ctx));
        assertNull(group(Operator.AND, yes, unknown).evaluate(ctx));
        // FALSE wins over undecided whatever the order, and for OR, TRUE wins in the same way.
        assertEquals(Boolean.FALSE, group(Operator.AND, unknown, no).evaluate(ctx));
        assertEquals(Boolean.TRUE, group(Operator.OR, no, yes).evaluate(ctx));
        assertNull(group(Operator.OR, no, unknown).evaluate(ctx));
        assertEquals(Boolean.FALSE, group(Operator.NOT, yes).evaluate(ctx));
        assertNull(group(Operator.NOT, unknown).evaluate(ctx));
        // NOT with two operands is undecided, and so is AND with none.
        assertNull(group(Operator.NOT, yes, no).evaluate(ctx));
        assertEquals(Boolean.TRUE, group(Operator.IS_UNDETERMINED, unknown).evaluate(ctx));
        assertEquals(Boolean.TRUE, group(Operator.IS_DETERMINED, no).evaluate(ctx));
        assertNull(group(Operator.AND).evaluate(ctx));
    }

    @Test
    public void numberAndVersionComparison() throws Exception {
        // The text "2.5" and the number 30 both compare numerically, so "30" EQUALS 30 and 30
        // LESS_THAN_OR_EQUAL 30.0.
        EvalContext ctx = context(map("age", 30, "score", "2.5"), map("os", "10.2.1"));
        assertEquals(Boolean.TRUE, attr(Operator.GREATER_THAN, "age", 18).evaluate(ctx));
        assertEquals(Boolean.FALSE, attr(Operator.LESS_THAN, "age", 30).evaluate(ctx));
        assertEquals(Boolean.TRUE, attr(Operator.LESS_THAN_OR_EQUAL, "age", 30.0).evaluate(ctx));
        assertEquals(Boolean.TRUE, attr(Operator.EQUALS, "age", "30").evaluate(ctx));
        assertEquals(Boolean.TRUE, attr(Operator.GREATER_THAN_OR_EQUAL, "score", 2.5).evaluate(ctx));

        // Device constants compare as versions; the version pattern is a hidden (empty) string, so the comparison
        // fails to read a number and the rule can't be decided.
        assertNull(rule(Operator.GREATER_THAN, new ConstantSource("os"), "9.9").evaluate(ctx));
    }
}
