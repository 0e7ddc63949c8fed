package com.apptimize;

class Counter {
    private int count = 0;

    static int _access$100(Counter counter) {
        return counter.count;
    }

    static int _access$102(Counter counter, int count) {
        counter.count = count;
        return count;
    }

}
