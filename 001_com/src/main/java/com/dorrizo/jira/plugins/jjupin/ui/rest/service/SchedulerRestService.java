package com.dorrizo.jira.plugins.jjupin.ui.rest.service;

import com.atlassian.sal.api.message.I18nResolver;
import com.dorrizo.common.util.DateUtils;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;
import com.dorrizo.jira.commons.silrunner.SILJobDef;
import com.dorrizo.jira.commons.silrunner.SilScheduler;
import com.dorrizo.jira.plugins.commons.rest.beans.FeedbackResponse;
import com.dorrizo.sil.lang.type.IntervalParseException;
import com.dorrizo.sil.lang.type.TimeInterval;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service for providing various management operations about SIL scheduler.
 * <b>All operations are only for system administrator.</b><br>
 * <br>
 * All requests returned with <b>401</b> in case the logged in user is not
 * system administrator.
 */
@Path("/scheduler")
public class SchedulerRestService {

    private static final Log LOG = LogFactory.getLog(SchedulerRestService.class);

    private I18nResolver i18n;

    public SchedulerRestService(I18nResolver _i18n) {
        i18n = _i18n;
    }

    /**
     * Returns all scheduled jobs for SIL Runner
     * 
     * @return 
     */
    @GET
    @Path("/jobs")
    public Response getAllScheduledJobs() {
        // Every endpoint starts with this check. A non-null result is the 401 response and is
        // returned unchanged.
        Response r = checkPermission();
        if (r != null) {
            return r;
        }

        return Response.ok(toDescriptor(SilScheduler.getSILJobs())).build();
    }

    /**
     * Stops job from execution. After this call job definition will be deleted
     * 
     * @param id
     *            - This is result of {@code SILJobDef.getKey().hashcode()}
     * @return
     */
    @DELETE
    @Path("/jobs/{id}")
    public Response deleteJob(@PathParam("id") long id) {
        Response r = checkPermission();
        if (r != null) {
            return r;
        }

        try {
            SILJobDef def = getJobById(id);
            // An id that matches no job is not an error. Nothing is deleted and 200 is still
            // returned.
            if (def != null) {
                SilScheduler.deleteSILJob(def.getKey());
            }
        } catch (Exception e) {
            // Any failure while deleting is reported as 400 with a generic localized message. The
            // details go only to the log.
            LOG.error(e.getMessage(), e);
            String msg = i18n.getText("com.dorrizo.jira.plugins.jjupin.scheduler.err.generic");
            return Response.status(Status.BAD_REQUEST).entity(new FeedbackResponse(msg, null)).build();
        }

        return Response.ok().build();
    }

