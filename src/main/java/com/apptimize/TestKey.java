/*
 * Value key whose equality covers all three ids, so it can key hash maps and sets.
 */
package com.apptimize;

/**
 * Identifies one enrollment: the test, its cycle and the variant.
 */
class TestKey {
    final long testId;
    final long cycle;
    final long variantId;

    TestKey(long testId, long cycle, long variantId) {
        this.testId = testId;
        this.cycle = cycle;
        this.variantId = variantId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TestKey)) return false;
        TestKey k = (TestKey) o;
        return testId == k.testId && cycle == k.cycle && variantId == k.variantId;
    }

    @Override
    public int hashCode() {
        // The first product is cast to int before the second multiplication; for example, (1, 2,
        // 3) gives (1*31+2)*31+3 = 1026.
        return (int) (testId * 31 + cycle) * 31 + (int) variantId;
    }
}
