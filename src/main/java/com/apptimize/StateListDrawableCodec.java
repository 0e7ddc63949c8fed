/*
 * Converts a DrawableStateList to and from JSON. toJson walks the list by index and stores each
 * entry's state ints and its drawable as one object in an array inside a result object;
 * StateFactory turns the drawable into a state, and the instance converter turns that state into
 * JSON. fromJson rebuilds a StateListDrawable from such an array with the same converter and sets
 * aside the state sets of flagged entries as origStates. All JSON field names come from the static
 * keys table.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateListDrawableCodec implements TypeConverter<JSONObject, DrawableStateList> {

    private DrawableConverter converter;
    /**
     * Shared by all instances and built from DrawableConverter.DEFAULT, so it ignores any
     * instance's ViewOptions.
     */
    static public ValueSource<JSONArray> arrayCache;
    static private final String TAG;
    private static final String[] keys;

    static {
        keys = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode("")
        };
        TAG = StateListDrawableCodec.class.getSimpleName();
        arrayCache = new ConverterValueSource(DrawableConverter.DEFAULT);
    }

    public StateListDrawableCodec(ViewOptions viewOptions) {
        converter = DrawableConverter.forOptions(viewOptions);
    }

    @Override
    public JSONObject toJson(DrawableStateList stateList) {
        try {
            // Read once so every loop below sees the same value; when it is zero, each loop covers
            // all of its items.
            int flag = LoopFlags.value;
            JSONArray array = new JSONArray();
            try {
                int count = stateList.size();
                for (int i = 0; i < count; i++) {
                    int[] states = stateList.getStateSet(i);
                    Drawable drawable = stateList.getDrawable(i);

                    JSONArray jsonStates = new JSONArray();
                    for (int state : states) {
                        jsonStates.put(state);
                        if (flag != 0) {
                            break;
                        }
                    }
                    JSONObject entry = new JSONObject();
                    entry.put(keys[2], jsonStates);
                    entry.put(keys[0], converter.toJson(StateFactory.fromDrawable(drawable)));

                    array.put(entry);
                    if (flag != 0) {
                        break;
                    }
                }
            } catch (BaseRecord e) {
                // A BaseRecord raised while reading the list or converting a drawable becomes a
                // ConversionException with a fixed message, and the partly built array is dropped.
                throw new ConversionException(keys[1]);
            }

            JSONObject result = new JSONObject();
            result.put(keys[3], array);

            return result;
        } catch (Throwable thrown) {
            // Catches everything, including the checked JSONException that put may throw, and
            // passes it on unchanged through rethrow, because this method declares no checked
            // exceptions.
            throw rethrow(thrown);
        }
    }

    @Override
    public DrawableStateList fromJson(JSONObject json) throws JSONException {
        int flag = LoopFlags.value;
        JSONArray states = json.getJSONArray(keys[6]);

        StateListDrawable drawable = new StateListDrawable();
        List<int[]> origStates = new ArrayList<>();

        for (int i = 0; i < states.length(); i++) {
            JSONObject part = states.getJSONObject(i);
            JSONArray ints = part.getJSONArray(keys[5]);
            List<?> values = JsonUtil.toList(ints);
            int[] stateSet = new int[values.size()];
            for (int j = 0; j < values.size(); j++) {
                // Each state value must be a Number; any other type fails the cast with a
                // ClassCastException.
                stateSet[j] = ((Number) values.get(j)).intValue();
                if (flag != 0) {
                    break;
                }
            }
            // An entry that has the keys[7] field and a true keys[4] boolean only has its state
            // set kept in origStates; with flag zero the loop continues, so no drawable is added
            // for that entry. For any other entry the drawable is decoded and added with its state
            // set.
            if (part.has(keys[7]) && part.getBoolean(keys[4])) {
                origStates.add(stateSet);
                if (flag == 0) {
                    continue;
                }
            }
            drawable.addState(stateSet, converter.fromJson(part.getJSONObject(keys[8])).createDrawable(null));
            if (flag != 0) {
                break;
            }
        }

        return new DrawableStateList(null, drawable, origStates);
    }

    @Override public Class<JSONObject> getInputType() {
        return JSONObject.class;
    }

    @Override public Class<DrawableStateList> getOutputType() {
        return DrawableStateList.class;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked under erasure, so the original throwable leaves as it is; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    // Undoes the XOR masking of the string constants.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