    /**
     * Adds new schedule to execute the provided script
     * 
     * @param schedule
     *            - either a time interval or a schedule passed as is to the
     *            scheduler
     * @param repeatable
     *            - is job repeatable or not. If schedule is not a time
     *            interval then this parameter is ignored.
     * @param silFile
     *            - absolute path to the SIL program
     * @param arguments
     *            - arguments to be passed for execution
     * @return
     */
    @POST
    @Path("/add")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addNewJob(@FormParam("schedule") String schedule, @FormParam("repeatable") String repeatable,
            @FormParam("silFile") String silFile, @FormParam("arguments") String arguments) {
        Response r = checkPermission();
        if (r != null) {
            return r;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Trying to add job: %s (%s, %s), arguments are %s", silFile, schedule, repeatable,
                    arguments));
        }

        // The file must exist, be a regular file and be readable before anything is scheduled.
        // Otherwise the answer is 404 with no body.
        File f = new File(silFile);
        if (!f.exists() || !f.isFile() || !f.canRead()) {
            LOG.debug("File is not found / not correct");
            return Response.status(Status.NOT_FOUND).build();
        }

        String[] args = parseArguments(arguments);

        boolean result;
        // A schedule that parses as a TimeInterval is run as a delay in seconds. Any other text
        // goes to the scheduler unchanged, and repeatable is then ignored.
        if (scheduleIsInterval(schedule)) {
            long secs = parseInterval(schedule);
            // False is the fallback value when repeatable cannot be read as a boolean.
            boolean isRepeatable = StringUtils.boolValue(repeatable, false);
            result = SilScheduler.scheduleSILJob(silFile, args, secs, isRepeatable);
        } else {
            result = SilScheduler.scheduleSILJob(silFile, args, schedule);
        }

        // A false result from the scheduler maps to 406 Not Acceptable.
        return result ? Response.ok().build() : Response.status(Status.NOT_ACCEPTABLE).build();
    }

    /**
     * Converts schedule string to interval and calculates it to seconds
     * 
     * @param schedule
     * @return
     * @throws IntervalParseException
     */
    private long parseInterval(String schedule) {
        TimeInterval tt = new TimeInterval(schedule);
        // Integer division drops the sub-second part, so 90500 ms gives 90 seconds.
        return tt.toMillis() / 1000;
    }

    /**
     * Parse arguments string as whitespace delimited
     * 
     * @param arguments
     * @return
     */
    private String[] parseArguments(String arguments) {
        // A null argument string yields an empty array, never null.
        if (arguments == null) {
            return new String[] {};
        }
        String[] args = arguments.split("\\s+");

        List<String> ret = new ArrayList<String>(args.length);
        // Tokens that trim to null are dropped. For example, split returns an empty first token
        // for " a  b", which leaves {"a", "b"}.
        for (String s : args) {
            String st = StringUtils.trim(s);
            if (st != null) {
                ret.add(st);
            }
        }
        return ret.toArray(new String[ret.size()]);
    }

    /**
     * Tests whether provided string is interval or not
     * 
     * @param schedule
     * @return
     */
    private boolean scheduleIsInterval(String schedule) {
        // Only IntervalParseException means "not an interval". Any other exception propagates to
        // the caller.
        try {
            new TimeInterval(schedule);
            return true;
        } catch (IntervalParseException e) {
            return false;
        }
    }

    /**
     * Return the SILJobDef which is hashed according to the provided ID
     * 
     * @param id
     * @return
     */
    private SILJobDef getJobById(long id) {
        // Ids are key hash codes, so two keys with equal hashes share an id. The first job in list
        // order wins.
        for (SILJobDef def : SilScheduler.getSILJobs()) {
            if (id == createId(def)) {
                return def;
            }
        }
        return null;
    }

    /**
     * Transformer logic for {@link SILJobDef} implemented as
     * {@link SilScheduledJobDescriptor} to be transferred on REST level
     * 
     * @param silJobs
     * @return
     */
    private List<SilScheduledJobDescriptor> toDescriptor(List<SILJobDef> silJobs) {
        List<SilScheduledJobDescriptor> ret = new ArrayList<SilScheduledJobDescriptor>();

        // A null job list gives an empty list, not null.
        if (silJobs != null) {
            for (SILJobDef sjd : silJobs) {
                ret.add(toDescriptor(sjd));
            }
        }

        return ret;
    }

    /**
     * Single transformation
     * 
     * @param sjd
     * @return
     */
    private SilScheduledJobDescriptor toDescriptor(SILJobDef sjd) {
        long id = createId(sjd);
        return new SilScheduledJobDescriptor(id, sjd.getKey(), sjd.getSchedule(),
                sjd.getNextRun() != null ? DateUtils.formatDate(sjd.getNextRun(), "yyyy-MM-dd HH:mm:ss") : "");
    }

    /**
     * Creates int id from job key. The id is used in different API calls
     * 
     * @param sjd
     * @return
     */
    private long createId(SILJobDef sjd) {
        // The int hash code is widened to long, so ids stay within the int range and may be
        // negative.
        return sjd.getKey().hashCode();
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

}
