/*
 * Exposes administrator-only REST endpoints that list, create, update and delete services, each
 * tying a name, a user, the path of a SIL script and a delay in milliseconds, all stored through
 * the ServiceSilScriptService. Two families coexist: the JSON endpoints under /services answer
 * with real HTTP statuses and FeedbackResponse bodies, while the deprecated form-encoded endpoints
 * always answer 200 and put failures in an ErrorResponse body. Every endpoint calls
 * checkPermission first and returns its 401 unchanged. Intervals travel as TimeInterval strings on
 * the JSON side and as minutes on the deprecated side, and both are converted to milliseconds
 * before storage.
 */
package com.dorrizo.jira.plugins.jjupin.ui.rest.service;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.jira.commons.silrunner.UnifiedSilRunner;
import com.dorrizo.jira.plugins.commons.rest.beans.FeedbackResponse;
import com.dorrizo.jira.plugins.commons.rest.beans.UserDescriptor;
import com.dorrizo.jira.plugins.commons.rest.io.FileDescriptor;
import com.dorrizo.jira.plugins.commons.rest.io.FileTree;
import com.dorrizo.jira.plugins.commons.rest.io.SilFileTree;
import com.dorrizo.jira.plugins.commons.rest.io.TreeManager;
import com.dorrizo.jira.plugins.commons.rest.io.responses.ErrorResponse;
import com.dorrizo.jira.plugins.jjupin.services.ServiceSilScript;
import com.dorrizo.jira.plugins.jjupin.services.ServiceSilScriptService;
import com.dorrizo.jira.plugins.jjupin.services.ServiceSilScriptServiceImpl;
import com.dorrizo.jira.plugins.jjupin.ui.rest.admin.responses.ServiceDescriptorResponse;
import com.dorrizo.jira.plugins.jjupin.ui.rest.admin.responses.ServiceSilScriptDescriptorResponse;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.grammar.ParseException;
import com.dorrizo.sil.lang.sources.SILFileSource;
import com.dorrizo.sil.lang.type.TimeInterval;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import javax.ws.rs.core.Response.Status;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/service")
public class ServiceRestService {

    private static final Log LOG = LogFactory.getLog(ServiceRestService.class);

    /**
     * Milliseconds in one minute, used by the deprecated add and update endpoints to turn their
     * minute-based delay into stored milliseconds, e.g. delay 15 becomes 15 * 60000 = 900000.
     */
    public static final int SIXTY_SECONDS = 60 * 1000;

    /**
     * Store used by every endpoint to read and write services, except the deprecated delete, which
     * builds its own ServiceSilScriptServiceImpl.
     */
    private ServiceSilScriptService scriptService;

    /**
     * Only read by getUserDescriptor, to fetch small avatar URLs for the listed users.
     */
    private AvatarService avatarService;

    private I18nResolver i18n;

    public ServiceRestService(ServiceSilScriptService _scriptService, AvatarService _avatarService,
            I18nResolver _i18n) {
        scriptService = _scriptService;
        avatarService = _avatarService;
        i18n = _i18n;
    }

    /**
     * Gets all services (object which is reference to SIL script)
     * 
     * @return the services or empty list with HTTP status 200 or one of the
     *         error codes:
     *         <ul>
     *         <li>401 - if the logged in user is not system administrator
     *         </ul>
     */
    @GET
    @Path("/services")
    public Response getAllServices() {
        // The permission check runs before any lookup, so a non-administrator gets a bare 401 and
        // never reaches the store.
        Response r = checkPermission();
        if (r != null) {
            return r;
        }

        List<SilServiceDescriptor> ret = new LinkedList<>();
        Set<ServiceSilScript> allServices = scriptService.getAllServices();

        // A null set and an empty set both produce 200 with an empty list, so clients never
        // receive a null body.
        if (allServices == null || allServices.isEmpty()) {
            return Response.ok(ret).build();
        }

        for (ServiceSilScript service : allServices) {
            ret.add(createServiceDescriptor(service));
        }

        return Response.ok(ret).build();
    }

