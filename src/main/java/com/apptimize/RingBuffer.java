/*
 * A fixed-capacity buffer that overwrites its oldest element once full. toList returns the
 * elements oldest first, and drain also empties the buffer. Every method synchronizes on the
 * buffer.
 */
package com.apptimize;

import java.util.ArrayList;

public class RingBuffer<T> {
    private Object[] buffer;
    private boolean full = false;
    private int cursor = 0;

    public RingBuffer(int capacity) {
        this.buffer = new Object[capacity];
    }

    public synchronized void add(T element) {
        this.buffer[this.cursor] = element;
        ++this.cursor;

        // Once the cursor wraps, full stays true until reset, and the cursor then marks the oldest
        // slot.
        if(this.cursor == this.buffer.length) {
            this.full = true;
            this.cursor = 0;
        }
    }

    public synchronized ArrayList<T> toList() {
        ArrayList<T> list = new ArrayList<>();
        // When the buffer is not full, or is full with the cursor back at 0, the elements already
        // sit in order from index 0.
        if(!full || cursor == 0) {
            for(int i = 0, size = full ? buffer.length : cursor; i != size; ++i) {
                list.add((T) buffer[i]);
            }
            return list;
        }
        // Walks from the oldest slot at cursor to the end, wraps to 0 and stops before cursor - 1,
        // which is added last. With capacity 4 and cursor 2, the order is 2, 3, 0, 1.
        for(int i = cursor; i != cursor - 1; ++i) {
            if(i == buffer.length) {
                i = 0; // Wrap around
                if(i == cursor - 1) // Ensure we didn't just wrap off the end into the last element
                    break;
            }
            list.add((T)buffer[i]);
        }
        list.add((T)buffer[cursor - 1]);
        return list;
    }

    /**
     * Only the position and the full flag are reset. The old references stay in the array until
     * later adds overwrite them.
     */
    private synchronized void reset() {
        this.cursor = 0;
        this.full = false;
    }

    public synchronized ArrayList<T> drain() {
        ArrayList<T> result = toList();
        reset();
        return result;
    }
}
