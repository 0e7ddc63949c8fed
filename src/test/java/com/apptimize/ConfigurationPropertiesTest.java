/*
 * Checks how the manager validates and reads its start properties: trimming, the single allowed
 * key, interval parsing with a 3000 ms floor, mapped string values and boolean flags. Each case
 * builds a one-entry Properties with props and calls the manager's static readers directly. The
 * first case instead runs a full start to see which values are kept and passed on.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Configuration properties. The allowed key and the mapped names are hidden (empty) strings, so every
 * property the code reads is the one under the key "".
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationPropertiesTest {
    private static Properties props(String key, String value) {
        Properties properties = new Properties();
        properties.setProperty(key, value);
        return properties;
    }

    @Test
    public void startTrimsTheAllowedPropertyAndUsesItsInterval() {
        // The spaces around the value show that the start trims it before storing and parsing it.
        ApptimizeManager manager = SdkTestSupport.start(SdkTestSupport.localOptions(), props("", " 5000 "));

        Properties used = manager.getProperties();
        assertEquals("5000", used.getProperty(""));
        // The trimmed value also reaches the session controller.
        assertEquals(5000L, SessionController.getInstance().fetchConfigTimestamp());
        assertEquals(Long.valueOf(5000L), ApptimizeManager.getPollIntervalMs(used));
        assertEquals(Long.valueOf(5000L), ApptimizeManager.getRefreshIntervalMs(used));
        // The environment is read from the same key, so it returns the interval's text.
        assertEquals("5000", ApptimizeManager.getEnvironment(used));
    }

    @Test
    public void anyOtherKeyIsRefused() {
        try {
            // Any key other than the empty one fails validation with a ConfigException; fail()
            // runs only if nothing is thrown.
            ApptimizeManager.validateProperties(props("region", "eu"));
            fail();
        } catch (ConfigException expected) {
        }
    }

    @Test
    public void intervalsAreAtLeast3000MsAndMustBeNumbers() {
        Properties shortInterval = props("", "1000");
        // 1000 is below the floor, so both readers return 3000.
        assertEquals(Long.valueOf(3000L), ApptimizeManager.getPollIntervalMs(shortInterval));
        assertEquals(Long.valueOf(3000L), ApptimizeManager.getRefreshIntervalMs(shortInterval));
        // With no entry the reader returns null rather than the floor.
        assertNull(ApptimizeManager.getPollIntervalMs(new Properties()));

        Properties notANumber = props("", "soon");
        // Text that does not parse as a number is refused by both interval readers.
        try {
            ApptimizeManager.getPollIntervalMs(notANumber);
            fail();
        } catch (ConfigException expected) {
        }
        try {
            ApptimizeManager.getRefreshIntervalMs(notANumber);
            fail();
        } catch (ConfigException expected) {
        }
    }

    /**
     * The set-value key and the mapped-value key are both "", so a set value is given back as it is and the
     * refusal of an unknown mapped value is never reached; without the key there is no value.
     */
    @Test
    public void mappedValuesAndFlags() {
        Properties set = props("", "staging");
        assertEquals("staging", ApptimizeManager.getEnvironment(set));
        assertEquals("staging", ApptimizeManager.getRegion(set));
        assertEquals("staging", ApptimizeManager.getPlatform(set));
        assertEquals("staging", ApptimizeManager.getStringProperty(set));
        // Without the key there is no mapped value, so the reader returns null.
        assertNull(ApptimizeManager.getRegion(new Properties()));

        Properties on = props("", "true");
        assertTrue(ApptimizeManager.isFlagSet(on));
        assertTrue(ApptimizeManager.isOptionEnabled(on));
        assertEquals(Boolean.TRUE, ApptimizeManager.getOptionalBoolean(on));
        // The value staging is not true, so the flag is off.
        assertFalse(ApptimizeManager.isFlagSet(set));
        // With no entry the optional boolean is null, while isOptionEnabled gives false.
        assertNull(ApptimizeManager.getOptionalBoolean(new Properties()));
        assertFalse(ApptimizeManager.isOptionEnabled(new Properties()));
    }
}
