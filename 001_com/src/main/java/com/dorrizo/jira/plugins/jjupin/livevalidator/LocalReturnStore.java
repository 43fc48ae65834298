/*
 * Collects the hooks and field actions that scripts produce, keeping them in a per-thread holder
 * so each thread sees only its own items. When the current thread has set the prohibit-flushing
 * flag, new items go instead into a map stored in the HTTP session under LIVEFIELDS_STASHED, keyed
 * by thread id, and each entry is timestamped at its last addition. getHooks and getActions return
 * the stashed items for the current thread, or the most recently updated entry if this thread has
 * none, followed by the thread-local ones. flush resets only the thread-local holder, while
 * flushStashed removes one stashed entry. Session lookups take the class-wide lock first and then
 * lock the session map itself.
 */
package com.dorrizo.jira.plugins.jjupin.livevalidator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webwork.action.ActionContext;

/**
 * A storage facility for storing actions and hooks on field from within
 * SIL scripts. Values are kept per thread; while flushing is prohibited
 * they are stashed into the http session instead.
 */
public class LocalReturnStore {
    private static final Log LOG = LogFactory.getLog(LocalReturnStore.class);

    /**
     * Per-thread holder of hooks, actions and the prohibit flag; each instance comes from the
     * ThreadLocal below, so its lists are never shared between threads and need no locking.
     */
    private static class TLLRS {
        private static final Log LOG = LogFactory.getLog(TLLRS.class);

        private List<Hook> hooks;
        private List<FieldAction> actions;
        private boolean preventClearing;

        TLLRS() {
            init();
        }
        /**
         * Assigns new lists instead of clearing the old ones, so lists handed out earlier by
         * getHooks or getActions keep their contents; it also resets the flag, so clear lifts any
         * prohibition.
         */
        private void init(){
            this.hooks = new ArrayList<Hook>();
            this.actions = new ArrayList<FieldAction>();
            this.preventClearing = false;
        }
        List<Hook> getHooks(){
            return hooks;
        }
        /**
         * With the flag false the hook goes into this thread's list; with it true the hook goes to
         * the session stash, and it is dropped without error when no session can be found.
         */
        void addHook(Hook h, HttpSession ses){
            if(!isPreventClearing()){
                LOG.debug("Adding hook to ThreadLocal");
                hooks.add(h);
            } else {
                LOG.debug("Adding hook to Stash on thread " + Thread.currentThread().getId());
                stashHook(h, ses);
            }
        }
        private void stashHook(Hook h, HttpSession ses){
            StashedTLLRS struct = getStashedTLLRS(ses);
            if(struct==null)return;
            struct.addHook(h);
        }
        /**
         * Returns the live list rather than a copy, so anything a caller adds to it becomes part
         * of this thread's store.
         */
        List<FieldAction> getActions(){
            return actions;
        }
        void addAction(FieldAction fa, HttpSession ses){
            if(!isPreventClearing()){
                LOG.debug("Adding action to ThreadLocal");
                actions.add(fa);
            } else {
                LOG.debug("Adding action to Stash on thread " + Thread.currentThread().getId());
                stashAction(fa, ses);
            }
        }
        private void stashAction(FieldAction fa, HttpSession ses){
            StashedTLLRS struct = getStashedTLLRS(ses);
            if(struct==null)return;
            struct.addAction(fa);
        }
        /**
         * Finds or creates the stash entry for this thread id, and returns null only when no
         * session was passed and there is no current request. If anything throws, the whole
         * session map is replaced by a fresh one holding only a new entry for this thread, which
         * discards entries stashed by other threads.
         */
        StashedTLLRS getStashedTLLRS(HttpSession ses){
            StashedTLLRS struct;
            try{
                Map<Long, StashedTLLRS> ses_map;
                // The class lock makes the check-then-create of the session map atomic, so two
                // threads can't each install a different map for the same session.
                synchronized (LocalReturnStore.class) {
                    HttpSession session = getSession(ses);
                    if(session==null){
                        LOG.debug("No session. Cannot get stashed LF stuff.");
                        return null;
                    }
                    ses_map = (Map<Long, StashedTLLRS>) session
                            .getAttribute(LIVEFIELDS_STASHED);
                    LOG.debug(ses_map);
                    if(ses_map==null){
                        ses_map = new HashMap<Long, StashedTLLRS>();
                        ActionContext.getRequest().getSession(true)
                                     .setAttribute(LIVEFIELDS_STASHED, ses_map);
                    }
                }
                // HashMap is not thread-safe, and concurrent requests in one session share this
                // map, so the get and put happen under the map's own lock.
                synchronized (ses_map) {
                    StashedTLLRS x = ses_map.get(Thread.currentThread().getId());
                    if(x==null){
                        x = new StashedTLLRS();
                        ses_map.put(Thread.currentThread().getId(), x);
                    }
                    struct = x;
                }
            }catch(Throwable t){
                synchronized (LocalReturnStore.class) {
                    Map<Long, StashedTLLRS> ses_map = new HashMap<Long, StashedTLLRS>();
                    ses.setAttribute(LIVEFIELDS_STASHED, ses_map);
                    StashedTLLRS x = new StashedTLLRS();
                    ses_map.put(Thread.currentThread().getId(), x);
                    struct = x;
                }
            }
            return struct;
        }
        boolean isPreventClearing() {
            return preventClearing;
        }
        void setPreventClearing(boolean preventClearing) {
            this.preventClearing = preventClearing;
        }

