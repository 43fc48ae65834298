/*
 * Exposes REST endpoints under /listener that manage SIL scripts bound to events and switch the
 * SIL listener on or off. Most endpoints first call checkPermission, which returns 401 unless the
 * current user is an administrator; getStatus, getEvents and getInfo skip that check. Script
 * records come from ListenerSilScriptService and are joined with event types from SILEventService
 * and with user details from UserHelper and AvatarService before being returned. The JSON
 * endpoints report validation errors as 400 with a FeedbackResponse. The form-encoded ones
 * (addupdate, delete, info, toggle) report failures past the permission check as 200 with an
 * ErrorResponse body.
 */
package com.dorrizo.jira.plugins.jjupin.ui.rest.listener;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.event.ListenerException;
import com.atlassian.jira.event.ListenerManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.jira.plugins.commons.rest.beans.FeedbackResponse;
import com.dorrizo.jira.plugins.commons.rest.beans.UserDescriptor;
import com.dorrizo.jira.plugins.commons.rest.io.FileDescriptor;
import com.dorrizo.jira.plugins.commons.rest.io.FileTree;
import com.dorrizo.jira.plugins.commons.rest.io.SilFileTree;
import com.dorrizo.jira.plugins.commons.rest.io.TreeManager;
import com.dorrizo.jira.plugins.commons.rest.io.responses.ErrorResponse;
import com.dorrizo.jira.plugins.jjupin.listener.ListenerSilScript;
import com.dorrizo.jira.plugins.jjupin.listener.ListenerSilScriptService;
import com.dorrizo.jira.plugins.jjupin.listener.SILEventService;
import com.dorrizo.jira.plugins.jjupin.listener.SILEventType;
import com.dorrizo.jira.plugins.jjupin.listener.SILEventTypeImpl;
import com.dorrizo.jira.plugins.jjupin.listener.SilListenerController;
import com.dorrizo.jira.plugins.jjupin.sil.SILListener;
import com.dorrizo.jira.plugins.jjupin.ui.rest.admin.responses.ListenerSilScriptDescriptorResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path ("/listener")
public class ListenerRestService {

    // Written to only by the form-encoded endpoints, which log each failure before returning it.
    private final static Log LOG = LogFactory.getLog (ListenerRestService.class);

    private ListenerSilScriptService scriptService;
    private SILEventService eventService;
    private I18nResolver i18n;
    private AvatarService avatarService;
    private SilListenerController listenerController;

    // All collaborators are injected here and never reassigned afterwards.
    public ListenerRestService (ListenerSilScriptService scriptService, SILEventService eventService, I18nResolver i18n, AvatarService avatarService, SilListenerController listenerController) {
        this.scriptService = scriptService;
        this.eventService = eventService;
        this.i18n = i18n;
        this.avatarService = avatarService;
        this.listenerController = listenerController;
    }

    // Has no permission check, so any caller can read whether the listener controller reports
    // itself enabled.
    @GET
    @Path ("/status")
    public ListenerStatus getStatus () {
        return new ListenerStatus (listenerController.isEnabled ());
    }

    // Admin only. It switches state through the controller directly, unlike toggle, which goes
    // through Jira's ListenerManager. A ListenerException from the controller propagates to the
    // framework.
    @POST
    @Path ("/status")
    @Produces ({MediaType.APPLICATION_JSON})
    public Response setStatus (ListenerStatus status) throws ListenerException {
        Response r = checkPermission ();
        if (r != null)
            return r;

        if (status.enabled)
            listenerController.enable ();
        else
            listenerController.disable ();

        return Response.ok ().build ();
    }

    @GET
    @Path ("/scripts")
    public Response getAllScripts () {
        Response r = checkPermission ();
        if (r != null) {
            return r;
        }

        List<ListenerScript> ret = new ArrayList<> ();
        for (ListenerSilScript script: scriptService.getAllScripts ()) {
            SILEventType eventType = eventService.getSILEventType (script.getEvent ());
            // A script whose event id no longer resolves still appears in the list, shown under id
            // 0 and the name "Unknown Event", so one stale event does not fail the whole listing.
            if (eventType == null) {
                eventType = new SILEventTypeImpl (0, "Unknown Event");
            }
            ret.add (new ListenerScript (script.getId (), getUserDescriptor (script.getUser ()), eventType.getId (), eventType.getName (), script.getPath ()));
        }

        return Response.ok (ret).build ();
    }