    /**
     * Creates new service
     * 
     * @return the added service or one of the error codes:
     *         <ul>
     *         <li>401 - if the logged in user is not system administrator
     *         <li>400 - if provided service is not valid or other error occurs
     *         </ul>
     */
    @POST
    @Path("/services")
    public Response addService(SilServiceDescriptor serviceDescriptor) {
        Response r = checkPermission();
        if (r != null) {
            return r;
        }
        // Validation must come before the ServiceSilScript is built, because delayFromInterval
        // throws on an unparseable interval; once it passes, the user resolves, the path is an
        // existing file and the interval is a non-zero TimeInterval.
        r = validateService(serviceDescriptor);
        if (r != null) {
            return r;
        }

        // The id -1 is passed in, and the response is built from the object returned by add, so
        // the id reported to the client is whatever the store returns.
        ServiceSilScript serviceScript = new ServiceSilScript(-1, serviceDescriptor.name,
                delayFromInterval(serviceDescriptor.interval), serviceDescriptor.user.username, serviceDescriptor.path);
        try {
            serviceScript = scriptService.add(serviceScript);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            // Here the raw exception message goes to the client, whereas update and delete reply
            // with the generic localized text.
            return Response.status(Status.BAD_REQUEST).entity(new FeedbackResponse(e.getMessage(), null)).build();
        }
        // A null result from add without an exception is also reported as a 400 with the generic
        // message.
        if (serviceScript == null) {
            String msg = i18n.getText("com.dorrizo.jira.plugins.jjupin.servicemgr.err.generic");
            return Response.status(Status.BAD_REQUEST).entity(new FeedbackResponse(msg, null)).build();
        }

        return Response.ok(createServiceDescriptor(serviceScript)).build();
    }

    /**
     * Updates the provided service.
     * 
     * @param id
     *            - id of the service to be updated
     * @param serviceDescriptor
     *            - the service to be updated
     * @return status <code>OK</code> with the new Service Descriptor or one of
     *         the error codes:
     *         <ul>
     *         <li>401 - if the logged in user is not system administrator
     *         <li>400 - if provided service is not valid or other error occurs
     *         </ul>
     */
    @PUT
    @Path("/services/{id}")
    public Response updateService(@PathParam("id") long id, SilServiceDescriptor serviceDescriptor) {
        Response r = checkPermission();
        if (r != null) {
            return r;
        }

        r = validateService(serviceDescriptor);
        if (r != null) {
            return r;
        }

        ServiceSilScript oldService;
        try {
            // A lookup that throws yields 400 with the exception message; a lookup that returns
            // null is handled just below with the invalid-id message.
            oldService = scriptService.get(id);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return Response.status(Status.BAD_REQUEST).entity(new FeedbackResponse(e.getMessage(), null)).build();
        }

        if (oldService == null) {
            LOG.error(String.format("Cannot update SIL Service. No SIL service with id %s", id));
            String msg = i18n.getText("com.dorrizo.jira.plugins.jjupin.servicemgr.err.invalidid");
            return Response.status(Status.BAD_REQUEST).entity(new FeedbackResponse(msg, null)).build();
        }
        // The fetched object is changed in place and then handed to update, so name, user, path
        // and delay are all overwritten from the request while the stored id is kept.
        oldService.setName(serviceDescriptor.name);
        oldService.setUser(serviceDescriptor.user.username);
        oldService.setPath(serviceDescriptor.path);
        oldService.setDelay(delayFromInterval(serviceDescriptor.interval));

        try {
            scriptService.update(oldService);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            String msg = i18n.getText("com.dorrizo.jira.plugins.jjupin.servicemgr.err.generic");
            return Response.status(Status.BAD_REQUEST).entity(new FeedbackResponse(msg, null)).build();
        }

        // The reply echoes the request descriptor as received, so its id and user details are the
        // client's own values rather than ones rebuilt from the store.
        return Response.ok(serviceDescriptor).build();
    }

