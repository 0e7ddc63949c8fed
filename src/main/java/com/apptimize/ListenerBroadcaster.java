/*
 * Broadcasts each visited node to the conditions of a RuleChain, in the order its rules list
 * iterates.
 */
package com.apptimize;

import java.util.Iterator;

class ListenerBroadcaster extends BaseEventVisitor {
    final RuleChain ruleChain;

    private ListenerBroadcaster(RuleChain ruleChain) {
        this.ruleChain = ruleChain;
    }

    @Override
    public void handleEvent(TargetNode node) {
        // Read once before the loop; when it is set, only the first condition receives the node.
        boolean stop = Condition.stopLoop;
        Iterator iterator = this.ruleChain.rules.iterator();

        while(iterator.hasNext()) {
            Condition condition = (Condition)iterator.next();
            condition.receive(node);
            if (stop) {
                break;
            }
        }

    }

    // Access constructor for callers outside this file.
    ListenerBroadcaster(RuleChain ruleChain, Object marker) {
        this(ruleChain);
    }
}