    @POST
    @Path ("/scripts")
    public Response addScript (ListenerScript script) {
        Response r = checkPermission ();
        if (r != null) {
            return r;
        }

        r = validateScript (script);
        if (r != null) {
            return r;
        }

        // The -1 id is passed for a new record, and the response uses the id of the object that
        // add returns rather than this one. A null return from add becomes a 400 with the generic
        // error text.
        ListenerSilScript newScript = new ListenerSilScript (-1, script.user.username, script.path, script.eventId);
        newScript = scriptService.add (newScript);
        if (newScript == null) {
            String msg = i18n.getText ("com.dorrizo.jira.plugins.jjupin.listenermgr.err.generic");
            return Response.status (Response.Status.BAD_REQUEST).entity (new FeedbackResponse (msg, null)).build ();
        } else {
            // The event type is looked up again here only to put its id and name into the
            // response.
            SILEventType eventType = eventService.getSILEventType (script.eventId);
            ListenerScript newListenerScript = new ListenerScript (newScript.getId (), getUserDescriptor (newScript.getUser ()), eventType.getId (), eventType.getName (), newScript.getPath ());
            return Response.ok (newListenerScript).build ();
        }
    }

    @PUT
    @Path ("/scripts/{id}")
    public Response updateScript (@PathParam ("id") long id, ListenerScript script) {
        Response r = checkPermission ();
        if (r != null) {
            return r;
        }

        // The id from the URL is checked before the body is validated, so an unknown id yields the
        // invalid-id message even when the body also has errors. The id field inside the body is
        // never read.
        ListenerSilScript oldScript = scriptService.get (id);
        if (oldScript == null) {
            String msg = i18n.getText ("com.dorrizo.jira.plugins.jjupin.listenermgr.err.invalidid");
            return Response.status (Response.Status.BAD_REQUEST).entity (new FeedbackResponse (msg, null)).build ();
        }

        r = validateScript (script);
        if (r != null) {
            return r;
        }

        // Event, path and user are copied from the body onto the stored record, and the record is
        // then saved in place.
        oldScript.setEvent (script.eventId);
        oldScript.setPath (script.path);
        oldScript.setUser (script.user.username);
        scriptService.update (oldScript);

        SILEventType eventType = eventService.getSILEventType (script.eventId);
        ListenerScript newListenerScript = new ListenerScript (oldScript.getId (), getUserDescriptor (oldScript.getUser ()), eventType.getId (), eventType.getName (), oldScript.getPath ());
        return Response.ok (newListenerScript).build ();
    }

    @DELETE
    @Path ("/scripts/{id}")
    public Response deleteScript (@PathParam ("id") long id) {
        Response r = checkPermission ();
        if (r != null) {
            return r;
        }

        scriptService.delete (id);
        return Response.ok ().build ();
    }

    // Has no permission check and lists every event type the event service returns, in the order
    // it returns them.
    @GET
    @Path ("/events")
    public List<EventModel> getEvents () {
        List<EventModel> ret = new ArrayList<> ();
        for (SILEventType eventType: eventService.getAllSilEventTypes ()) {
            ret.add (new EventModel (eventType.getId (), eventType.getName ()));
        }

        return ret;
    }

