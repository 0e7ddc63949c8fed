package com.apptimize;

/**
 * A variant picked by a winner selection.
 */
public class SelectedVariant {
    public static boolean flag;
}