    /**
     * Deletes the script with the passed id
     * 
     * @param id
     * @return Status <code>OK</code> or one of the error codes:
     *         <ul>
     *         <li>401 - if the logged in user is not system administrator
     *         <li>400 - if an error occurs
     *         </ul>
     */
    @DELETE
    @Path("/services/{id}")
    public Response deleteScript(@PathParam("id") long id) {
        Response r = checkPermission();
        if (r != null) {
            return r;
        }

        try {
            // Any failure from the store becomes a 400 with the generic localized message, and
            // success returns an empty 200.
            scriptService.delete(id);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            String msg = i18n.getText("com.dorrizo.jira.plugins.jjupin.servicemgr.err.generic");
            return Response.status(Status.BAD_REQUEST).entity(new FeedbackResponse(msg, null)).build();
        }
        return Response.ok().build();
    }

    /**
     * Validates the provided service
     * 
     * @param serviceDescriptor
     * @return <code>null</code> on validation passed of the status with the
     *         feedback response
     * 
     */
    private Response validateService(SilServiceDescriptor serviceDescriptor) {
        // A null descriptor yields a single generic message with no field map; past this point
        // problems are gathered per field so the client sees all of them at once.
        if (serviceDescriptor == null) {
            LOG.error("Provided null service descriptor. Cannot validate.");
            String msg = i18n.getText("com.dorrizo.jira.plugins.jjupin.servicemgr.err.generic");
            return Response.status(Status.BAD_REQUEST).entity(new FeedbackResponse(msg, null)).build();
        }

        // Keys are the field names "user", "path" and "interval", which lets the client attach
        // each message to its input; each key is written at most once per call.
        Map<String, String> errors = new HashMap<>();

        // The user is valid only if the username resolves to an ApplicationUser at validation
        // time.
        ApplicationUser u = UserHelper.toUserObject(serviceDescriptor.user.username);
        if (u == null) {
            errors.put("user", i18n.getText("com.dorrizo.jira.plugins.jjupin.servicemgr.err.invaliduser"));
        }
        // A null result from StringUtils.trim is treated as a missing path, and only a non-missing
        // path is then checked on disk.
        if (StringUtils.trim(serviceDescriptor.path) == null) {
            errors.put("path", i18n.getText("com.dorrizo.jira.plugins.jjupin.servicemgr.err.nopath"));
        } else {
            File f = new File(serviceDescriptor.path);
            // The path must exist and be a regular file; unlike the deprecated add and update,
            // this path does not run the SIL verifier on the script.
            if (!f.exists() || !f.isFile()) {
                errors.put("path", i18n.getText("com.dorrizo.jira.plugins.jjupin.servicemgr.err.invalidpath"));
            }
        }
        if (StringUtils.trim(serviceDescriptor.interval) == null) {
            errors.put("interval", i18n.getText("com.dorrizo.jira.plugins.jjupin.servicemgr.err.nullinterval"));
        } else {
            try {
                // Parsing and the zero check sit in one try: a zero-length interval reuses the
                // missing-interval message, while any parse failure is logged at info level and
                // reported as an invalid interval.
                TimeInterval timeInterval = new TimeInterval(serviceDescriptor.interval);
                if (timeInterval.toMillis() == 0) {
                    errors.put("interval",
                            i18n.getText("com.dorrizo.jira.plugins.jjupin.servicemgr.err.nullinterval"));
                }
            } catch (Exception e) {
                LOG.info(e.getMessage(), e);
                errors.put("interval",
                        i18n.getText("com.dorrizo.jira.plugins.jjupin.servicemgr.err.invalidinterval"));
            }
        }

        if (!errors.isEmpty()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Validation failed for %s. Errors: %s", serviceDescriptor, errors));
            }
            // The FeedbackResponse carries no top-level message, only the field-to-message map,
            // with status 400.
            return Response.status(Status.BAD_REQUEST).entity(new FeedbackResponse(null, errors)).build();
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Validation passed: %s", serviceDescriptor));
        }

