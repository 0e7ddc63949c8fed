/*
 * Builds the list of wrappers for a ViewGroup's direct children while a tree of view nodes is
 * walked. collectChildren first probes the first child's layout params class by reflection and
 * caches the result in static flags shared by every instance. If the first probed field is absent,
 * it returns nothing. Otherwise it keeps each child the registry reports as unsupported, or only
 * the first child in debug mode. Each kept child gets an index, read from a layout params field
 * when one is available and otherwise its position, and a wrapper from the registry. A child that
 * fails is logged and skipped.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Specializes ViewNode to collect the children of a ViewGroup.
 */
public class ChildViewCollector extends ViewNode {
	private static final String tag = ChildViewCollector.class.getSimpleName();

	/*
		null: unknown
		true: the probed layout params field is missing on this platform
		false: the probed layout params field exists on this platform
	 */
	private static Boolean fieldMissing = null;
    /**
     * Starts true and is overwritten by every probe of a non-empty group with whether strings[2]
     * is declared. While it is true, each child's index is read from the field named by strings[3]
     * instead of using its position.
     */
    private static Boolean useIndexField = true;
	private static final String[] strings;

	static {
		// Fills the seven slots of strings in order 0 through 6. Each pass turns one encoded text
		// into a String by XORing each character with a five-value key chosen by position mod 5.
		// The state switch then stores the result and moves to the next slot, stopping after slot
		// 6.
		String[] all = new String[7];
		String[] target = all;
		int index = 0;
		String encoded = "";
		int nextState = -1;
		decoding:
		while (true) {
			int state = nextState;
			char[] buffer = encoded.toCharArray();
			int length = buffer.length;
			int position = 0;
			int end = length;
			int phase;
			if (length == 1) {
				phase = 0;
			} else {
				phase = 1;
			}
			while (true) {
				if (phase == 0) {
					char[] current = buffer;
					int slot = position;
					while (true) {
						char ch = current[slot];
						int keyByte;
						switch (position % 5) {
							case 0:
								keyByte = 34;
								break;
							case 1:
								keyByte = 117;
								break;
							case 2:
								keyByte = 85;
								break;
							case 3:
								keyByte = 70;
								break;
							default:
								keyByte = 84;
								break;
						}
						current[slot] = (char) (ch ^ keyByte);
						position++;
						if (end != 0) {
							break;
						}
						current = buffer;
						slot = end;
					}
					phase = 1;
					continue;
				}
				if (end <= position) {
					String decoded = new String(buffer).intern();
					switch (state) {
						case 0:
							target[index] = decoded;
							target = all;
							index = 2;
							encoded = "";
							nextState = 1;
							continue decoding;
						case 1:
							target[index] = decoded;
							target = all;
							index = 3;
							encoded = "";
							nextState = 2;
							continue decoding;
						case 2:
							target[index] = decoded;
							target = all;
							index = 4;
							encoded = "";
							nextState = 3;
							continue decoding;
						case 3:
							target[index] = decoded;
							target = all;
							index = 5;
							encoded = "";
							nextState = 4;
							continue decoding;
						case 4:
							target[index] = decoded;
							target = all;
							index = 6;
							encoded = "";
							nextState = 5;
							continue decoding;
						case 5:
							target[index] = decoded;
							break decoding;
						default:
							target[index] = decoded;
							target = all;
							index = 1;
							encoded = "";
							nextState = 0;
							continue decoding;
					}
				}
				phase = 0;
			}
		}
		strings = all;
	}

    /**
     * Kept alongside the copy passed to super, because it is used here both to filter children and
     * to build their wrappers.
     */
    private ViewWrapperRegistry nodeFactory;

    public ChildViewCollector(View view, TreeNode source, Integer index,ViewWrapperRegistry nodeFactory) {
        super(view, source, index, nodeFactory);
        this.nodeFactory = nodeFactory;
    }

    @Override
	protected List<Session> collectChildren() {
        // Read once per call. When set, children are kept regardless of support, but the loop
        // stops after the first one.
        final boolean flag = ViewWrapperRegistry.debugEnabled;
		final List<Session> children = new ArrayList<Session>();

		View v = getViewRef().get();
		// Covers both a cleared view reference and a leaf view; either way the result is an empty
		// list.
		if (v == null || !(v instanceof ViewGroup)) {
			return children;  // not much to look at here
		}

		ViewGroup vg = (ViewGroup) v;
		// The probe rewrites the shared static flags from this group's first child on every call.
		// An empty group leaves them as an earlier call set them, or null if none did, and null
		// makes the next check return empty.
		probeLayoutFields(vg);
		if (!isFieldAvailable()) {
			return children;
		}

		int n = vg.getChildCount();

        // Declared outside the loop so the catch can name the layout params class. It still holds
        // the previous child's params if the current child fails before it is reassigned, and
        // stays null while useIndexField is false.
        ViewGroup.LayoutParams lp = null;
        for (int i = 0; i < n ; ++i) {
			try {
                final View child = vg.getChildAt(i);


                if ((!nodeFactory.isUnsupportedView(child)) && !(flag)) {
                    // Nothing to recurse for, this child is atomic as far as we're concerned.
                    continue;
                }

                int index = i;
                if (useIndexField) {
                    lp = child.getLayoutParams();
                    // getDeclaredField looks only at the exact runtime class, not its
                    // superclasses. A params subclass that merely inherits the field throws here
                    // and the child is dropped through the catch.
                    final Field lpIndexField = lp.getClass().getDeclaredField(
                            strings[3]);
                    lpIndexField.setAccessible(true);
                    // Example: if the field holds 3 for the child at position 0, the wrapper is
                    // requested with index 3 rather than 0.
                    index = lpIndexField.getInt(lp);
                }
                children.add(
                    nodeFactory.getOrCreateWrapper(
                                child, this, index));
            } catch (Exception e) {
                // The message joins strings[4], the child position, strings[5], the child count
                // and either the params class name or strings[6] when lp is null.
                ApptimizeLogger.warningThrowable(
                        tag, strings[4] + i + strings[5] + n + " "
                                + (lp == null ? strings[6] : lp.getClass().getName()), e);
            }
            // In debug mode only the first child is processed, whether or not it succeeded.
            if (flag) {
                break;
            }
        }

		return children;
	}

	/**
	 * Only the first child is inspected, so a group whose children use different layout params
	 * classes is judged by that one child alone.
	 */
	private void probeLayoutFields(ViewGroup vg) {
		if (vg.getChildCount() > 0) {
			try {
				vg.getChildAt(0).getLayoutParams().getClass()
						.getDeclaredField(strings[1]);
				fieldMissing = false;
			} catch (Exception e) {
				fieldMissing = true;
				// The warning is logged only when the first field is missing; a missing second
				// field just switches to position indexes.
				ApptimizeLogger.warningGated(tag, strings[0]);
			}

            try {
                vg.getChildAt(0).getLayoutParams().getClass().getDeclaredField(
                        strings[2]);
                useIndexField = true;
            } catch (Exception e) {
                useIndexField = false;
            }
		}
	}

	/**
	 * A null flag means no non-empty group has been probed yet, and it counts as unavailable.
	 */
	private boolean isFieldAvailable() {
		return fieldMissing != null && !fieldMissing;
	}
}
