/*
 * Collects progress messages that gadget scripts post while running, so that a poller can fetch
 * them by task key. The runner thread binds its task key with setupThread, addMessage files
 * messages under that key in a shared map, and getMessages drains them. Each key's buffer keeps at
 * most 512 messages. A janitor thread started by setup drops buffers not touched for an hour, and
 * teardown stops it and empties the map.
 */
package com.dorrizo.jira.plugins.commons.gadget.threading;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SILGadgetMessagesHolder {

    private static final Log LOG = LogFactory.getLog(SILGadgetMessagesHolder.class);

    /**
     * Task key of the script running on the current thread; set in
     * AsyncSILRunnerCallable.createResult.
     */
    private static final ThreadLocal<Integer> threadKeys = new ThreadLocal<>();
    /**
     * Guarded by synchronizing on the map itself; each MessageStruct guards its own list.
     */
    private static final Map<Integer, MessageStruct> messages = new HashMap<>();

    private static final long MESSAGETTL = TimeUnit.HOURS.toMillis(1);
    private static final long JANITORSLEEPINTERVAL = TimeUnit.MINUTES.toMillis(5);

    private static Janitor janitor;

    static void setupThread(int tkey) {
        threadKeys.set(tkey);
    }

    static void setup() {
        janitor = new Janitor();
        janitor.start();
    }

    static void teardown() {
        janitor.pleaseStop();
        // pleaseStop interrupts the janitor's sleep, so the join normally ends quickly, but it
        // waits at most five minutes. Requires a prior setup, which assigns janitor.
        try {
            janitor.join(JANITORSLEEPINTERVAL);
        } catch (InterruptedException ignored) {
        }
        synchronized (messages) {
            messages.clear();
        }
    }

    public static void addMessage(String msg, Double percent, String action) {
        ComplexMessageStruct complexMessage = new ComplexMessageStruct(msg, percent, action);

        Integer threadKey = threadKeys.get();
        if (threadKey == null) { //If someone called me outside the Runner, I shouldn't bother
            LOG.debug("Message called outside the runner");
            return;
        }

        MessageStruct ms = getMessageStruct(threadKey);
        ms.addMessage(complexMessage);
    }

    public static List<ComplexMessageStruct> getMessages(int threadKey) {
        // An unknown key gets an empty buffer created and stored. So polling an unknown task
        // returns an empty list and leaves a new entry for the janitor to age out.
        MessageStruct ms = getMessageStruct(threadKey);
        return Collections.unmodifiableList(ms.getMessages());
    }

    static class MessageStruct {
        private static final int MAX_ACCEPTED_SZ = 512;

        private LinkedList<ComplexMessageStruct> complexMessages = new LinkedList<>();
        private long ts;

        /**
         * The timestamp starts at creation, so a buffer that is never read or written still
         * survives at least one hour.
         */
        MessageStruct() {
            updateTs();
        }

        /**
         * When the 513th message arrives the first is removed, so the buffer keeps the newest 512.
         * Adding also refreshes the timestamp.
         */
        synchronized void addMessage(ComplexMessageStruct struct) {
            complexMessages.add(struct);
            if (complexMessages.size() > MAX_ACCEPTED_SZ) {
                complexMessages.remove(0); //Drop the oldest message
            }
            updateTs();
        }

        synchronized LinkedList<ComplexMessageStruct> getMessages() {
            // The LinkedList is going to be read and its ref has to be given away.
            // It will not be used again.
            updateTs();
            // Swapping in a new list drains the buffer: each message goes to one reader only, and
            // later adds land in the new list. Reading refreshes the timestamp too, so a polled
            // buffer stays clear of the janitor.
            LinkedList<ComplexMessageStruct> msgs = complexMessages;
            complexMessages = new LinkedList<>();
            return msgs;
        }

        synchronized long getTs() {
            return ts;
        }

        private void updateTs() {
            ts = System.currentTimeMillis();
        }
    }

    static class Janitor extends Thread {
        private volatile boolean janitorStop;

        @Override
        public void run() {
            while (!janitorStop) {
                try {
                    doCleanup();
                } catch (Throwable t) {
                    LOG.warn("Exception in the Janitor thread on messages holder. Recovering ...", t);
                }
                try {
                    // Sleeps five minutes between sweeps. A stale buffer is therefore removed
                    // between one hour and about one hour five minutes after its last use.
                    sleep(JANITORSLEEPINTERVAL);
                } catch (Exception ignored) {
                }
            }
        }

        void pleaseStop() {
            janitorStop = true;
            interrupt();
        }
    }

    private static MessageStruct getMessageStruct(int threadKey) {
        MessageStruct ms;
        synchronized (messages) {
            ms = messages.get(threadKey);
            if (ms == null) {
                ms = new MessageStruct();
                messages.put(threadKey, ms);
            }
        }
        return ms;
    }

    private static void doCleanup() {
        long currTs = System.currentTimeMillis();
        synchronized (messages) {
            // Remove the message holders not touched within the TTL
            Set<Integer> removable = new HashSet<>();
            for (Map.Entry<Integer, MessageStruct> entry : messages.entrySet()) {
                // A buffer last touched at time t is removed by the first sweep later than t plus
                // one hour.
                if (entry.getValue().getTs() + MESSAGETTL < currTs) {
                    removable.add(entry.getKey());
                }
            }
            // Keys are collected first and removed after the loop, because removing from a HashMap
            // while iterating its entry set throws ConcurrentModificationException.
            for (Integer i : removable) {
                messages.remove(i);
            }
        }
    }
}
