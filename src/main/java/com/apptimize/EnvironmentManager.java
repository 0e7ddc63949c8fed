/*
 * Chooses the RolloutStage for this process and exposes it through static getters that read the
 * shared currentState, which is UNSET until initialize runs. initialize resets the stage to
 * DEFAULT and reloads a cached stage number from a file. If userId parses as a UUID, it then picks
 * the stage from the cache, the StateChecker's answers and a bucket derived from the UUID's low
 * bits.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class EnvironmentManager {
    private static RolloutStage currentState = RolloutStage.UNSET;
    private static RolloutStage cachedState = RolloutStage.UNSET;

    public static void initialize(Context context, String userId, StateChecker stateChecker) {
        currentState = RolloutStage.DEFAULT;

        loadCachedState(context);

        UUID uuid;
        try {
            // A null or malformed id ends setup here, leaving the stage at DEFAULT and logging
            // nothing.
            uuid = UUID.fromString(userId);
        } catch (Exception e) {
            return;
        }

        // When ready, a cached stage wins; otherwise canSync alone picks ACTIVE or DEFAULT with no
        // bucket test. When not ready, a cached stage still wins, then canSync chooses between the
        // ACTIVE/OPTED_OUT tests and the RESTRICTED/OPTED_OUT tests.
        if (stateChecker.isReady()) {
            if (cachedState != RolloutStage.UNSET) {
                currentState = cachedState;
            } else if (stateChecker.canSync()) {
                currentState = RolloutStage.ACTIVE;
            } else {
                currentState = RolloutStage.DEFAULT;
            }
        } else if (cachedState != RolloutStage.UNSET) {
            currentState = cachedState;
        } else if (stateChecker.canSync()) {
            // cachedState is UNSET on this branch, so isInRollout always uses the fraction. One
            // UUID gives the same fraction for every stage, so OPTED_OUT requires a fraction below
            // both ACTIVE's share and OPTED_OUT's share.
            currentState = isInRollout(uuid, RolloutStage.ACTIVE) ? RolloutStage.ACTIVE : RolloutStage.INACTIVE;

            if (currentState == RolloutStage.ACTIVE && isInRollout(uuid, RolloutStage.OPTED_OUT)) {
                currentState = RolloutStage.OPTED_OUT;
            }
        } else if (isInRollout(uuid, RolloutStage.RESTRICTED)) {
            currentState = RolloutStage.RESTRICTED;
        } else if (isInRollout(uuid, RolloutStage.OPTED_OUT)) {
            currentState = RolloutStage.OPTED_OUT;
        }

        // If no branch above matched, currentState is still the DEFAULT set at the start.
        ApptimizeLogger.debugSecondary(TAG, keys[0] + currentState.getValue());
    }

    public static int getStateValue() {
        return currentState.getValue();
    }

    /**
     * OPTED_OUT counts as active, so isActive and isOptedOut can both be true.
     */
    public static boolean isActive() {
        return currentState == RolloutStage.ACTIVE ||
                currentState == RolloutStage.OPTED_OUT;
    }

    public static boolean isRestricted() {
        return currentState == RolloutStage.RESTRICTED;
    }

    public static boolean isOptedOut() {
        return currentState == RolloutStage.OPTED_OUT;
    }

    private static boolean isInRollout(UUID uuid, RolloutStage stage) {
        if (cachedState == stage) {
            return true;
        } else {
            // Scales the low 28 bits of the id to [0, 1] and compares with the stage's share.
            long maxLowBits = 0xfffffff;
            long lowBits = uuid.getLeastSignificantBits() & maxLowBits;
            // Example: low bits 0x8000000 (134217728) give a fraction of about 0.5, and the
            // maximum 0xfffffff gives exactly 1.0.
            double fraction = lowBits / (double) maxLowBits;
            return fraction < stage.getFraction();
        }
    }

    private static void loadCachedState(Context context) {
        cachedState = RolloutStage.UNSET;

        // Starting from UNSET's own value means a missing file or an unparsable token leaves the
        // cache UNSET.
        long cachedStateValue = cachedState.getValue();

        String env = CommonUtils.readFirstToken(new File(keys[3], keys[4]));
        if (env != null) {
            try {
                cachedStateValue = Long.parseLong(env);
            } catch (Exception e) {
                ApptimizeLogger.debugSecondaryThrowable(TAG, keys[2] + env, e);
            }
        }

        // A number that matches no stage also leaves the cache UNSET; otherwise the first stage in
        // declaration order with that value wins.
        for (RolloutStage state : RolloutStage.values()) {
            if (state.getValue() == cachedStateValue) {
                cachedState = state;
                break;
            }
        }

        if (env != null) {
            ApptimizeLogger.debugSecondary(TAG, keys[1] + cachedState.getValue());
        }
    }

    private static final String TAG = EnvironmentManager.class.getSimpleName();

    private static final String[] keys;
    static {
        String[] keysNotOb = new String[5];

        keysNotOb[0] = decode("");
        keysNotOb[1] = decode("");
        keysNotOb[2] = decode("");
        keysNotOb[3] = decode("");
        keysNotOb[4] = decode("");
        keys = keysNotOb;
    }

    // XORs each character with a key that repeats every five positions.
    private static String decode(String s) {
        char[] c = s.toCharArray();
        int x = 0;
        while (x < c.length) {
            int key;
            switch (x % 5) {
                case 0: key = 12; break;
                case 1: key = 45; break;
                case 2: key = 60; break;
                case 3: key = 87; break;
                default: key = 116; break;
            }
            c[x] = (char) (c[x] ^ key);
            x++;
        }
        return new String(c).intern();
    }
}