        void clear(){
            init();
        }
    }//end of TLLRS

    /**
     * Only ts is serialized, because hooks and actions are transient; an entry restored from a
     * persisted session keeps its timestamp but has empty lists.
     */
    private static class StashedTLLRS implements Serializable {
        private long ts;
        private transient List<Hook> hooks;
        private transient List<FieldAction> actions;

        StashedTLLRS(){
            hooks = new ArrayList<Hook>();
            actions = new ArrayList<FieldAction>();
        }

        /**
         * Transient fields come back null after deserialization, so the lists are recreated here
         * to keep addHook and addAction from failing.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            hooks = new ArrayList<Hook>();
            actions = new ArrayList<FieldAction>();
        }

        long getTs() {
            return ts;
        }
        List<Hook> getHooks() {
            return hooks;
        }
        List<FieldAction> getActions() {
            return actions;
        }

        void addHook(Hook h){
            hooks.add(h);
            updateTS();
        }
        void addAction(FieldAction fa){
            actions.add(fa);
            updateTS();
        }

        /**
         * The entry with the largest ts wins the newest-entry searches; because those searches
         * compare with a strict less-than, on equal timestamps the first entry met in iteration is
         * kept.
         */
        private void updateTS(){
            this.ts = System.currentTimeMillis();
        }
    }

    /**
     * Creates the holder lazily on each thread's first access; this class never calls remove, so
     * on a reused thread the holder persists until flush resets it.
     */
    private static ThreadLocal<TLLRS> tllrsThreadLocal = new ThreadLocal<TLLRS>(){
        protected TLLRS initialValue() {
            return new TLLRS();
        };
    };

    /**
     * Session attribute key for the Map<Long, StashedTLLRS> of stash entries, keyed by thread id.
     */
    public static final String LIVEFIELDS_STASHED = "livefields.stashed";

    private LocalReturnStore(){}
    /**
     * This will flush the TL values for the current thread.
     */
    public static void flush(){
        // Resets only this thread's lists and flag; stashed session entries are left untouched.
        tllrsThreadLocal.get().clear();
    }
    public static void addHook(Hook h, HttpSession ses){
        tllrsThreadLocal.get().addHook(h, ses);
    }
    public static void addAction(FieldAction action, HttpSession ses){
        tllrsThreadLocal.get().addAction(action, ses);
    }
    /**
     * Builds a new list on each call, with stashed hooks first and thread-local ones after.
     * Example: if threads 12 and 15 in one session stashed with ts 1000 and 2000, a call from
     * thread 20 returns thread 15's hooks plus its own.
     */
    public static List<Hook> getHooks(HttpSession session){
        List<Hook> ret = new ArrayList<Hook>();
        StashedTLLRS sx = getStashedStruct(session);
        if(sx!=null){
            ret.addAll(sx.getHooks());
        }
        ret.addAll(tllrsThreadLocal.get().getHooks());
        return ret;
    }
    /**
     * Same lookup and ordering as getHooks, applied to actions.
     */
    public static List<FieldAction> getActions(HttpSession session){
        List<FieldAction> ret = new ArrayList<FieldAction>();
        StashedTLLRS sx = getStashedStruct(session);
        if(sx!=null){
            ret.addAll( sx.getActions() );
        }
        ret.addAll( tllrsThreadLocal.get().getActions() );
        return ret;
    }
    public static boolean isFlushingProhibited(){
        return tllrsThreadLocal.get().isPreventClearing();
    }
    /**
     * Affects only the current thread; from now on its additions go to the session stash until
     * clearProhibitFlushingFlag or flush resets the flag.
     */
    public static void prohibitFlushing(){
        tllrsThreadLocal.get().setPreventClearing(true);
    }
    public static void clearProhibitFlushingFlag(){
        tllrsThreadLocal.get().setPreventClearing(false);
    }

