package com.apptimize;

import android.content.ClipboardManager;
import android.os.Looper;

class ClipboardReader extends BaseTask {
    final ClipboardWorker worker;
    private static final String[] messages;

    static {
        String[] encoded = {"", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            // each character is XORed with a repeating five-value key
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 70;
                        break;
                    case 1:
                        key = 106;
                        break;
                    case 2:
                        key = 86;
                        break;
                    case 3:
                        key = 27;
                        break;
                    default:
                        key = 32;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        messages = decoded;
    }

    ClipboardReader(ClipboardWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        Looper.prepare();
        final ClipboardManager clipboard;
        try {
            clipboard = (ClipboardManager) this.worker.context.getSystemService(messages[2]);
            if (clipboard == null) {
                ApptimizeLogger.warningGated(ExternalStorageDirs.logTag, messages[0]);
                return;
            }
            this.worker.clipRef.set(clipboard.getPrimaryClip());
        } catch (SecurityException ex) {
            ApptimizeLogger.warningGated(ExternalStorageDirs.logTag, messages[1]);
        }
    }
}