        return null;
    }

    /**
     * Creates the service descriptor from the service script
     * 
     * @param service
     * @return
     */
    private SilServiceDescriptor createServiceDescriptor(ServiceSilScript service) {
        // A null service maps to a null descriptor.
        if (service == null) {
            return null;
        }
        ApplicationUser user = UserHelper.toUserObject(service.getUser());
        UserDescriptor ud;
        // If the stored username no longer resolves, the descriptor falls back to the raw username
        // as both name and display name with no avatar, so listing still works for such services.
        if (user != null) {
            ud = getUserDescriptor(user);
        } else {
            ud = new UserDescriptor(service.getUser(), service.getUser(), null);
        }

        // The stored millisecond delay is turned back into a TimeInterval string, so the
        // descriptor shows an interval in the same notation the JSON endpoints accept.
        return new SilServiceDescriptor(service.getId(), service.getName(), service.getPath(),
                intervalFromDelay(service.getDelay()), ud);
    }

    /**
     * @see TimeInterval#TimeInterval(long)
     * @param delay
     * @return
     */
    private String intervalFromDelay(long delay) {
        // Inverse of delayFromInterval: builds a TimeInterval from the stored milliseconds and
        // renders it as text.
        return new TimeInterval(delay).toString();
    }

    /**
     * @see TimeInterval#TimeInterval(String)
     * @param interval
     * @return
     */
    private long delayFromInterval(String interval) {
        // Yields milliseconds; TimeInterval rejects unparseable text with an
        // IntervalParseException, so callers run this only after validateService has accepted the
        // interval.
        return new TimeInterval(interval).toMillis();
    }

    /**
     * Gets the user details - display name and link to the avatar
     * 
     * @param user
     * @return
     */
    private UserDescriptor getUserDescriptor(ApplicationUser user) {
        // The avatar URL is resolved as seen by the currently logged-in user, not by the service's
        // user.
        return new UserDescriptor(user.getName(), user.getDisplayName(),
                avatarService.getAvatarURL(CurrentUserHelper.getLoggedInUser(), user, Avatar.Size.SMALL));
    }

    /**
     * Checks if current user is administrator
     * 
     * @return <code>null</code> in case the user is admin or
     *         <code>Status.UNAUTHORIZED</code> response
     */
    private Response checkPermission() {
        if (CurrentUserHelper.isUserAdministrator()) {
            return null;
        } else {
            return Response.status(Status.UNAUTHORIZED).build();
        }
    }

    /**
     * Like the other deprecated endpoints, failures come back as HTTP 200 with an ErrorResponse
     * body, so callers must inspect the body rather than the status.
     */
    @POST
    @Path("/getservices")
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    public Response getServices() {
        Response r = checkPermission();
        if (r != null) {
            return r;
        }

        try {
            ServiceSilScriptDescriptorResponse[] services = getAllServicesResponse();
            // A null set from the store yields an empty ServiceDescriptorResponse instead of an
            // error.
            if (services == null) {
                return Response.ok(new ServiceDescriptorResponse()).build();
            }
            return Response.ok(new ServiceDescriptorResponse(services)).build();
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : "Internal Error.";
            return Response.ok(new ErrorResponse(msg)).build();
        }

    }

    @POST
    @Path("/info")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    public Response getInfo(@FormParam("id") long serviceId, @FormParam("tree") String tree) {
        Response r = checkPermission();
        if (r != null) {
            return r;
        }

        try {
            // An unknown id is not an error here: it returns 200 with an empty descriptor
            // response.
            ServiceSilScript serviceInfo = scriptService.get(serviceId);
            if (serviceInfo == null) {
                return Response.ok(new ServiceSilScriptDescriptorResponse()).build();
            }
            // The tree parameter names a file tree used only to compute the script's path from the
            // tree root, which may be null when the tree or file is not found.
            return Response
                    .ok(new ServiceSilScriptDescriptorResponse(serviceInfo, getPseudoPath(serviceInfo.getPath(), tree)))
                    .build();
        } catch (Exception e) {
            return Response.ok(new ErrorResponse(e.getMessage() != null ? e.getMessage() : "Internal Error.")).build();
        }
    }

    /**
     * The delay is given in minutes.
     * 
     * @param name
     * @param user
     * @param delay
     * @param tree
     * @param path
     * @return
     */
    @POST
    @Path("/add")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    public Response add(@FormParam("name") String name, @FormParam("user") String user, @FormParam("delay") long delay,
            @FormParam("tree") String tree, @FormParam("path") String path) {
        Response r = checkPermission();
        if (r != null) {
            return r;
        }

        try {
            // Checks run in order (user, blank path, file on disk, SIL verification) and the first
            // failure returns its message without saving anything; the name is not validated.
            ApplicationUser u = UserHelper.toUserObject(user);
            if (u == null) {
                String msg = String.format("No such user >>%s<<", user);
                LOG.error(msg);
                return Response.ok(new ErrorResponse(msg)).build();
            }
            if (StringUtils.trim(path) == null) {
                String msg = "Cannot create program with null path";
                LOG.error(msg);
                return Response.ok(new ErrorResponse(msg)).build();
            }
            File f = new File(path);
            if (!f.exists() || !f.isFile()) {
                String msg = String.format(">>%s<< does not exist or is not a file.", path);
                LOG.error(msg);
                return Response.ok(new ErrorResponse(msg)).build();
            }
            try {
                // ckeckSIL returns false only for a blank or missing path, already excluded above,
                // so script errors in practice arrive as a ParseException whose message becomes
                // the response.
                if (!ckeckSIL(path)) {
                    String msg = String.format(">>%s<< has errors.", path);
                    LOG.error(msg);
                    return Response.ok(new ErrorResponse(msg)).build();
                }
            } catch (ParseException e) {
                return Response
                        .ok(new ErrorResponse(e.getMessage() != null ? e.getMessage() : "Internal Error."))
                        .build();
            }

            // The minute-based delay is scaled to milliseconds, e.g. 5 minutes becomes 300000
            // before storage.
            ServiceSilScript newScript = new ServiceSilScript(-1, name, delay * SIXTY_SECONDS, user, path);
            newScript = scriptService.add(newScript);
            // The whole refreshed list is returned together with the new service's id, so one
            // reply gives both the list and the added entry.
            ServiceSilScriptDescriptorResponse[] services = getAllServicesResponse();
            if (services == null) {
                return Response.ok(new ServiceDescriptorResponse()).build();
            }
            return Response.ok(new ServiceDescriptorResponse(services, newScript.getId())).build();

        } catch (Exception e) {
            return Response.ok(new ErrorResponse(e.getMessage() != null ? e.getMessage() : "Internal Error.")).build();
        }
    }

    @POST
    @Path("/update")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    public Response update(@FormParam("id") long id, @FormParam("user") String user, @FormParam("delay") long delay,
            @FormParam("tree") String tree, @FormParam("path") String path) {
        Response r = checkPermission();
        if (r != null) {
            return r;
        }
        try {
            // The service is fetched before validation; if the id is unknown, validation still
            // runs, no update happens, and the list comes back without a selected id.
            ServiceSilScript existingService = scriptService.get(id);

            ApplicationUser u = UserHelper.toUserObject(user);
            if (u == null) {
                String msg = String.format("No such user >>%s<<", user);
                LOG.error(msg);
                return Response.ok(new ErrorResponse(msg)).build();
            }
            if (StringUtils.trim(path) == null) {
                String msg = "Cannot create program with null path";
                LOG.error(msg);
                return Response.ok(new ErrorResponse(msg)).build();
            }

            File f = new File(path);
            if (!f.exists() || !f.isFile()) {
                String msg = String.format(">>%s<< does not exist or is not a file.", path);
                LOG.error(msg);
                return Response.ok(new ErrorResponse(msg)).build();
            }

            try {
                if (!ckeckSIL(path)) {
                    String msg = String.format(">>%s<< has errors.", path);
                    LOG.error(msg);
                    return Response.ok(new ErrorResponse(msg)).build();
                }
            } catch (ParseException e) {
                return Response
                        .ok(new ErrorResponse(e.getMessage() != null ? e.getMessage() : "Internal Error."))
                        .build();
            }

            // This deprecated form has no name parameter, so the name is kept while delay, path
            // and user are replaced.
            if (existingService != null) {
                existingService.setDelay(delay * SIXTY_SECONDS);
                existingService.setPath(path);
                existingService.setUser(user);
                scriptService.update(existingService);
            }
            ServiceSilScriptDescriptorResponse[] services = getAllServicesResponse();
            if (services == null) {
                return Response.ok(new ServiceDescriptorResponse()).build();
            }
            if (existingService == null) {
                return Response.ok(new ServiceDescriptorResponse(services)).build();
            }
            return Response.ok(new ServiceDescriptorResponse(services, existingService.getId())).build();
        } catch (Exception e) {
            return Response.ok(new ErrorResponse(e.getMessage() != null ? e.getMessage() : "Internal Error.")).build();
        }

    }

    @POST
    @Path("/delete")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    public Response delete(@FormParam("id") long id) {
        Response r = checkPermission();
        if (r != null) {
            return r;
        }

        try {
            // Deletion goes through a newly built ServiceSilScriptServiceImpl instead of the
            // injected scriptService, and any exception becomes a 200 ErrorResponse.
            ServiceSilScriptService service = new ServiceSilScriptServiceImpl();
            service.delete(id);
            return Response.ok().build();
        } catch (Exception e) {
            return Response.ok(new ErrorResponse(e.getMessage() != null ? e.getMessage() : "Internal Error.")).build();
        }
    }

    /**
     * Builds the tree path of the file, from the root down to the file itself.
     * 
     * @param realPath - file-system path
     * @param tree
     * @return
     */
    private String[] getPseudoPath(String realPath, String tree) {
        // Returns null when the tree name is unknown, when the tree is not a SilFileTree, or when
        // the file has no node in it.
        FileTree ft = TreeManager.getTree(tree);
        if (ft == null) {
            return null;
        }

        if (ft instanceof SilFileTree) {
            SilFileTree sft = (SilFileTree) ft;
            FileDescriptor fd = sft.getNodeByFile(new File(realPath));
            if (fd == null) {
                return null;
            }
            // Each parent is inserted at index 0 while walking up, so the result runs from the
            // root down; a file in dir under root yields the cs paths [root, dir, file].
            List<String> paths = new ArrayList<>();
            paths.add(0, fd.getCsPath());
            while (fd.getParent() != null) {
                fd = fd.getParent();
                paths.add(0, fd.getCsPath());
            }
            return paths.toArray(new String[paths.size()]);
        } else {
            return null;
        }
    }

    private boolean ckeckSIL(String path) throws ParseException {
        // Returns false only for a blank path or one that is not an existing regular file; once
        // the file passes, the result depends on verify.
        if (StringUtils.trim(path) == null) {
            return false;
        }
        File f = new File(path);
        if (!f.exists() || !f.isFile()) {
            return false;
        }

        // Verification reads the file with the configured SIL charset; a ParseException from
        // verify propagates to the caller, and true means verify returned normally.
        UnifiedSilRunner runner = new UnifiedSilRunner(SilConfigurationProvider.getSilHomeDirectory(), true);
        runner.verify(new SILFileSource(f, SilConfigurationProvider.getCharset()));

        return true;
    }

    /**
     * Each service gets a descriptor with a null path, in the set's iteration order; a null set
     * returns null, which callers turn into an empty ServiceDescriptorResponse.
     */
    private ServiceSilScriptDescriptorResponse[] getAllServicesResponse() {
        Set<ServiceSilScript> services = scriptService.getAllServices();
        if (services == null) {
            return null;
        }
        // The set is copied to an array first because a Set cannot be indexed, and the loop below
        // pairs array position i with response position i.
        ServiceSilScript[] servicesArray = services.toArray(new ServiceSilScript[services.size()]);

        ServiceSilScriptDescriptorResponse[] response = new ServiceSilScriptDescriptorResponse[services.size()];
        for (int i = 0; i < services.size(); i++) {
            response[i] = new ServiceSilScriptDescriptorResponse(servicesArray[i], null);
        }
        return response;
    }

}