    // Collects every problem into a map keyed by field name (eventId, user, path), so the client
    // sees all errors at once. It returns null when the map stays empty. For example, an unknown
    // event together with a directory path gives one 400 carrying both the eventId and the path
    // keys.
    private Response validateScript (ListenerScript script) {
        Map<String, String> errors = new HashMap<> ();

        SILEventType eventType = eventService.getSILEventType (script.eventId);
        if (eventType == null) {
            errors.put ("eventId", i18n.getText ("com.dorrizo.jira.plugins.jjupin.listenermgr.err.invalidevent"));
        }

        // The user is checked only when StringUtils.trim yields non-null. A blank user passes and
        // is later shown as "Calling User".
        if (StringUtils.trim (script.user.username) != null) {
            ApplicationUser u = UserHelper.toUserObject (script.user.username);
            if (u == null) {
                errors.put ("user", i18n.getText ("com.dorrizo.jira.plugins.jjupin.listenermgr.err.invaliduser", script.user.username));
            }
        }

        if (StringUtils.trim (script.path) == null) {
            errors.put ("path", i18n.getText ("com.dorrizo.jira.plugins.jjupin.listenermgr.err.noscript"));
        } else {
            // The path must name an existing regular file on the server's filesystem. A directory
            // or a missing path is rejected with the invalidscript text.
            File f = new File (script.path);
            if (!f.exists () || !f.isFile ()) {
                errors.put ("path", i18n.getText ("com.dorrizo.jira.plugins.jjupin.listenermgr.err.invalidscript"));
            }
        }

        Response r = null;
        if (!errors.isEmpty ()) {
            r = Response.status (Response.Status.BAD_REQUEST).entity (new FeedbackResponse (null, errors)).build ();
        }

        return r;
    }

    // Builds the user shown for a script. A blank name gives a null username, and a name that no
    // longer resolves gives an empty username. Both cases use the label "Calling User" and the
    // avatar URL returned for a null user.
    private UserDescriptor getUserDescriptor (String user) {
        if (StringUtils.trim (user) == null) {
            return new UserDescriptor (null, "Calling User", avatarService.getAvatarUrlNoPermCheck ((ApplicationUser) null, Avatar.Size.SMALL));
        } else {
            ApplicationUser appUser = UserHelper.toUserObject (user);
            if (appUser == null) {
                return new UserDescriptor ("", "Calling User", avatarService.getAvatarUrlNoPermCheck ((ApplicationUser) null, Avatar.Size.SMALL));
            } else {
                return getUserDescriptor (appUser);
            }
        }
    }

    // Uses the deprecated getName, hence the suppression, together with the small avatar fetched
    // without a permission check.
    @SuppressWarnings ("deprecation")
    private UserDescriptor getUserDescriptor (ApplicationUser user) {
        return new UserDescriptor (user.getName (), user.getDisplayName (), avatarService.getAvatarUrlNoPermCheck (user, Avatar.Size.SMALL));
    }

    // Returns null when the caller may proceed. Every caller returns a non-null result
    // immediately.
    private Response checkPermission () {
        if (CurrentUserHelper.isUserAdministrator ())
            return null;
        else
            return Response.status (Response.Status.UNAUTHORIZED).build ();
    }

