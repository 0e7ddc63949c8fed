/*
 * Holds one reflective call: the Method, its receiver, its result and its arguments. When get() is
 * called, it logs the method under TAG and then returns whatever MethodHooks.runCallbacks produces
 * from all four values. The fields are final and set only in the constructor.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class MethodInvocation extends BuildFlags {
    final Method method;
    final Object thisObj;
    final Object result;
    final Object[] args;
    private static final String TAG;

    // The tag is stored XOR-masked with a five-value key.
    static {
        // Decoded with the same per-index XOR cycling used by MessengerBroadcaster's table, with a
        // different key set.
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        TAG = new String(chars).intern();
    }

    MethodInvocation(Method method, Object thisObj, Object result, Object[] args) {
        this.method = method;
        this.thisObj = thisObj;
        this.result = result;
        this.args = args;
    }

    @Override
    public Object get() {
        // The method is logged before any callback runs.
        DebugTrace.logMethod(TAG, this.method);
        return MethodHooks.runCallbacks(this.thisObj, this.method, this.result, this.args);
    }
}
