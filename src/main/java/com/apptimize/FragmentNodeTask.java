/*
 * Task that, when run, gets or creates a component from the fragment's class, a fixed tag and the
 * fragment's position. It then attaches that component to the root record, using the node context
 * of the callback's manager.
 */
package com.apptimize;

/**
 * Builds a component for a fragment and hands it to the root node.
 **/
 class FragmentNodeTask extends BaseTask {
    final ObjectTrackerCallback outer;
    final Object fragment;
    final int pos;
    final ObjectRecord rootNode;
    /**
     * Built once at class load. The same tag string is passed for every fragment.
     */
    private static final String fragmentTag = decode("");

    FragmentNodeTask(ObjectTrackerCallback outer, Object fragment, int pos, ObjectRecord rootNode) {
        this.outer = outer;
        this.fragment = fragment;
        this.pos = pos;
        this.rootNode = rootNode;
    }

    /**
     * Decodes an obfuscated string by XOR with a five-value key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // With period five, index 6 uses the key for index 1, which is 1.
            switch (i % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 115;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // fragment must be non-null because getClass is called on it. Integer.valueOf boxes pos
        // for the object-typed argument.
        Component component = EventCache.getOrCreate(fragment.getClass(), fragmentTag, Integer.valueOf(pos));
        // nodeContext is read when the task runs, not at construction. A context replaced in
        // between is the one used.
        rootNode.attach(component, outer.manager.nodeContext);
    }
}
