package com.apptimize;

/**
 * Rollout stage of a user: a stable value (as stored in the override file) and the share of
 * user ids [0, 1] that falls into the stage.
 */
enum RolloutStage {
    UNSET(-1, 0.0),
    DEFAULT(0, 0.0),
    ACTIVE(1, 1.0),
    INACTIVE(2, 0.0),
    OPTED_OUT(3, 0.0),
    RESTRICTED(4, 0.0);

    private final int value;
    private final double fraction;

    RolloutStage(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    int getValue() {
        return value;
    }

    double getFraction() {
        return fraction;
    }
}
