package com.dorrizo.jira.plugins.jjupin.ui.livevalidator;

import com.dorrizo.jira.plugins.jjupin.livevalidator.LiveFieldsException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A snapshot of the live fields for current Session.
 *
 */
public class LiveSession implements Serializable {

    private static final Log LOG = LogFactory.getLog(LiveSession.class);

    private transient Map<String, PageHookStore> map;

    public LiveSession() {
        map = new HashMap<String, PageHookStore>();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        map = new HashMap<String, PageHookStore>();
    }

    public PageHookStore getHookStore(String pageId) {
        if (pageId == null) {
            return null;
        }
        return map.get(pageId);
    }

    /**
     * Register a hook store against a page
     * @param pageId the id of the page (or dialog) in which the live fields should work
     * @param store the store of the hooks to be activated for the page
     */
    public void addHookStore(String pageId, PageHookStore store) {
        if (pageId == null) {
            final String msg = "Cannot add hook store for null pageId";
            LOG.error(msg);
            throw new LiveFieldsException(msg);
        }
        if (map.containsKey(pageId)) {
            final String msg = String.format("Specified pageId >>%s<< is not unique.", pageId);
            LOG.error(msg);
            throw new LiveFieldsException(msg);
        }
        map.put(pageId, store);
    }

    /**
     * Unregister a hook store
     * @param pageId the page id for which the hooks are currently registered
     */
    public void removeHookStore(String pageId) {
        if (pageId == null) {
            return;
        }
        map.remove(pageId);
    }
}
