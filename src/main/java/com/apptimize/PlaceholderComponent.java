/*
 * A ViewComponent that does nothing: applyLayout ignores its options, createDrawable returns null,
 * and getLabel returns a string computed once in the static block.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

public class PlaceholderComponent extends ViewComponent {
    public PlaceholderComponent() {
        super(null);
    }

    @Override
    public void applyLayout(ViewOptions options) {
    }

    @Override
    public Drawable createDrawable(ViewComponent parentComponent) {
        // Callers receive null rather than a drawable and must handle that.
        return null;
    }

    private static final String label;
    static {
        // XORs each character with a key that repeats every five positions.
        char[] array = "".toCharArray();
        int index = 0;
        while (index < array.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 80;
                    break;
            }
            // XOR with the five-key cycle changes each char independently. Interning makes every
            // instance return the same String object.
            array[index] = (char) (array[index] ^ key);
            index++;
        }
        label = new String(array).intern();
    }

    @Override
    public String getLabel() {
        return label;
    }
}
