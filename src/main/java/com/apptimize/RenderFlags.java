/*
 * Holds one shared static flag, false until some code sets it.
 */
package com.apptimize;

class RenderFlags {
    static boolean alternate;
}
