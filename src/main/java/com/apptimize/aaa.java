package com.apptimize;

/**
 * The stub that a hook provider binds hooked calls to (see {@link ReflectionHooker}): its one static method, with
 * room for a receiver and up to nine arguments, does nothing by itself.
 */
public class aaa {

    public static void aaa(Object a0, Object a1, Object a2, Object a3, Object a4, Object a5, Object a6, Object a7,
                           Object a8, Object a9) {
    }
}
