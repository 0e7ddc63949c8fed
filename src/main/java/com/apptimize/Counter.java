/*
 * Holds a mutable int reached through static accessors; setCount returns the value it stored.
 */
package com.apptimize;

class Counter {
    private int count = 0;

    static int getCount(Counter counter) {
        return counter.count;
    }

    static int setCount(Counter counter, int count) {
        counter.count = count;
        return count;
    }

}
