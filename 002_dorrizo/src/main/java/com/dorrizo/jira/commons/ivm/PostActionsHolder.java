package com.dorrizo.jira.commons.ivm;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds a per-thread context for actions executed after the main script run. We need to know if we are
 * currently executing the main script, and also have the ability to queue and invoke post actions.
 *
 */
public class PostActionsHolder {



    private PostActionsHolder() {
    }

    private static class Actions {

        /**
         * Set once a main run starts on this thread and cleared only by cleanup.
         */
        boolean isFirstWasTriggered = false;
        List<PostSilAction> actions = new LinkedList<PostSilAction>();

        public void init() {
            isFirstWasTriggered = true;
            // Starting the main run drops any actions queued earlier on this thread.
            actions = new LinkedList<PostSilAction>();
        }

        public boolean hasActions() {
            return actions.size() > 0;
        }

        public PostSilAction getFirstAction() {
            if (!hasActions()) {
                return null;
            }
            // Actions run in the order they were queued.
            return actions.remove(0); // get and remove from collection.
        }
    }

    private static final ThreadLocal<Actions> localVar = new ThreadLocal<Actions>() {
        @Override
        protected Actions initialValue() {
            return new Actions();
        }
    };


    /**
     * Nested runs and post actions on this thread add to the same queue that the main run drains.
     */
    public static void addPostponedAction(PostSilAction action) {
        List<PostSilAction> actions = localVar.get().actions;
        actions.add(action);
    }

    public static boolean hasPostActions() {
        return localVar.get().hasActions();
    }

    public static PostSilAction nextPostAction() {
        return localVar.get().getFirstAction();
    }


    /**
     * initializes an execution, and returns if this should be the main one.
     * @return true if this is the main execution
     */
    public static boolean init() {
        if (!localVar.get().isFirstWasTriggered) {
            localVar.get().init();
            return true;
        }
        return false;
    }

    public static void cleanup() {
        // Replaces the whole state instead of clearing the list, so isFirstWasTriggered is false
        // again.
        localVar.set(new Actions());
    }



}
