/*
 * Collects per-task text messages in a static map keyed by task key, using a ThreadLocal so code
 * on a worker thread can add messages without being passed the key. A worker calls setupThread
 * with its key, addMessage appends to that key's bounded queue, and getMessages drains the queue
 * for a caller that knows the key. A Janitor thread started by setup checks every five minutes and
 * drops queues untouched for over an hour; teardown stops it and clears the map.
 */
package com.dorrizo.jira.plugins.jjupin.threading;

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

public class JJupinMessagesHolder {
    
    private static final Log                                      LOG                  = LogFactory.getLog(JJupinMessagesHolder.class);

    /**
     * Not cleared here, so a thread keeps its last key until setupThread sets another.
     */
    private static final ThreadLocal<Integer>                     threadKeyHolder      = new ThreadLocal<Integer>();

    private static final Map<Integer, MessageStruct>                       messages      = new HashMap<Integer, MessageStruct>();

    private static final long                                     MESSAGETTL           = TimeUnit.HOURS.toMillis(1);

    private static final long                                     JANITORSLEEPINTERVAL = TimeUnit.MINUTES.toMillis(5);

    private static Janitor                                        janitor;

    static void setupThread( final int tkey ) {
        JJupinMessagesHolder.threadKeyHolder.set(tkey);
    }

    static void setup() {
        janitor = new Janitor();
        janitor.start();
    }

    /**
     * Waits up to five minutes for the janitor to exit, though the interrupt from pleaseStop
     * normally ends its sleep at once; an interrupt of the caller is ignored and the map is
     * cleared either way.
     */
    static void teardown() {
        janitor.pleaseStop();
        try {
            janitor.join(JJupinMessagesHolder.JANITORSLEEPINTERVAL);
        } catch (final InterruptedException ignored) {
        }
        synchronized (messages) {
            messages.clear();
        }
    }

    /**
     * Utility method to add a message. The message is queued under the
     * key of the task running on the current thread.
     */
    public static void addMessage( final String msg ) {
        final Integer threadKey = JJupinMessagesHolder.threadKeyHolder.get();
        if (null == threadKey) {
            JJupinMessagesHolder.LOG.debug("Message called outside the runner");
            return;
        }

        final MessageStruct ms = getMessageStruct(threadKey);
        ms.addMessage(msg);
    }

    /**
     * Retrieve the queue for the specified threadKey.
     */
    public static List<String> getMessages( final int threadKey ) {
        // An unknown key gets a new empty queue, so the result is never null; each call returns
        // only the messages added since the previous call.
        final MessageStruct ms = getMessageStruct(threadKey);
        return Collections.unmodifiableList(ms.getMessages());
    }

    /**
     * Each queue records when it was last used; both adding and draining refresh that time, which
     * keeps it past the janitor's one-hour limit.
     */
    static class MessageStruct {
        private static final int     MAX_ACCEPTED_SZ = 512;

        private LinkedList<String>   messages  = new LinkedList<String>();

        private long                 ts;

        MessageStruct() {
            updateTs();
        }

        synchronized void addMessage( final String msg ) {
            this.messages.add(msg);
            // Holds at most 512 messages: the 513th add drops the oldest.
            if (this.messages.size() > MAX_ACCEPTED_SZ) {
                this.messages.remove(0);
            }

            updateTs();
        }

        synchronized LinkedList<String> getMessages() {
            updateTs();
            final LinkedList<String> msgs = this.messages;
            // Swaps in a fresh list instead of copying, so later adds never change the list handed
            // to the caller.
            this.messages = new LinkedList<String>();
            return msgs;
        }

        synchronized long getTs() {
            return this.ts;
        }

        private void updateTs() {
            this.ts = System.currentTimeMillis();
        }
    }

    static class Janitor extends Thread {
        private volatile boolean janitorStop = false;

        @Override
        public void run() {
            // A cleanup failure is logged and the loop goes on; the interrupt from pleaseStop cuts
            // the sleep short so the stop flag is seen promptly.
            while (!this.janitorStop) {
                try {
                    doCleanup();
                } catch (final Throwable t) {
                    JJupinMessagesHolder.LOG.warn("Exception in the Janitor thread on messages holder. Recovering ...", t);
                }
                try {
                    sleep(JANITORSLEEPINTERVAL);
                } catch (final Exception ignored) {
                }
            }
        }

        void pleaseStop() {
            this.janitorStop = true;
            interrupt();
        }
    }

    private static JJupinMessagesHolder.MessageStruct getMessageStruct( final int threadKey ) {
        MessageStruct ms;
        synchronized (messages) {
            ms = messages.get(threadKey);
            if (null == ms) {
                ms = new MessageStruct();
                messages.put(threadKey, ms);
            }
        }
        return ms;
    }

    /**
     * Keys are collected first and removed after the loop, because removing from a HashMap while
     * iterating its entrySet throws ConcurrentModificationException. A queue last used at time t
     * is removed by the first pass later than t plus one hour, so at most about 65 minutes after
     * last use.
     */
    private static void doCleanup() {
        final long currTs = System.currentTimeMillis();
        synchronized (messages) {
            final Set<Integer> removable = new HashSet<Integer>();
            for (final Map.Entry<Integer, MessageStruct> entry : messages.entrySet()) {
                if (entry.getValue().getTs() + MESSAGETTL < currTs) {
                    removable.add(entry.getKey());
                }
            }

            for (final Integer i : removable) {
                messages.remove(i);
            }
        }
    }
}
