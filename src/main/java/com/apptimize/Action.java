package com.apptimize;

/**
 * One action of a rule group: the rule it applies.
 */
public class Action {
    final Rule target;

    Action(Rule target) {
        this.target = target;
    }
}