    /**
     * To be used after hooks for current session got flushed.
     * @param session
     */
    public static void flushStashed(HttpSession session) {
        // Removes this thread's stash entry if it has one; otherwise it removes the entry with the
        // largest ts. Example: with entries {12: ts 1000, 15: ts 2000} and a call from thread 20,
        // entry 15 is removed, and on an empty map nothing happens.
        LOG.debug("Flushing stashed actions and hooks");
        Map<Long, StashedTLLRS> ses_map ;
        synchronized (LocalReturnStore.class) {
            HttpSession httpSession = getSession(session);
            if(httpSession==null){
                LOG.debug("No session. No LF stuff will be flushed from thread local.");
                return;
            }
            ses_map = (Map<Long, StashedTLLRS>) httpSession.getAttribute(LIVEFIELDS_STASHED);
            // A missing map is created so that there is an object to lock on below.
            if(ses_map==null){
                ses_map = new HashMap<Long, StashedTLLRS>();
                httpSession.setAttribute(LIVEFIELDS_STASHED, ses_map);
            }
        }
        synchronized (ses_map) {
            // remove returns non-null only when this thread had an entry, and in that case the
            // newest-entry removal is skipped.
            if(ses_map.remove(Thread.currentThread().getId()) != null){
                return;
            }
            StashedTLLRS max=null;
            Long keyMax=null;
            for(Map.Entry<Long, StashedTLLRS> mentry : ses_map.entrySet()){
                if(max==null || max.getTs() < mentry.getValue().getTs()){
                    keyMax = mentry.getKey();
                    max = mentry.getValue();
                }
            }
            if(keyMax!=null){
                ses_map.remove(keyMax);
            }
        }
    }
    /**
     * Never creates an entry, although it does install an empty map when the attribute is missing.
     * On any throwable it resets the attribute to an empty map and returns null, so callers fall
     * back to thread-local items only.
     */
    private static StashedTLLRS getStashedStruct(HttpSession session) {
        StashedTLLRS struct;
        try{
            Map<Long, StashedTLLRS> ses_map ;
            synchronized (LocalReturnStore.class) {
                HttpSession httpSession = getSession(session);
                if(httpSession==null){
                    LOG.debug("No session. Cannot get stashed LF stuff.");
                    return null;
                }
                ses_map = (Map<Long, StashedTLLRS>) httpSession
                        .getAttribute(LIVEFIELDS_STASHED);
                LOG.debug(ses_map);
                if(ses_map==null){
                    ses_map = new HashMap<Long, StashedTLLRS>();
                    httpSession.setAttribute(LIVEFIELDS_STASHED, ses_map);
                }
            }
            if(LOG.isDebugEnabled()){
                LOG.debug(String.format("Looking for Stashed structs for thread %s",
                            Thread.currentThread().getId()));
            }
            // Looks up this thread's entry first; otherwise it scans for the largest ts, and an
            // empty map yields null.
            synchronized (ses_map) {
                StashedTLLRS x = ses_map.get(Thread.currentThread().getId());
                if(x!=null)return x;
                if(LOG.isDebugEnabled()){
                    LOG.debug(String.format("Nothing found by thread id. Looking for latest among %s values in map.",
                                                ses_map.size()));
                }
                StashedTLLRS max=null;
                for(Map.Entry<Long, StashedTLLRS> mentry : ses_map.entrySet()){
                    if(max==null || max.getTs() < mentry.getValue().getTs()){
                        max = mentry.getValue();
                    }
                }
                if(LOG.isDebugEnabled()){
                    LOG.debug(String.format("Found stashed value for TS %s",
                                (max!=null ? max.getTs() : null)));
                }
                struct = max;
            }
        }catch(Throwable t){
            synchronized (LocalReturnStore.class) {
                session.setAttribute(LIVEFIELDS_STASHED,
                        new HashMap<Long, StashedTLLRS>());
            }
            struct = null;
        }
        return struct;
    }
    /**
     * Prefers the given session; otherwise it uses the current request's session, creating one if
     * needed, and returns null outside a request.
     */
    private static HttpSession getSession(HttpSession session) {
        if(session!=null)return session;
        if(ActionContext.getRequest()!=null){
            return ActionContext.getRequest().getSession(true);
        }
        return null;
    }
}
