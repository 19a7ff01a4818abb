/*
 * Callback that writes a debug log line on either outcome, choosing one of two decoded prefix
 * strings to put before the stored message. On success it also builds an enrollment record for
 * each active test id from the experiment manager and passes the ids and those records to the
 * manager's event tracker.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class DebugMessageTask extends Callback {

    private static final String[] strings;

    static {
        // Every entry is decoded once, when the class loads, so the prefixes are ready before any
        // callback fires.
        String[] encoded = {"", ""};
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes each decoded prefix share the JVM's canonical string instance.
        return new String(chars).intern();
    }

    final ExperimentManager2 experimentManager;

    final String debugMessage;

    DebugMessageTask(ExperimentManager2 experimentManager, String debugMessage)
    {
        this.experimentManager = experimentManager;
        this.debugMessage = debugMessage;
    }

    @Override
    public void onFailure() {
        Logger.debug(ExperimentManager2.TAG, strings[1] + debugMessage);
    }

    @Override
    public void onSuccess()
    {
        // The flag is read once, before the loop, so a change to it during iteration has no effect
        // on this pass.
        int flag = RuntimeFlags.singlePass;
        Logger.debug(ExperimentManager2.TAG, strings[0] + debugMessage);
        List list = new LinkedList();
        for (Iterator iterator = experimentManager.getActiveTestIds().iterator(); iterator.hasNext();) {
            Long id = (Long) iterator.next();
            list.add(experimentManager.createEnrollmentRecord(id));
            // With a nonzero flag the loop stops after the first id, so the list holds at most one
            // record.
            if (flag != 0) {
                break;
            }
        }

        experimentManager.eventTracker.recordTestStates(experimentManager.getActiveTestIds(), list);
    }
}
