/*
 * Stores, looks up and runs listener SIL scripts; lookups go by id, event id or script path, and
 * the run methods return the script's results as strings.
 */
package com.dorrizo.jira.plugins.jjupin.listener;

import com.atlassian.crowd.embedded.api.User;

import java.util.List;
import java.util.Set;

public interface ListenerSilScriptService {

    public ListenerSilScript add(ListenerSilScript lscr);
    public void update(ListenerSilScript lscr);
    public void delete(long id);
    public ListenerSilScript get(long id);
    public List<ListenerSilScript> getByEvent(long event);
    public String[] run(long id);
    public String[] run(ListenerSilScript lscr, SILEvent event, User user);
    public Set<ListenerSilScript> getAllScripts();
    public Set<ListenerSilScript> getByPath(String path);
}
