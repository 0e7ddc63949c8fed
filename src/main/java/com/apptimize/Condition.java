package com.apptimize;

/**
 * A rule that is shown each node of the config tree.
 */
abstract class Condition {
    public static boolean stopLoop;

    abstract void receive(TargetNode node);
}