    @SuppressWarnings ("deprecation")
	@POST
    @Path ("/addupdate")
    @Consumes ({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response addUpdate (@FormParam ("id") long id, @FormParam ("user") String user, @FormParam ("event") long event, @FormParam ("tree") String tree, @FormParam ("path") String path) {
        Response r = checkPermission ();
        if (r != null) {
            return r;
        }

        try {
            // The lookup happens before validation. An id that matches no record simply sends the
            // request down the create branch.
            ListenerSilScript existingScript = scriptService.get (id);

            if (StringUtils.trim (user) != null) {
                ApplicationUser u = UserHelper.toUserObject (user);
                if (u == null) {
                    String msg = String.format ("No such user >>%s<<", user);
                    LOG.error (msg);
                    return Response.ok (new ErrorResponse (msg)).build ();
                }
            }

            if (StringUtils.trim (path) == null) {
                String msg = "Cannot create program with null path";
                LOG.error (msg);
                return Response.ok (new ErrorResponse (msg)).build ();
            } else {
                File f = new File (path);
                if (!f.exists () || !f.isFile ()) {
                    String msg = String.format (">>%s<< does not exist or is not a file.", path);
                    LOG.error (msg);
                    return Response.ok (new ErrorResponse (msg)).build ();
                }
            }

            if (existingScript != null) {
                existingScript.setEvent (event);
                existingScript.setPath (path);
                // The user is stored exactly as received, so a blank value is kept.
                existingScript.setUser (user);
                scriptService.update (existingScript);

                // The tree name is used only to work out the pseudo path in the response. It can
                // be null without affecting the save.
                return Response.ok (new ListenerSilScriptDescriptorResponse (existingScript, getPseudoPath (path, tree))).build ();
            } else {
                ListenerSilScript newScript = new ListenerSilScript (-1, user, path, event);
                // The result of add is passed straight into the response descriptor.
                return Response.ok (new ListenerSilScriptDescriptorResponse (scriptService.add (newScript), getPseudoPath (path, tree))).build ();
            }
        } catch (Exception e) {
            LOG.error (e.getMessage (), e);
            return Response.ok (new ErrorResponse (e.getMessage () != null ? e.getMessage () : "Internal Error.")).build ();
        }
    }

    @POST
    @Path ("/delete")
    @Consumes ({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response delete (@FormParam ("id") long id) {
        Response r = checkPermission ();
        if (r != null) {
            return r;
        }

        try {
            scriptService.delete (id);
            return Response.ok ().build ();
        } catch (Exception e) {
            LOG.error (e.getMessage (), e);
            return Response.ok (new ErrorResponse (e.getMessage () != null ? e.getMessage () : "Internal Error.")).build ();
        }
    }

    @POST
    @Path ("/info")
    @Consumes ({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getInfo (@FormParam ("eventId") long eventId, @FormParam ("tree") String tree) {
        try {
            List<ListenerSilScript> list = scriptService.getByEvent (eventId);
            if (list == null || list.size () == 0) {
                return Response.ok (new ListenerSilScriptDescriptorResponse ()).build ();
            } else {
                if (list.size () > 1) {
                    String msg = String.format ("%d programs registered for event >>%s<<. Only showing the first one.", list.size (), eventId);
                    LOG.warn (msg);
                }

                ListenerSilScript script = list.get (0);
                return Response.ok (new ListenerSilScriptDescriptorResponse (script, getPseudoPath (script.getPath (), tree))).build ();
            }
        } catch (Exception e) {
            LOG.error (e.getMessage (), e);
            return Response.ok (new ErrorResponse (e.getMessage () != null ? e.getMessage () : "Internal Error.")).build ();
        }
    }

    @POST
    @Path ("/toggle")
    @Consumes ({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response toggle (@FormParam ("enable") boolean enable) {
        Response r = checkPermission ();
        if (r != null) {
            return r;
        }

        try {
            ListenerManager lm = JiraManagers.getListenerManager ();
            if (lm == null)
                return Response.ok (new ErrorResponse ("Could not get ListenerManager.")).build ();
            lm.refresh ();

            if (enable) {
                if (listenerController.isEnabled ())
                    return Response.ok (new ErrorResponse ("Listener already running.")).build ();

                if (lm.createListener ("SIL Listener", SILListener.class) == null)
                    return Response.ok (new ErrorResponse ("Could not initialize listener.")).build ();

                lm.refresh ();
                return Response.ok ().build ();
            } else {
                if (!listenerController.isEnabled ())
                    return Response.ok (new ErrorResponse ("Listener already disabled.")).build ();

                // Removal is by listener class, so any registered SILListener instance is targeted
                // rather than a named one.
                lm.deleteListener (SILListener.class);
                lm.refresh ();
                return Response.ok ().build ();
            }

        } catch (Exception e) {
            LOG.error (e.getMessage (), e);
            return Response.ok (new ErrorResponse (e.getMessage () != null ? e.getMessage () : "Internal Error.")).build ();
        }
    }

    // Maps a real file path to its chain of display paths inside the named SIL tree. It returns
    // null when the tree is unknown, is not a SilFileTree, or does not contain the file.
    private String[] getPseudoPath (String realPath, String tree) {
        FileTree ft = TreeManager.getTree (tree);
        if (ft == null)
            return null;

        if (ft instanceof SilFileTree) {
            SilFileTree sft = (SilFileTree) ft;
            FileDescriptor fd = sft.getNodeByFile (new File (realPath));
            if (fd == null)
                return null;

            List<String> paths = new ArrayList<> ();
            // Each node's getCsPath is inserted at index 0 while walking up the parents, so the
            // result runs from the root down to the file. For example, a file inside one folder
            // under the root gives [root, folder, file].
            paths.add (0, fd.getCsPath ());

            while (fd.getParent () != null) {
                fd = fd.getParent ();
                paths.add (0, fd.getCsPath ());
            }

            return paths.toArray (new String [paths.size ()]);
        } else {
            return null;
        }
    }
}
