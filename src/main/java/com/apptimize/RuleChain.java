package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The conditions a {@link ListenerBroadcaster} passes each node to, in order.
 */
class RuleChain {
    final Collection<Condition> rules = new ArrayList<Condition>();
}
