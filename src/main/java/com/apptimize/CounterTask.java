/*
 * Scheduled step that raises the polling thread's shared counter by one, wrapping to zero at the
 * int limit. It then logs the new value under the watchdog's tag, prefixed by this class's tag.
 */
package com.apptimize;

class CounterTask extends BaseTask {
    private static final String TAG = decode("");
    final PollingThread pollingThread;

    /**
     * XORs each character with a key chosen by its position modulo 5 and interns the result;
     * applying it twice to a string gives back the input.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 47;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    CounterTask(PollingThread pollingThread) {
        this.pollingThread = pollingThread;
    }

    @Override
    public void run() {
        // Wrap around to zero instead of overflowing
        int count = pollingThread.getCurrentCount();
        // For a count of 5 the stored value becomes 6, while Integer.MAX_VALUE becomes 0 rather
        // than a negative number.
        if (count == Integer.MAX_VALUE) {
            pollingThread.setCurrentCount(0);
        } else {
            pollingThread.setCurrentCount(pollingThread.getCurrentCount()+1);
        }

        ApptimizeLogger.debugSecondary(ThreadDumpWatchdog.TAG, TAG+pollingThread.getCurrentCount());
    }
}
