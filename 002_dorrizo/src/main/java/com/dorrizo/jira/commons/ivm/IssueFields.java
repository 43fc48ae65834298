/*
 * Converts issue field values between their Jira form and their form in scripts, and reads or
 * writes them on a MutableIssue. Each FieldDescriptor fixes a SIL type and converts a value in
 * both directions. Each IssueFieldGS in the standard-field map pairs such a descriptor with code
 * that gets or sets one issue property. A caller first turns a name or alias into its standard
 * form with normalizeName. It then fetches the getter/setter of a standard field from the map, or
 * builds one for a custom field, and asks it for its descriptor when it needs the type. Fields
 * tied as parent and dependent, such as a project and its id, are recorded in two maps. All tables
 * are filled once by static initializers that run in file order, so the map of getter/setters can
 * use the descriptors declared before it.
 */
package com.dorrizo.jira.commons.ivm;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelParser;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.MutableDate;
import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.common.util.MutableLong;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.GroupHelper;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.jira.commons.jira.utils.IssueFragmentUtils;
import com.dorrizo.jira.commons.jira.utils.WorkflowUtils;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TimeInterval;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ofbiz.core.entity.GenericValue;

/**
 * Contains some common issue fields (variables),
 * the standard descriptors for them (which are used by the IvM,
 * when converting jira values in a script environment representation)
 * and the standard IssueFieldGS objects, which are used when getting/setting
 * a field value.
 * In some cases these fields are not trivial to get/set, so IssueFieldGs derivatives
 * should be used for them.
 */
public class IssueFields {


    //<editor-fold desc="Constants">
    //TODO Move some of the work here to another class. We have several concerns here
    private static final Log LOG = LogFactory.getLog(IssueFields.class);

    /*
    * Aliased standard variables
    * for convenience (write estimate/remaining, get same value).
    */
    private static Map<String, String> aliasedStandardVariables = new HashMap<String, String>();

    static {
        // Aliases map to the canonical standard names, and several aliases may share one target.
        // normalizeName looks here only after the standard-field map has no match. The constants
        // used here are declared further down. This works because string constants built from
        // literals are compile-time constants, which are inlined and so hold their values even
        // though this block runs first.
        aliasedStandardVariables.put("desc", IssueFields.DESCRIPTION);
        aliasedStandardVariables.put("due", IssueFields.DUE_DATE);
        aliasedStandardVariables.put("env", IssueFields.ENVIRONMENT);
        aliasedStandardVariables.put("est", IssueFields.ESTIMATE);
        // 'remaining' is a second alias of ESTIMATE, so a script that reads est and one that reads
        // remaining get the same value.
        aliasedStandardVariables.put("remaining", IssueFields.ESTIMATE);
        aliasedStandardVariables.put("origEstimate", IssueFields.ORIGINAL_ESTIMATE);
        aliasedStandardVariables.put("origEst", IssueFields.ORIGINAL_ESTIMATE);
        aliasedStandardVariables.put("prio", IssueFields.PRIORITY);
        aliasedStandardVariables.put("securityId", IssueFields.SECURITY_LEVEL_ID);
        aliasedStandardVariables.put("security", IssueFields.SECURITY_LEVEL);
        aliasedStandardVariables.put("spent", IssueFields.TIME_SPENT);

        // Both resolId and resId lead to the resolution id field, while resol and res lead to the
        // resolution object field.
        aliasedStandardVariables.put("wrkflw", IssueFields.WORKFLOW);
        aliasedStandardVariables.put("wf", IssueFields.WORKFLOW);
        aliasedStandardVariables.put("type", IssueFields.ISSUE_TYPE);
        aliasedStandardVariables.put("prj", IssueFields.PROJECT);
        aliasedStandardVariables.put("resolId", IssueFields.RESOLUTION_ID);
        aliasedStandardVariables.put("resId", IssueFields.RESOLUTION_ID);
        aliasedStandardVariables.put("resol", IssueFields.RESOLUTION);
        aliasedStandardVariables.put("res", IssueFields.RESOLUTION);

        // Singular and shortened forms all resolve to the plural collection fields, so 'comp' and
        // 'components' name the same entry.
        aliasedStandardVariables.put("component", IssueFields.COMPONENTS);
        aliasedStandardVariables.put("comps", IssueFields.COMPONENTS);
        aliasedStandardVariables.put("comp", IssueFields.COMPONENTS);

        aliasedStandardVariables.put("affectedVersion", IssueFields.AFFECTED_VERSIONS);
        aliasedStandardVariables.put("affectedVers", IssueFields.AFFECTED_VERSIONS);
        aliasedStandardVariables.put("affectedVer", IssueFields.AFFECTED_VERSIONS);
        aliasedStandardVariables.put("affVers", IssueFields.AFFECTED_VERSIONS);
        aliasedStandardVariables.put("affVer", IssueFields.AFFECTED_VERSIONS);

        aliasedStandardVariables.put("fixVersion", IssueFields.FIX_VERSIONS);
        aliasedStandardVariables.put("fixVers", IssueFields.FIX_VERSIONS);
        aliasedStandardVariables.put("fixVer", IssueFields.FIX_VERSIONS);

        aliasedStandardVariables.put("attach", IssueFields.ATTACHMENTS);
    }

    /*
    * Standard field 'names' (keys into the map)
    */
    public static final String KEY = "key";

    public final static String DESCRIPTION = "description";

    public final static String SUMMARY = "summary";

    public final static String STATUS = "status";

    /**
     * Names built with + "Id" are constant expressions too: this one is "statusId". Every such
     * derived name is also a key of the standard-field map.
     */
    public final static String STATUS_ID = STATUS + "Id";

    public final static String DUE_DATE = "dueDate";

    public final static String RESOLUTION_DATE = "resolutionDate";

    public final static String ENVIRONMENT = "environment";

    public final static String ESTIMATE = "estimate";

    public final static String ORIGINAL_ESTIMATE = "originalEstimate";

    public final static String CREATED = "created";

    public final static String UPDATED = "updated";

    public final static String PRIORITY = "priority";

    public final static String PRIORITY_ID = PRIORITY + "Id";

    /**
     * Here the id is the parent and the name is the dependent. This is the reverse of project,
     * issue type, priority and resolution, where the object field is the parent of its id field.
     */
    public final static String SECURITY_LEVEL_ID = "securityLevelId";

    public final static String SECURITY_LEVEL = "securityLevel";


    public final static String TIME_SPENT = "timeSpent";


    public final static String WORKFLOW = "workflow";

    public final static String WORKFLOW_ID = WORKFLOW + "Id";

    public final static String ISSUE_TYPE = "issueType";

    public final static String ISSUE_TYPE_ID = ISSUE_TYPE + "Id";

    public final static String PROJECT = "project";

    public final static String PROJECT_ID = PROJECT + "Id";

    public final static String RESOLUTION_ID = "resolutionId";

    public final static String RESOLUTION = "resolution";

    public final static String COMPONENTS = "components";

    public final static String VOTES = "votes";

    public final static String WATCHERS = "watchers";

    public final static String LABELS = "labels";

    public final static String AFFECTED_VERSIONS = "affectedVersions";

    public final static String FIX_VERSIONS = "fixVersions";

    public final static String ATTACHMENTS = "attachments";


    public final static String ASSIGNEE = "assignee";

    public final static String REPORTER = "reporter";

    public final static String PARENT = "parent";

    public final static String PARENT_ID = PARENT + "Id";

    /**
     * ID, PARENT and PARENT_ID are built with the read-only flag, and their setters throw a
     * SILException instead of ignoring the write.
     */
    public final static String ID = "id";

    /**
     * Issue number and creator are read only through methods looked up by reflection below,
     * because the MutableIssue in use may not declare them.
     */
    public final static String ISSUE_NUMBER = "issueNumber";

    public final static String ISSUE_CREATOR = "issueCreator";

    /**
     * These stay null when the running MutableIssue interface lacks the method. The creator and
     * number getters check for null and then return null or 0 instead of invoking the method.
     */
    static Method getCreatorIdMethod = null;
    static Method getNumberMethod = null;

    static {
        // Each lookup has its own try block, so a missing getCreatorId does not stop getNumber
        // from being found.
        try {
            getCreatorIdMethod = MutableIssue.class.getMethod("getCreatorId");
        } catch (NoSuchMethodException ignored) {
            //OK!
        }

        try {
            getNumberMethod = MutableIssue.class.getMethod("getNumber");
        } catch (NoSuchMethodException ignored) {
            //OK!
        }
    }

    //</editor-fold>

    //<editor-fold desc="Default descriptors">

    /*
    * Standard descriptors
    */
    //<editor-fold desc="STRING_DESCRIPTOR">
    public final static FieldDescriptor<String, MutableString> STRING_DESCRIPTOR = new FieldDescriptor<String, MutableString>() {

        // Each descriptor pairs a SIL type with two conversions: toJiraValue turns a script value
        // into what the issue API takes, and toSILValue wraps a Jira value for the script. For
        // plain strings both directions pass the text through unchanged.
        @Override
        public SILType<MutableString> getType() {
            return TypeInst.STRING;
        }

        @Override
        public String toJiraValue(SILValue<MutableString> value) {
            return value.toStringValue();
        }

        @Override
        public SILValue<MutableString> toSILValue(String value) {

            // A null string is handed straight to the factory. OBJECT_AS_STRING_DESCRIPTOR below
            // uses the factory's no-argument string for null instead.
            return SILValueFactory.string(value);
        }
    };
    //</editor-fold>

    //<editor-fold desc="OBJECT_DESCRIPTOR">
    //Nearly the same as STRING!
    public final static FieldDescriptor<Object, MutableString> OBJECT_AS_STRING_DESCRIPTOR = new FieldDescriptor<Object, MutableString>() {

        // Accepts any Jira object and shows it to scripts as its toString text. Writing back
        // yields a String, not an object of the original class.
        @Override
        public SILType<MutableString> getType() {
            return TypeInst.STRING;
        }

        @Override
        public Object toJiraValue(SILValue<MutableString> value) {
            return value.toStringValue();
        }

        @Override
        public SILValue<MutableString> toSILValue(Object value) {
            // Null maps to the factory's no-argument string rather than to the text "null".
            return value == null ? SILValueFactory.string() : SILValueFactory.string(value.toString());
        }
    };
    //</editor-fold>

    //<editor-fold desc="BOOLEAN_DESCRIPTOR">
    public final static FieldDescriptor<Boolean, MutableBoolean> BOOLEAN_DESCRIPTOR = new FieldDescriptor<Boolean, MutableBoolean>() {

        @Override
        public SILType<MutableBoolean> getType() {
            return TypeInst.BOOLEAN;
        }

        @Override
        public Boolean toJiraValue(SILValue<MutableBoolean> value) {
            return value.toBoolValue();
        }

        @Override
        public SILValue<MutableBoolean> toSILValue(Boolean value) {
            return SILValueFactory.bool(value);
        }
    };
    //</editor-fold>

    //<editor-fold desc="BOOLEAN_STRING_DESCRIPTOR">
    public final static FieldDescriptor<String, MutableBoolean> BOOLEAN_STRING_DESCRIPTOR = new FieldDescriptor<String, MutableBoolean>() {
        // Holds a boolean whose Jira value is text. SILValueFactory.bool(String) parses the stored
        // string, and toStringValue renders the script boolean back as text.
        @Override
        public SILType<MutableBoolean> getType() {
            return TypeInst.BOOLEAN;
        }

        @Override
        public String toJiraValue(SILValue<MutableBoolean> value) {
            return value.toStringValue();
        }

        @Override
        public SILValue<MutableBoolean> toSILValue(String value) {
            return SILValueFactory.bool(value);
        }
    };
    //</editor-fold>

    //<editor-fold desc="TIMESTAMP_DESCRIPTOR">
    public final static FieldDescriptor<Timestamp, MutableDate> TIMESTAMP_DESCRIPTOR = new FieldDescriptor<Timestamp, MutableDate>() {

        // Dates are Calendars inside scripts. toJiraValue rebuilds a Timestamp from the Calendar's
        // epoch milliseconds, and a script date with no Calendar becomes a null Timestamp.
        @Override
        public SILType<MutableDate> getType() {
            return TypeInst.DATE;
        }

        @Override
        public Timestamp toJiraValue(SILValue<MutableDate> value) {
            Calendar c = value.toDateValue();

            return c != null ? new Timestamp(c.getTime().getTime()) : null;
        }

        @Override
        public SILValue<MutableDate> toSILValue(Timestamp value) {
            // A null Timestamp yields the factory's no-argument date rather than a date built from
            // null.
            return value != null ? SILValueFactory.date(value) : SILValueFactory.date();
        }
    };
    //</editor-fold>

    //<editor-fold desc="DATE_DESCRIPTOR">
    public final static FieldDescriptor<Date, MutableDate> DATE_DESCRIPTOR = new FieldDescriptor<Date, MutableDate>() {
        // Same conversion as the Timestamp descriptor, but it returns the plain java.util.Date
        // taken from the Calendar, for Jira APIs that expect a Date.
        @Override
        public SILType<MutableDate> getType() {
            return TypeInst.DATE;
        }

        @Override
        public Date toJiraValue(SILValue<MutableDate> value) {
            Calendar c = value.toDateValue();

            return c != null ? c.getTime() : null;
        }

        @Override
        public SILValue<MutableDate> toSILValue(Date value) {
            return value != null ? SILValueFactory.date(value) : SILValueFactory.date();
        }
    };
    //</editor-fold>

    //<editor-fold desc="INTERVAL_DESCRIPTOR">
    /*
    * Time tracking values are in SECONDS!
    */
    public final static FieldDescriptor<Long, MutableLong> INTERVAL_DESCRIPTOR = new FieldDescriptor<Long, MutableLong>() {
        // Jira time tracking counts seconds while SIL intervals count milliseconds, so values are
        // scaled by 1000 each way.
        @Override
        public SILType<MutableLong> getType() {
            return TypeInst.INTERVAL;
        }

        @Override
        public Long toJiraValue(SILValue<MutableLong> value) {
            // Integer division truncates: an interval of 1500 ms gives 1 second. A script interval
            // with no TimeInterval maps to 0 seconds, not to null.
            TimeInterval time = value.toIntervalValue();

            return time != null ? time.toMillis() / 1000 : 0;
        }

        @Override
        public SILValue<MutableLong> toSILValue(Long value) {
            // Example: 3600 seconds become interval(3600000), one hour. A null Long becomes the
            // no-argument interval.
            return value == null ? SILValueFactory.interval() : SILValueFactory.interval(value * 1000);
        }
    };
    //</editor-fold>

    //<editor-fold desc="INTERVAL_CF_DESCRIPTOR">
    /*
    * Interval values of custom fields, stored as a number of seconds.
    */
    public final static FieldDescriptor<Double, MutableLong> INTERVAL_CF_DESCRIPTOR = new FieldDescriptor<Double, MutableLong>() {
        // Works like INTERVAL_DESCRIPTOR, but the custom field holds the seconds as a Double.
        @Override
        public SILType<MutableLong> getType() {
            return TypeInst.INTERVAL;
        }

        @Override
        public Double toJiraValue(SILValue<MutableLong> value) {
            TimeInterval ti = value.toIntervalValue();
            // The whole seconds are computed in long arithmetic first, so the Double returned
            // never has a fractional part. A missing interval gives 0.0.
            long intvl = (null != ti) ? ti.toMillis() / 1000 : 0;
            return (double) intvl;
        }

        @Override
        public SILValue<MutableLong> toSILValue(Double value) {
            // longValue drops the fraction before scaling: 90.7 seconds become 90 and then
            // interval(90000).
            return value != null ? SILValueFactory.interval(value.longValue() * 1000) : SILValueFactory.interval();
        }
    };
    //</editor-fold>

    //<editor-fold desc="INTERVAL_STRING_DESCRIPTOR">
    /*
    * Used when a text value is parsed into INTERVAL!
    */
    public final static FieldDescriptor<String, MutableLong> INTERVAL_STRING_DESCRIPTOR = new FieldDescriptor<String, MutableLong>() {
        // The Jira side is the interval as text. SILValueFactory.interval(String) parses it on the
        // way in, and toStringValue formats it on the way out.
        @Override
        public SILType<MutableLong> getType() {
            return TypeInst.INTERVAL;
        }

        @Override
        public String toJiraValue(SILValue<MutableLong> value) {
            return value.toStringValue();
        }

        @Override
        public SILValue<MutableLong> toSILValue(String intervalString) {
            return (intervalString != null) ? SILValueFactory.interval(intervalString) : SILValueFactory.interval();
        }
    };
    //</editor-fold>

    //<editor-fold desc="NUMBER_DESCRIPTORS">
    public static final FieldDescriptor<Double, MutableDouble> DOUBLE_DESCRIPTOR = new FieldDescriptor<Double, MutableDouble>() {
        // Null holds in both directions. A SIL number that isNull gives a null Double, and a null
        // Double gives the no-argument number, so an empty numeric field stays empty after a round
        // trip.
        @Override
        public SILType<MutableDouble> getType() {
            return TypeInst.NUMBER;
        }

        @Override
        public Double toJiraValue(SILValue<MutableDouble> value) {
            if (value.isNull())
                return null;
            return value.toDoubleValue();
        }

        @Override
        public SILValue<MutableDouble> toSILValue(Double value) {
            return value == null ? SILValueFactory.number() : SILValueFactory.number(value);
        }
    };

    public static final FieldDescriptor<Long, MutableDouble> LONG_DESCRIPTOR = new FieldDescriptor<Long, MutableDouble>() {
        @Override
        public SILType<MutableDouble> getType() {
            return TypeInst.NUMBER;
        }

        // Same null handling as DOUBLE_DESCRIPTOR.
        @Override
        public Long toJiraValue(SILValue<MutableDouble> value) {
            if (value.isNull())
                return null;
            // longValue truncates toward zero: 3.9 gives 3 and -3.9 gives -3.
            return Double.valueOf(value.toDoubleValue()).longValue();
        }

        @Override
        public SILValue<MutableDouble> toSILValue(Long value) {
            return value == null ? SILValueFactory.number() : SILValueFactory.number(value);
        }
    };

    /**
     * Accepts any Number subclass from Jira by widening it to double. Writes always hand back a
     * Double, whatever subclass came in.
     */
    public static final FieldDescriptor<Number, MutableDouble> GENERIC_NUMBER_DESCRIPTOR = new FieldDescriptor<Number, MutableDouble>() {
        @Override
        public SILType<MutableDouble> getType() {
            return TypeInst.NUMBER;
        }

        @Override
        public Number toJiraValue(SILValue<MutableDouble> value) {
            if (value.isNull())
                return null;
            return value.toDoubleValue();
        }

        @Override
        public SILValue<MutableDouble> toSILValue(Number value) {
            return value != null ? SILValueFactory.number(value.doubleValue()) : SILValueFactory.number();
        }
    };
    //</editor-fold>

    //<editor-fold desc="ISSUE_DESCRIPTOR">
    public static final FieldDescriptor<Issue, MutableString> ISSUE_DESCRIPTOR = new FieldDescriptor<Issue, MutableString>() {
        // Scripts see an issue as its key. toJiraValue loads the issue by that key from the issue
        // manager, and a null SIL string gives a null issue without a lookup.
        @Override
        public SILType<MutableString> getType() {
            return TypeInst.STRING;
        }

        @Override
        public Issue toJiraValue(SILValue<MutableString> value) {
            return value.isNull() ? null : JiraManagers.getIssueManager().getIssueObject(value.toStringValue());
        }

        @Override
        public SILValue<MutableString> toSILValue(Issue value) {
            return value == null ? SILValueFactory.string() : SILValueFactory.string(value.getKey());
        }
    };
    //</editor-fold>

    //<editor-fold desc="NUMBER_STRING_DESCRIPTOR">
    /**
     * Used for float fields in CFs - to avoid unneeded parsing
     */
    public static final FieldDescriptor<String, MutableDouble> NUMBER_STRING_DESCRIPTOR = new FieldDescriptor<String, MutableDouble>() {
        // The Jira side is the number's text. SILValueFactory.number(String) parses it into the
        // script number, and toStringValue renders it back as text.
        @Override
        public SILType<MutableDouble> getType() {
            return TypeInst.NUMBER;
        }

        @Override
        public String toJiraValue(SILValue<MutableDouble> value) {
            return value.toStringValue();
        }

        @Override
        public SILValue<MutableDouble> toSILValue(String value) {
            return SILValueFactory.number(value);
        }
    };
    //</editor-fold>

    //<editor-fold desc="GROUP_AS_ARRAY_DESCRIPTOR">
    /*
    * A single group name mapped to a one-element group list.
    */
    public static final FieldDescriptor<List<Group>, MutableString> GROUP_AS_ARRAY_DESCRIPTOR = new FieldDescriptor<List<Group>, MutableString>() {
        @Override
        public SILType<MutableString> getType() {
            return TypeInst.STRING;
        }

        @Override
        public List<Group> toJiraValue(SILValue<MutableString> value) {
            try {
                // The name is trimmed before the lookup. When trim yields null, the method returns
                // null rather than an empty list, so callers can tell no name apart from an
                // unknown name.
                String s = StringUtils.trim(value.toStringValue());

                List<Group> ret = new ArrayList<Group>();

                if (s == null)
                    return null;

                // The result wraps at most one group, and the reverse direction reads only the
                // first group's name. A name that matches no group gives an empty list.
                Group group = GroupHelper.getGroup(s);
                if (group != null)
                    ret.add(group);

                return ret;
            } catch (Exception ex) {
                LOG.error(String.format("Could not find group>>%s<<", value.toStringValue()));
            }
            return null;
        }

        @Override
        public SILValue<MutableString> toSILValue(List<Group> value) {
            // A null or empty list maps to the no-argument string.
            return value == null || value.isEmpty() ? SILValueFactory.string() : SILValueFactory.string(value.get(0).getName());
        }
    };
    //</editor-fold>

    //<editor-fold desc="GROUP_ARRAY_DESCRIPTOR">
    public static final FieldDescriptor<List<Group>, KeyableArraySILObject<MutableString>> GROUP_ARRAY_DESCRIPTOR = new FieldDescriptor<List<Group>, KeyableArraySILObject<MutableString>>() {
        @Override
        public SILType<KeyableArraySILObject<MutableString>> getType() {
            return TypeInst.STRING_ARR;
        }

        @Override
        public List<Group> toJiraValue(SILValue<KeyableArraySILObject<MutableString>> value) {

            // A null script array becomes an empty list rather than null, so the Jira setter
            // always receives a list.
            if (value.isNull()) {
                return new ArrayList<Group>();
            }

            List<Group> groups = new ArrayList<Group>(value.size());
            for (SILValue groupName : value) {
                // Names that GroupHelper cannot resolve are skipped without logging, so the result
                // may be shorter than the input. For example, ["a", "b"] yields only group a when
                // no group b exists.
                Group group = GroupHelper.getGroup(groupName.toStringValue());

                if (group != null) {
                    groups.add(group);
                }
            }

            return groups;
        }

        @Override
        public SILValue<KeyableArraySILObject<MutableString>> toSILValue(List<Group> value) {
            // Null and empty lists both become an empty string array. Otherwise the group names
            // keep the order of the list.
            if (value == null || value.isEmpty()) {
                return SILValueFactory.stringArray();
            } else {
                List<String> groupNames = new ArrayList<String>(value.size());

                for (Group group : value) {
                    groupNames.add(group.getName());
                }

                return SILValueFactory.stringArray(groupNames);
            }
        }
    };
    //</editor-fold>

    //<editor-fold desc="USER_DESCRIPTOR">
    public static final FieldDescriptor<ApplicationUser, MutableString> USER_DESCRIPTOR = new FieldDescriptor<ApplicationUser, MutableString>() {

        @Override
        public SILType<MutableString> getType() {
            return TypeInst.STRING;
        }

        @Override
        public ApplicationUser toJiraValue(SILValue<MutableString> value) {
            // Users are addressed by key in scripts: toSILValue writes the user key. This side
            // trims the text and resolves it through UserHelper.toUserObject, and a null trimmed
            // string gives null without a lookup.
            String s = StringUtils.trim(value.toStringValue());

            return s != null ? UserHelper.toUserObject(s) : null;
        }

        @Override
        public SILValue<MutableString> toSILValue(ApplicationUser value) {
            return value != null ? SILValueFactory.string(value.getKey()) : SILValueFactory.string();
        }
    };
    //</editor-fold>

    //<editor-fold desc="USER_ARRAY_DESCRIPTOR">
    public static final ArrayFieldDescriptor<ApplicationUser, MutableString> USER_ARRAY_DESCRIPTOR = new ArrayFieldDescriptor<ApplicationUser, MutableString>(USER_DESCRIPTOR);
    //</editor-fold>

    //<editor-fold desc="PROJECT_GV_DESCRIPTOR">
    public static final FieldDescriptor<GenericValue, MutableString> PROJECT_GV_DESCRIPTOR = new FieldDescriptor<GenericValue, MutableString>() {
        @Override
        public SILType<MutableString> getType() {
            return TypeInst.STRING;
        }

        @Override
        public GenericValue toJiraValue(SILValue<MutableString> value) {
            // Both project descriptors read the script string as a project key. The key is trimmed
            // and looked up in the project manager, and an unknown key is logged as a warning and
            // yields null instead of throwing. This one returns the project's GenericValue.
            String projectKey = StringUtils.trim(value.toStringValue());

            if (projectKey == null) {
                return null;
            }

            Project project = JiraManagers.getProjectManager().getProjectObjByKey(projectKey);

            if (project == null) {
                LOG.warn(String.format(">>%s<< is not a valid project key", projectKey));
                return null;
            } else {
                return project.getGenericValue();
            }
        }

        @Override
        public SILValue<MutableString> toSILValue(GenericValue value) {
            // Converting back reads the "key" column of the GenericValue.
            return value != null ? SILValueFactory.string(value.getString("key")) : SILValueFactory.string();
        }
    };
    //</editor-fold>

    //<editor-fold desc="PROJECT_DESCRIPTOR">
    public static final FieldDescriptor<Project, MutableString> PROJECT_DESCRIPTOR = new FieldDescriptor<Project, MutableString>() {
        @Override
        public SILType<MutableString> getType() {
            return TypeInst.STRING;
        }

        // Same key lookup as PROJECT_GV_DESCRIPTOR, but returns the Project object itself.
        @Override
        public Project toJiraValue(SILValue<MutableString> value) {
            String projectKey = StringUtils.trim(value.toStringValue());

            if (projectKey == null) {
                return null;
            }

            Project project = JiraManagers.getProjectManager().getProjectObjByKey(projectKey);

            if (project == null) {
                LOG.warn(String.format(">>%s<< is not a valid project key", projectKey));
                return null;
            } else {
                return project;
            }
        }

        @Override
        public SILValue<MutableString> toSILValue(Project value) {
            return value != null ? SILValueFactory.string(value.getKey()) : SILValueFactory.string();
        }
    };
    //</editor-fold>

    //<editor-fold desc="LABELS_DESCRIPTOR">
    public final static FieldDescriptor<Set<Label>, KeyableArraySILObject<MutableString>> LABELS_DESCRIPTOR = new FieldDescriptor<Set<Label>, KeyableArraySILObject<MutableString>>() {

        @Override
        public SILType<KeyableArraySILObject<MutableString>> getType() {
            return TypeInst.STRING_ARR;
        }

        @Override
        public Set<Label> toJiraValue(SILValue<KeyableArraySILObject<MutableString>> value) {

            Set<Label> labels = new HashSet<Label>(value.size());
            StringBuilder sb = new StringBuilder();

            if (value.isNull()) {
                return labels;
            }

            // Each entry is checked with LabelParser. An invalid label is replaced by its cleaned
            // form, or skipped when cleaning returns null, with a warning either way.
            for (SILValue<?> v : value) {
                String label = v.toStringValue();

                if (!LabelParser.isValidLabelName(label)) {
                    LOG.warn(String.format("Label >>%s<< contains invalid characters. Cleaning up....", label));
                    String cleanLabel = LabelParser.getCleanLabel(label);

                    if (cleanLabel == null) {
                        LOG.warn(String.format("Label >>%s<< cannot be corrected and will be ignored.", label));
                        continue;
                    } else {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(String.format("Cleaned up label is >>%s<<", cleanLabel));
                        }

                        label = cleanLabel;
                    }
                }

                // Labels are joined with single spaces, and the whole string is parsed once by
                // LabelParser.buildFromString, which builds the returned set. The set created at
                // the top is only returned for a null array.
                sb.append(label).append(" ");
            }

            labels = LabelParser.buildFromString(sb.toString());

            return labels;
        }

        @Override
        public SILValue<KeyableArraySILObject<MutableString>> toSILValue(Set<Label> value) {
            // A null or empty label set gives an empty string array. Otherwise each Label adds its
            // text, in the set's iteration order.
            if (value == null || value.isEmpty()) {
                return SILValueFactory.stringArray();
            } else {
                List<String> labels = new ArrayList<String>(value.size());

                for (Label label : value) {
                    labels.add(label.getLabel());
                }
                return SILValueFactory.stringArray(labels);
            }
        }
    };
    //</editor-fold>

    //<editor-fold desc="DATABASE_CF_DESCRIPTOR">
    public static final FieldDescriptor<String, MutableString> DATABASE_CF_DESCRIPTOR = new FieldDescriptor<String, MutableString>() {

        // Separators of the stored format: "###" between several selected values, and "_pk_"
        // inside one value, before the part that scripts see.
        private final String MULTIPLE_SEPARATOR = "###";
        private final String PK_SEPARATOR = "_pk_";

        @Override
        public SILType<MutableString> getType() {
            return TypeInst.STRING;
        }

        @Override
        public String toJiraValue(SILValue<MutableString> value) {
            // Script text uses "|" between values, so each "|" is replaced by "###" before
            // storing. For example, "1|2" becomes "1###2", and a value without "|" passes through
            // unchanged.
            if (!value.isNull()) {
                String val = value.toStringValue();
                return val != null && val.contains("|")
                        ? val.replaceAll("\\|", MULTIPLE_SEPARATOR)
                        : val;
            } else {
                return null;
            }
        }

        @Override
        public SILValue<MutableString> toSILValue(String value) {
            if (value != null) {
                // Both split calls treat the separator as a regex. Neither separator contains a
                // regex metacharacter, so each is matched literally.
                String[] vals = value.split(MULTIPLE_SEPARATOR);
                StringBuilder sb = new StringBuilder();

                for (String val : vals) {
                    if (sb.length() > 0) {
                        sb.append("|");
                    }

                    // From each value only the second piece after splitting on "_pk_" is kept, or
                    // the whole value when there is none. Example: "a_pk_1###b_pk_2" gives "1|2",
                    // and "c" stays "c". A split of length 0 happens only when the value is made
                    // of separators alone, such as "_pk_", and then the value is appended as is.
                    String[] params = val.split(PK_SEPARATOR);

                    if (params == null || params.length == 0) {
                        sb.append(val);
                    } else {
                        if (params.length > 1) {
                            sb.append(params[1]);
                        } else {
                            sb.append(params[0]);
                        }
                    }
                }

                return SILValueFactory.string(sb.toString());
            } else {
                // A null stored value yields an empty string, not the no-argument string that most
                // other descriptors use.
                return SILValueFactory.string("");
            }
        }
    };
    //</editor-fold>

    //<editor-fold desc="DATATABLE_CF_DESCRIPTOR">
    public static final FieldDescriptor<List<List<String>>, KeyableArraySILObject<MutableString>> DATATABLE_CF_DESCRIPTOR = new FieldDescriptor<List<List<String>>, KeyableArraySILObject<MutableString>>() {

        @Override
        public SILType<KeyableArraySILObject<MutableString>> getType() {
            return TypeInst.STRING_ARR;
        }

        @Override
        public List<List<String>> toJiraValue(SILValue<KeyableArraySILObject<MutableString>> value) {
            return null; //TODO Implement me!
        }

        @Override
        public SILValue<KeyableArraySILObject<MutableString>> toSILValue(List<List<String>> value) {
            // Flattens the table into one string array. The first element is the column count of
            // the first row, followed by every row in order, the first row included. Example:
            // [["A","B"],["1","2"]] becomes ["2","A","B","1","2"]. A null or empty table logs a
            // warning and gives an empty array.
            if (value != null && !value.isEmpty()) {
                List<String> res = new ArrayList<String>();
                List<String> headers = value.get(0);

                res.add(String.valueOf(headers.size()));

                for (List<String> val : value) {
                    res.addAll(val);
                }
                return SILValueFactory.stringArray(res);
            } else {
                LOG.warn("Stored list is empty.");
                return SILValueFactory.stringArray();
            }
        }
    };
    //</editor-fold>

    //<editor-fold desc="STATUS_DESCRIPTOR">
    public static final FieldDescriptor<Status, MutableString> STATUS_DESCRIPTOR = new FieldDescriptor<Status, MutableString>() {
        @Override
        public SILType<MutableString> getType() {
            return TypeInst.STRING;
        }

        @Override
        public Status toJiraValue(SILValue<MutableString> value) {
            // Statuses are looked up by name through the constants manager. The script string is
            // passed on without trimming.
            return ComponentAccessor.getConstantsManager().getStatusByName(value.toStringValue());
        }

        @Override
        public SILValue<MutableString> toSILValue(Status value) {
            return value == null ? SILValueFactory.string() : SILValueFactory.string(value.getName());
        }
    };
    //</editor-fold>

    //<editor-fold desc="PRIORITY_DESCRIPTOR">
    public static final FieldDescriptor<Priority, MutableString> PRIORITY_DESCRIPTOR = new FieldDescriptor<Priority, MutableString>() {
        @Override
        public SILType<MutableString> getType() {
            return TypeInst.STRING;
        }

        @Override
        public Priority toJiraValue(SILValue<MutableString> value) {
            // Priority, issue type and resolution are also addressed by name, and
            // IssueFragmentUtils resolves the name to the object.
            return IssueFragmentUtils.getIssuePriorityByName(value.toStringValue());
        }

        @Override
        public SILValue<MutableString> toSILValue(Priority value) {
            return value == null ? SILValueFactory.string() : SILValueFactory.string(value.getName());
        }
    };
    //</editor-fold>

    //<editor-fold desc="ISSUE_TYPE_DESCRIPTOR">
    public static final FieldDescriptor<IssueType, MutableString> ISSUE_TYPE_DESCRIPTOR = new FieldDescriptor<IssueType, MutableString>() {
        @Override
        public SILType<MutableString> getType() {
            return TypeInst.STRING;
        }

        @Override
        public IssueType toJiraValue(SILValue<MutableString> value) {
            return IssueFragmentUtils.getIssueTypeByName(value.toStringValue());
        }

        @Override
        public SILValue<MutableString> toSILValue(IssueType value) {
            return SILValueFactory.string(value.getName());
        }
    };
    //</editor-fold>

    //<editor-fold desc="RESOLUTION_DESCRIPTOR">
    public static final FieldDescriptor<Resolution, MutableString> RESOLUTION_DESCRIPTOR = new FieldDescriptor<Resolution, MutableString>() {
        @Override
        public SILType<MutableString> getType() {
            return TypeInst.STRING;
        }

        @Override
        public Resolution toJiraValue(SILValue<MutableString> value) {
            return IssueFragmentUtils.getIssueResolutionByName(value.toStringValue());
        }

        @Override
        public SILValue<MutableString> toSILValue(Resolution value) {
            return value == null ? SILValueFactory.string() : SILValueFactory.string(value.getName());
        }
    };
    //</editor-fold>

    //<editor-fold desc="ATTACHMENTS_DESCRIPTOR">
    public final static FieldDescriptor<Collection<Attachment>, KeyableArraySILObject<MutableString>> ATTACHMENTS_DESCRIPTOR = new FieldDescriptor<Collection<Attachment>, KeyableArraySILObject<MutableString>>() {

        @Override
        public SILType<KeyableArraySILObject<MutableString>> getType() {
            return TypeInst.STRING_ARR;
        }

        @Override
        public Collection<Attachment> toJiraValue(SILValue<KeyableArraySILObject<MutableString>> value) {
            return null;
        }

        @Override
        public SILValue<KeyableArraySILObject<MutableString>> toSILValue(Collection<Attachment> value) {
            if (value == null || value.isEmpty()) {
                return SILValueFactory.stringArray();
            } else {
                Collection<String> attNames = new ArrayList<String>(value.size());

                // Scripts see attachments only as their file names, one per attachment, in
                // collection order.
                for (Attachment a : value) {
                    attNames.add(a.getFilename());
                }

                return SILValueFactory.stringArray(attNames);
            }
        }
    };
    //</editor-fold>

    //<editor-fold desc="XXX_ARRAY_DESCRIPTORS">
    /**
     * For arrays of standard values
     */
    public static final ArrayFieldDescriptor<String, MutableString> STRING_ARRAY_DESCRIPTOR = new ArrayFieldDescriptor<String, MutableString>(STRING_DESCRIPTOR);
    /**
     * Each array descriptor wraps the matching single-value descriptor above. These declarations
     * must stay after the ones they wrap, since static fields are initialized in file order.
     */
    public static final ArrayFieldDescriptor<Double, MutableDouble> DOUBLE_ARRAY_DESCRIPTOR = new ArrayFieldDescriptor<Double, MutableDouble>(DOUBLE_DESCRIPTOR);
    public static final ArrayFieldDescriptor<Number, MutableDouble> GENERIC_NUMBER_ARRAY_DESCRIPTOR = new ArrayFieldDescriptor<Number, MutableDouble>(GENERIC_NUMBER_DESCRIPTOR);
    public static final ArrayFieldDescriptor<Boolean, MutableBoolean> BOOLEAN_ARRAY_DESCRIPTOR = new ArrayFieldDescriptor<Boolean, MutableBoolean>(BOOLEAN_DESCRIPTOR);

    public static final ArrayFieldDescriptor<Timestamp, MutableDate> TIMESTAMP_ARRAY_DESCRIPTOR = new ArrayFieldDescriptor<Timestamp, MutableDate>(TIMESTAMP_DESCRIPTOR);
    public static final ArrayFieldDescriptor<Long, MutableLong> INTERVAL_ARRAY_DESCRIPTOR = new ArrayFieldDescriptor<Long, MutableLong>(INTERVAL_DESCRIPTOR);
    //</editor-fold>

    //</editor-fold>

    //<editor-fold desc="GS Objects for standard fields">
    private static Map<String, IssueFieldGS> standardVariables;


    static {
        // Fills the standard-field map once, keyed by the name constants. Most entries read and
        // write one issue property. Dependent entries get their value through a parent
        // getter/setter kept in a local variable, and factory-driven entries get their conversion
        // from CustomFieldDescriptorRegistry.
        standardVariables = new HashMap<String, IssueFieldGS>();
        standardVariables.put(ASSIGNEE, new AbstractStaticIssueFieldGS<String, MutableString>(STRING_DESCRIPTOR) {
            @Override
            public String getJiraValue(MutableIssue issue) {
                return issue.getAssigneeId();
            }

            // The assignee is passed around as a user id string. On write the id is resolved to a
            // user: when one is found, it is set through its directory user. Otherwise the raw
            // string is stored with setAssigneeId.
            @Override
            public void setJiraValue(MutableIssue issue, String value) {
                ApplicationUser user = UserHelper.toUserObject(value);
                if (user != null) {
                    issue.setAssignee(user.getDirectoryUser());
                } else {
                    issue.setAssigneeId(value);
                }
            }
        });
        standardVariables.put(REPORTER, new AbstractStaticIssueFieldGS<String, MutableString>(STRING_DESCRIPTOR) {
            @Override
            public String getJiraValue(MutableIssue issue) {
                return issue.getReporterId();
            }

            // Follows the same resolve-or-store-raw rule as the assignee.
            @Override
            public void setJiraValue(MutableIssue issue, String value) {

                ApplicationUser user = UserHelper.toUserObject(value);
                if (user != null) {
                    issue.setReporter(user.getDirectoryUser());
                } else {
                    issue.setReporterId(value);
                }
            }
        });
        standardVariables.put(ISSUE_CREATOR, new AbstractStaticIssueFieldGS<String, MutableString>(STRING_DESCRIPTOR) {
            @Override
            public String getJiraValue(MutableIssue issue) {
                // Reads the creator id only through the method found by reflection. Any failure
                // during the call is swallowed and reported as null, and writes are ignored.
                if (getCreatorIdMethod != null) {
                    try {
                        return (String) getCreatorIdMethod.invoke(issue);
                    } catch (Exception e) {
                        return null;
                    }
                }
                return null;
            }

            @Override
            public void setJiraValue(MutableIssue issue, String value) {
                // Readonly!
            }
        });

        // The creation time is writable here, unlike UPDATED, which is built with the read-only
        // flag.
        standardVariables.put(CREATED, new AbstractStaticIssueFieldGS<Timestamp, MutableDate>(TIMESTAMP_DESCRIPTOR) {
            @Override
            public Timestamp getJiraValue(MutableIssue issue) {
                return issue.getCreated();
            }

            @Override
            public void setJiraValue(MutableIssue issue, Timestamp value) {
                issue.setCreated(value);
            }
        });

        // Built with true like the other read-only entries (UPDATED, STATUS, STATUS_ID, ID,
        // PARENT, PARENT_ID, WORKFLOW, WORKFLOW_ID), and the setter also ignores writes.
        standardVariables.put(KEY, new AbstractStaticIssueFieldGS<String, MutableString>(STRING_DESCRIPTOR, true) { //Readonly!
            @Override
            public String getJiraValue(MutableIssue issue) {
                return issue.getKey();
            }

            @Override
            public void setJiraValue(MutableIssue issue, String value) {
                //Readonly!
            }
        });

        standardVariables.put(ISSUE_NUMBER, new AbstractStaticIssueFieldGS<Long, MutableDouble>(LONG_DESCRIPTOR) {
            @Override
            public Long getJiraValue(MutableIssue issue) {
                // Returns 0, not null, when getNumber was not found or its call throws. Writes are
                // ignored.
                try {
                    return getNumberMethod != null ? (Long) getNumberMethod.invoke(issue) : new Long(0);
                } catch (Exception ignored) {
                }
                return new Long(0);
            }

            @Override
            public void setJiraValue(MutableIssue issue, Long value) {

            }
        });

        // Summary, environment and description map straight onto the matching MutableIssue getters
        // and setters, with no conversion beyond STRING_DESCRIPTOR.
        standardVariables.put(SUMMARY, new AbstractStaticIssueFieldGS<String, MutableString>(STRING_DESCRIPTOR) {
            @Override
            public String getJiraValue(MutableIssue issue) {
                return issue.getSummary();
            }

            @Override
            public void setJiraValue(MutableIssue issue, String value) {
                issue.setSummary(value);
            }
        });

        standardVariables.put(ENVIRONMENT, new AbstractStaticIssueFieldGS<String, MutableString>(STRING_DESCRIPTOR) {
            @Override
            public String getJiraValue(MutableIssue issue) {
                return issue.getEnvironment();
            }

            @Override
            public void setJiraValue(MutableIssue issue, String value) {
                issue.setEnvironment(value);
            }
        });

        standardVariables.put(DESCRIPTION, new AbstractStaticIssueFieldGS<String, MutableString>(STRING_DESCRIPTOR) {
            @Override
            public String getJiraValue(MutableIssue issue) {
                return issue.getDescription();
            }

            @Override
            public void setJiraValue(MutableIssue issue, String value) {
                issue.setDescription(value);
            }
        });

        /*issue-type specific standard fields: */
        final IssueFieldGS<IssueType, MutableString> ISSUE_TYPE_GS = new AbstractStaticIssueFieldGS<IssueType, MutableString>(ISSUE_TYPE_DESCRIPTOR) {
            @Override
            public IssueType getJiraValue(MutableIssue issue) {
                return issue.getIssueTypeObject();
            }

            @Override
            public void setJiraValue(MutableIssue issue, IssueType value) {
                issue.setIssueTypeObject(value);
            }
        };
        // The issue type getter/setter is kept in a local variable, so the id entry below can be
        // built on top of it.
        standardVariables.put(ISSUE_TYPE, ISSUE_TYPE_GS);


        // The id entry has no issue access of its own. getFromParentValue turns the IssueType that
        // ISSUE_TYPE_GS reads into its id. getParentValue turns an id from the script into an
        // IssueType through the constants manager, for ISSUE_TYPE_GS to use. Null maps to null
        // either way.
        standardVariables.put(ISSUE_TYPE_ID, new AbstractDependentIssueFieldGS<String, MutableString, IssueType, MutableString>(STRING_DESCRIPTOR, ISSUE_TYPE_GS) {
            @Override
            public String getFromParentValue(IssueType parentValue, MutableIssue issue) {
                return parentValue != null ? parentValue.getId() : null;
            }

            @Override
            public IssueType getParentValue(String value, MutableIssue issue) {
                return value != null ? JiraManagers.getConstantsManager().getIssueTypeObject(value) : null;
            }
        });

        // The security level id is stored directly as a Long, and it is also the parent of the
        // name entry below.
        AbstractStaticIssueFieldGS<Long, MutableDouble> SECURITY_LEVEL_ID_GS = new AbstractStaticIssueFieldGS<Long, MutableDouble>(LONG_DESCRIPTOR) {
            @Override
            public Long getJiraValue(MutableIssue issue) {
                return issue.getSecurityLevelId();
            }

            @Override
            public void setJiraValue(MutableIssue issue, Long value) {
                issue.setSecurityLevelId(value);
            }
        };
        standardVariables.put(SECURITY_LEVEL_ID, SECURITY_LEVEL_ID_GS);

        // The name is derived from the id through the issue security level manager. On write,
        // IssueFragmentUtils resolves a name to an id, and the issue is passed along to that
        // lookup. A null id reads as a null name.
        standardVariables.put(SECURITY_LEVEL, new AbstractDependentIssueFieldGS<String, MutableString, Long, MutableDouble>(STRING_DESCRIPTOR, SECURITY_LEVEL_ID_GS) {
            @Override
            public String getFromParentValue(Long issueSecId, MutableIssue issue) {
                return issueSecId != null ? JiraManagers.getIssueSecurityLevelManager().getIssueSecurityName(issueSecId) : null;
            }

            @Override
            public Long getParentValue(String value, MutableIssue issue) {
                return IssueFragmentUtils.getIssueSecurityLevelId(value, issue);
            }
        });

        standardVariables.put(VOTES, new AbstractStaticIssueFieldGS<Long, MutableDouble>(LONG_DESCRIPTOR) {
            @Override
            public Long getJiraValue(MutableIssue issue) {
                return issue.getVotes();
            }

            @Override
            public void setJiraValue(MutableIssue issue, Long value) {
                issue.setVotes(value);
            }
        });

        // Labels go through LABELS_DESCRIPTOR, so invalid label text is cleaned or dropped before
        // setLabels sees it.
        standardVariables.put(LABELS, new AbstractStaticIssueFieldGS<Set<Label>, KeyableArraySILObject<MutableString>>(LABELS_DESCRIPTOR) {
            @Override
            public Set<Label> getJiraValue(MutableIssue issue) {
                return issue.getLabels();
            }

            @Override
            public void setJiraValue(MutableIssue issue, Set<Label> value) {
                issue.setLabels(value);
            }
        });

        // Built with the read-only flag, while the setter still forwards to setUpdated when it is
        // called.
        standardVariables.put(UPDATED, new AbstractStaticIssueFieldGS<Timestamp, MutableDate>(TIMESTAMP_DESCRIPTOR, true) {
            /*
            * Preferred implementation is to be readonly!
            */
            @Override
            public Timestamp getJiraValue(MutableIssue issue) {
                return issue.getUpdated();
            }

            @Override
            public void setJiraValue(MutableIssue issue, Timestamp value) {
                issue.setUpdated(value);
            }
        });

        standardVariables.put(DUE_DATE, new AbstractStaticIssueFieldGS<Timestamp, MutableDate>(TIMESTAMP_DESCRIPTOR) {
            @Override
            public Timestamp getJiraValue(MutableIssue issue) {
                return issue.getDueDate();
            }

            @Override
            public void setJiraValue(MutableIssue issue, Timestamp value) {
                issue.setDueDate(value);
            }
        });

        standardVariables.put(RESOLUTION_DATE, new AbstractStaticIssueFieldGS<Timestamp, MutableDate>(TIMESTAMP_DESCRIPTOR) {
            @Override
            public Timestamp getJiraValue(MutableIssue issue) {
                return issue.getResolutionDate();
            }

            @Override
            public void setJiraValue(MutableIssue issue, Timestamp value) {
                issue.setResolutionDate(value);
            }
        });

        // Kept local so the resolution id entry below can derive from it.
        final IssueFieldGS<Resolution, MutableString> RESOLUTION_GS = new AbstractStaticIssueFieldGS<Resolution, MutableString>(RESOLUTION_DESCRIPTOR) {
            @Override
            public Resolution getJiraValue(MutableIssue issue) {
                return issue.getResolutionObject();
            }

            @Override
            public void setJiraValue(MutableIssue issue, Resolution value) {
                issue.setResolutionObject(value);
            }
        };
        standardVariables.put(RESOLUTION, RESOLUTION_GS);

        // The resolution id comes from the resolution object's getId. On write the id is resolved
        // by IssueFragmentUtils.getIssueResolutionById, and null stays null.
        standardVariables.put(RESOLUTION_ID, new AbstractDependentIssueFieldGS<String, MutableString, Resolution, MutableString>(STRING_DESCRIPTOR, RESOLUTION_GS) {
            @Override
            public String getFromParentValue(Resolution parentValue, MutableIssue issue) {
                return parentValue != null ? parentValue.getId() : null;
            }

            @Override
            public Resolution getParentValue(String value, MutableIssue issue) {
                return value != null ? IssueFragmentUtils.getIssueResolutionById(value) : null;
            }
        });

        standardVariables.put(TIME_SPENT, new AbstractStaticIssueFieldGS<Long, MutableLong>(INTERVAL_DESCRIPTOR) {
            @SuppressWarnings({"unchecked"})
            @Override
            public Long getJiraValue(MutableIssue issue) {
                return issue.getTimeSpent();
            }


            @SuppressWarnings({"unchecked"})
            @Override
            public void setJiraValue(MutableIssue issue, Long newTimeSpent) {
                // A null value from the script counts as zero time spent.
                if (newTimeSpent == null) {
                    newTimeSpent = 0L;
                }
                // A ModifiedValue is recorded under "timespent" in the issue's modified-fields
                // map. When a change is already recorded, its old value is kept, so repeated
                // writes still report the value from before the first write. Example: time spent
                // is 3600, then set to 7200 and to 10800, giving old 3600 and new 10800.
                ModifiedValue modifiedValue = issue.getModifiedFields().get("timespent");
                if (modifiedValue == null) {
                    modifiedValue = new ModifiedValue(issue.getTimeSpent(), newTimeSpent);
                } else {
                    modifiedValue = new ModifiedValue(modifiedValue.getOldValue(), newTimeSpent);
                }
                issue.setTimeSpent(newTimeSpent);
                //noinspection unchecked
                issue.getModifiedFields().put("timespent", modifiedValue);
            }
        });

        // Only doSetJiraValue is overridden here. setJiraValue and the descriptor come from
        // AbstractTimetrackingIssueFieldGS.
        standardVariables.put(ORIGINAL_ESTIMATE, new AbstractTimetrackingIssueFieldGS() {
            @Override
            public Long getJiraValue(MutableIssue issue) {
                return issue.getOriginalEstimate();
            }

            @Override
            protected void doSetJiraValue(MutableIssue issue, Long value) {
                issue.setOriginalEstimate(value);
            }
        });

        // Status and status id are read-only: both setters are empty, so status changes are not
        // made through these entries.
        standardVariables.put(STATUS_ID, new AbstractStaticIssueFieldGS<String, MutableString>(STRING_DESCRIPTOR, true) {
            @Override
            public String getJiraValue(MutableIssue issue) {
                Status status = issue.getStatusObject();
                return status != null ? status.getId() : null;
            }

            @Override
            public void setJiraValue(MutableIssue issue, String value) {
            }
        });

        standardVariables.put(STATUS, new AbstractStaticIssueFieldGS<Status, MutableString>(STATUS_DESCRIPTOR, true) {

            @Override
            public Status getJiraValue(MutableIssue issue) {
                return issue.getStatusObject();
            }

            @Override
            public void setJiraValue(MutableIssue issue, Status value) {
            }
        });


        // Reached through the aliases est and remaining, and shares the timetracking base class
        // with ORIGINAL_ESTIMATE.
        standardVariables.put(ESTIMATE, new AbstractTimetrackingIssueFieldGS() {
            @Override
            public Long getJiraValue(MutableIssue issue) {
                return issue.getEstimate();
            }

            @Override
            public void doSetJiraValue(MutableIssue issue, Long value) {
                issue.setEstimate(value);
            }
        });

        // Kept local so PROJECT_ID can derive from it. Writes pass setProjectObject the Project
        // that PROJECT_DESCRIPTOR resolved from a key.
        final IssueFieldGS<Project, MutableString> PROJECT_GS = new AbstractStaticIssueFieldGS<Project, MutableString>(PROJECT_DESCRIPTOR) {

            @Override
            public Project getJiraValue(MutableIssue issue) {
                return issue.getProjectObject();
            }

            @Override
            public void setJiraValue(MutableIssue issue, Project value) {
                issue.setProjectObject(value);
            }
        };
        standardVariables.put(PROJECT, PROJECT_GS);

        // The project id comes from the parent's Project through getId. A script id is resolved
        // with getProjectObj, and a null id yields null.
        standardVariables.put(PROJECT_ID, new AbstractDependentIssueFieldGS<Long, MutableDouble, Project, MutableString>(LONG_DESCRIPTOR, PROJECT_GS) {
            @Override
            public Long getFromParentValue(Project parentValue, MutableIssue issue) {
                return parentValue.getId();
            }

            @Override
            public Project getParentValue(Long value, MutableIssue issue) {
                return value != null ? JiraManagers.getProjectManager().getProjectObj(value) : null;
            }
        });

        final IssueFieldGS<Priority, MutableString> PRIORITY_GS = new AbstractStaticIssueFieldGS<Priority, MutableString>(PRIORITY_DESCRIPTOR) {

            @Override
            public Priority getJiraValue(MutableIssue issue) {
                return issue.getPriorityObject();
            }

            @Override
            public void setJiraValue(MutableIssue issue, Priority value) {
                issue.setPriorityObject(value);
            }
        };

        standardVariables.put(PRIORITY, PRIORITY_GS);

        // The priority id works like the issue type id: getId on read, and a lookup by id in the
        // constants manager on write.
        standardVariables.put(PRIORITY_ID, new AbstractDependentIssueFieldGS<String, MutableString, Priority, MutableString>(STRING_DESCRIPTOR, PRIORITY_GS) {
            @Override
            public String getFromParentValue(Priority parentValue, MutableIssue issue) {
                return parentValue != null ? parentValue.getId() : null;
            }

            @Override
            public Priority getParentValue(String value, MutableIssue issue) {
                return value != null ? JiraManagers.getConstantsManager().getPriorityObject(value) : null;
            }
        });

        // Components and both version lists take their conversion from factories held by
        // CustomFieldDescriptorRegistry, not from a fixed descriptor. Affected versions and fix
        // versions share the same factory.
        standardVariables.put(COMPONENTS, new AbstractFactoryDrivenIssueFieldGS<Collection<ProjectComponent>, KeyableArraySILObject<MutableString>>(CustomFieldDescriptorRegistry.COMPONENTS_CFDF) {

            @Override
            public Collection<ProjectComponent> getJiraValue(MutableIssue issue) {
                return issue.getComponentObjects();
            }

            @Override
            public void setJiraValue(MutableIssue issue, Collection<ProjectComponent> value) {
                issue.setComponentObjects(value);
            }
        });

        standardVariables.put(AFFECTED_VERSIONS, new AbstractFactoryDrivenIssueFieldGS<Collection<Version>, KeyableArraySILObject<MutableString>>(CustomFieldDescriptorRegistry.MULTIVERSION_CFDF) {
            @Override
            public Collection<Version> getJiraValue(MutableIssue issue) {
                return issue.getAffectedVersions();
            }

            @Override
            public void setJiraValue(MutableIssue issue, Collection<Version> value) {
                issue.setAffectedVersions(value);
            }
        });

        standardVariables.put(FIX_VERSIONS, new AbstractFactoryDrivenIssueFieldGS<Collection<Version>, KeyableArraySILObject<MutableString>>(CustomFieldDescriptorRegistry.MULTIVERSION_CFDF) {
            @Override
            public Collection<Version> getJiraValue(MutableIssue issue) {
                return issue.getFixVersions();
            }

            @Override
            public void setJiraValue(MutableIssue issue, Collection<Version> value) {
                issue.setFixVersions(value);
            }
        });


        standardVariables.put(ATTACHMENTS, new AbstractStaticIssueFieldGS<Collection<Attachment>, KeyableArraySILObject<MutableString>>(ATTACHMENTS_DESCRIPTOR) {
            @Override
            public Collection<Attachment> getJiraValue(MutableIssue issue) {
                // An issue not yet created has no stored attachments, so an empty list is returned
                // without calling getAttachments. Writes are ignored.
                if (!issue.isCreated()) {
                    LOG.debug("The issue is not created.");
                    return new ArrayList<Attachment>();
                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Trying to get attachments from issue with the key: >>%s<<", issue.getKey()));
                    }
                    return issue.getAttachments();
                }
            }

            @Override
            public void setJiraValue(MutableIssue issue, Collection<Attachment> value) {
                //Operation is unsupported!
            }
        });

        standardVariables.put(ID, new AbstractStaticIssueFieldGS<Long, MutableDouble>(LONG_DESCRIPTOR, true) {
            @Override
            public Long getJiraValue(MutableIssue issue) {
                return issue.getId();
            }

            @Override
            public void setJiraValue(MutableIssue issue, Long value) {
                throw new SILException("Issue ID is read-only!");
            }
        });

        standardVariables.put(PARENT, new AbstractStaticIssueFieldGS<Issue, MutableString>(ISSUE_DESCRIPTOR, true) {
            @Override
            public Issue getJiraValue(MutableIssue issue) {
                // The parent is shown through ISSUE_DESCRIPTOR, as the parent's key. An issue
                // without a parent gives null, and so the no-argument string.
                return issue.getParentObject();
            }

            @Override
            public void setJiraValue(MutableIssue issue, Issue value) {
                throw new SILException("Parent issue is read-only!");
            }
        });

        standardVariables.put(PARENT_ID, new AbstractStaticIssueFieldGS<Long, MutableDouble>(LONG_DESCRIPTOR, true) {
            @Override
            public Long getJiraValue(MutableIssue issue) {
                return issue.getParentId();
            }

            @Override
            public void setJiraValue(MutableIssue issue, Long value) {
                throw new SILException("Parent issue id is read-only!");
            }
        });

        standardVariables.put(WATCHERS, new AbstractStaticIssueFieldGS<Collection<String>, KeyableArraySILObject<MutableString>>(STRING_ARRAY_DESCRIPTOR) {

            @Override
            public Collection<String> getJiraValue(MutableIssue issue) {
                // The watcher manager is given the issue reloaded by key from the issue manager;
                // the argument is used only for its key. When watching is disabled, a SILException
                // is thrown after logging.
                MutableIssue issueObj = JiraManagers.getIssueManager().getIssueObject(issue.getKey());

                WatcherManager wm = ComponentAccessor.getWatcherManager();
                if (!wm.isWatchingEnabled()) {
                    String msg = "Cannot use #{watchers}. Watching is NOT enabled";
                    LOG.error(msg);
                    throw new SILException(msg);
                }
                return wm.getCurrentWatcherUsernames(issueObj);
            }

            @Override
            public void setJiraValue(MutableIssue issue, Collection<String> value) {
                // The setter uses the same reload-by-key and the same check that watching is
                // enabled as the getter.
                MutableIssue issueObj = JiraManagers.getIssueManager().getIssueObject(issue.getKey());
                //TODO Refine or rewrite (ie. if key or username is used)
                WatcherManager wm = ComponentAccessor.getWatcherManager();
                if (!wm.isWatchingEnabled()) {
                    String msg = "Cannot use #{watchers}. Watching is NOT enabled";
                    LOG.error(msg);
                    throw new SILException(msg);
                }
                //Otherwise - remove the watchers not in the given list and add the given users...
                List<String> list = wm.getCurrentWatcherUsernames(issueObj);
                // The requested names are copied and sorted, because Collections.binarySearch
                // gives reliable answers only on a sorted list.
                List<String> vals = new ArrayList<String>();

                vals.addAll(value);
                Collections.sort(vals);

                // The first pass removes current watchers that are absent from the request, and
                // lowers the issue's watch count by one for each. Names that no longer resolve to
                // a user are logged at debug level and keep watching.
                for (String s : list) {
                    if (Collections.binarySearch(vals, s) < 0) {
                        ApplicationUser u = UserHelper.toUserObject(s);

                        if (u != null) {
                            wm.stopWatching(u, issueObj);
                            //TODO Test if this is feasible...
                            issue.setWatches(issue.getWatches() - 1L);
                        } else {
                            if (LOG.isDebugEnabled()) {
                                LOG.debug(String.format("No such user >>%s<<", s));
                            }
                        }
                    }
                }

                // The second pass adds requested users not yet watching and raises the count.
                // Example: current watchers a and b, request b and c: a stops watching, c starts,
                // b is left alone, and the count goes down one and up one. Unknown names are
                // logged and skipped.
                for (String v : vals) {
                    ApplicationUser user = UserHelper.toUserObject(v);

                    if (user != null) {
                        if (!wm.isWatching(user, issueObj)) {
                            wm.startWatching(user, issueObj);
                            issue.setWatches(issue.getWatches() + 1);
                        }
                    } else {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(String.format("No such user >>%s<<", v));
                        }
                    }
                }
            }
        });

        // Workflow gives the scheme name from WorkflowUtils. Both workflow entries have empty
        // setters.
        standardVariables.put(WORKFLOW, new AbstractStaticIssueFieldGS<String, MutableString>(STRING_DESCRIPTOR, true) {

            public String getJiraValue(MutableIssue issue) {
                return WorkflowUtils.getWorkflowSchemeName(issue);
            }

            public void setJiraValue(MutableIssue issue, String value) {
            }
        });

        standardVariables.put(WORKFLOW_ID, new AbstractStaticIssueFieldGS<Long, MutableDouble>(LONG_DESCRIPTOR, true) {

            public Long getJiraValue(MutableIssue issue) {
                return issue.getWorkflowId();
            }

            public void setJiraValue(MutableIssue issue, Long value) {
            }
        });
    }
    //</editor-fold>

    //<editor-fold desc="Methods needed in the IVM (eg. for aliasing and dependency mapping)">

    private static Map<String, Collection<String>> dependentFields;
    private static Map<String, String> parentFields;

    static {
        // Synchronized wrappers guard each single get or put. The maps are written only in this
        // static block, through addDependentField; the lists stored inside them are plain
        // ArrayLists.
        dependentFields = Collections.synchronizedMap(new HashMap<String, Collection<String>>());
        parentFields = Collections.synchronizedMap(new HashMap<String, String>());

        // Each call records a parent name and a dependent field whose value is derived from that
        // parent. The pairs match the AbstractDependentIssueFieldGS entries built above.
        addDependentField(PROJECT, PROJECT_ID);
        addDependentField(ISSUE_TYPE, ISSUE_TYPE_ID);
        addDependentField(PRIORITY, PRIORITY_ID);
        addDependentField(RESOLUTION, RESOLUTION_ID);
        addDependentField(SECURITY_LEVEL_ID, SECURITY_LEVEL);
    }

    /**
     * A parent collects its dependents in a list created on first use, while a dependent keeps
     * only its latest parent in parentFields. Duplicates are not filtered out of the lists.
     */
    private static void addDependentField(String parentField, String dependentField) {
        Collection<String> registeredDepFields = dependentFields.get(parentField);
        if (registeredDepFields == null) {
            registeredDepFields = new ArrayList<String>();
            dependentFields.put(parentField, registeredDepFields);
        }

        registeredDepFields.add(dependentField);
        parentFields.put(dependentField, parentField);
    }

    /**
     * Maps a field name to its normalized name: the standard field name,
     * the standard field an alias points to, or the id of a custom field.
     *
     * @param fieldName the field name or alias
     * @return the normalized name
     */
    public static String normalizeName(String fieldName) {

        // Lookups run in order: exact standard names first, then aliases, then custom fields, and
        // a name found in none of them throws. Example: "prio" gives "priority", "priority" gives
        // itself, and a name that the registry resolves to a custom field gives that field's id.
        if (standardVariables.containsKey(fieldName)) {
            return fieldName;
        } else {
            if (aliasedStandardVariables.containsKey(fieldName)) {
                return aliasedStandardVariables.get(fieldName);
            } else { //CAN be either array or custom field...
                CustomField cf = CustomFieldDescriptorRegistry.getCustomField(fieldName);
                if (cf != null) {
                    return cf.getId();
                } else {
                    String msg = String.format("Field >>%s<< cannot be matched against a standard field, a custom field or an alias. What is it?", fieldName);
                    LOG.debug(msg);
                    throw new SILException(msg);
                }
            }
        }
    }

    /**
     * Returns the getter/setter of a standard field, or null if <code>normalizedName</code>
     * is not a known standard field
     *
     * @param normalizedName the normalized field name
     * @return the getter/setter, or null
     */
    public static IssueFieldGS getStandardFieldGetterSetter(String normalizedName) {
        // Aliases are not accepted here, so pass names through normalizeName first.
        return standardVariables.get(normalizedName);
    }

    public static IssueFieldGS getCustomFieldGetterSetter(String normalizedName, Issue issue) {
        CustomField cf = CustomFieldDescriptorRegistry.getCustomField(normalizedName);

        // Unlike the standard lookup, an unknown custom field name throws (after logging) instead
        // of returning null.
        if (cf == null) {
            String msg = String.format("Invalid name >>%s<< for a custom field.", normalizedName);
            LOG.error(msg);
            throw new SILException(msg);
        }

        return getCustomFieldGetterSetter(cf, issue);
    }

    public static IssueFieldGS getCustomFieldGetterSetter(CustomField cf, Issue issue) {

        // With an issue, the field must be in scope for the issue's project and type, checked with
        // a one-element type list. Without an issue, as typeAtCheckOf passes, the scope check is
        // skipped.
        if (issue != null) {
            List<String> issueTypes = new ArrayList<String>();
            issueTypes.add(issue.getIssueTypeObject().getId());
            if (!cf.isInScope(issue.getProjectObject(), issueTypes)) {
                String msg = String.format("Field >>%s(%s)<< is not in the context of the issue: %s!",
                        cf.getName(),
                        cf.getId(),
                        issue.getKey());
                LOG.error(msg);
                throw new SILException(msg);
            }
        }

        // The descriptor is built on each call by the factory registered for the field, and it is
        // given the issue, which may be null.
        FieldDescriptor adapter = CustomFieldDescriptorRegistry.getCustomFieldAdapterFactory(cf).createDescriptor(issue, cf);
        //TODO There's also the option of creating a hash map here...

        return new AbstractStaticIssueFieldGS(adapter) {

            @Override
            public Object getJiraValue(MutableIssue issue) {
                // Calculated field types are evaluated on the issue reloaded by key, not read from
                // the custom field values of the issue passed in. Other types return whatever the
                // given issue holds.
                CustomFieldType customFieldType = cf.getCustomFieldType();
                if (customFieldType instanceof CalculatedCFType) { // Calculated fields NOT in local cash
                    MutableIssue iss = JiraManagers.getIssueManager().getIssueObject(issue.getKey());
                    return customFieldType.getValueFromIssue(cf, iss);
                } else {
                    return issue.getCustomFieldValue(cf);
                }
            }

            @Override
            public void setJiraValue(MutableIssue issue, Object value) {
                // Writes go straight to the issue with the value the descriptor produced;
                // calculated types get no separate handling here.
                issue.setCustomFieldValue(cf, value);
            }
        };
    }

    /**
     * Returns null for a name that is not a dependent.
     */
    public static String getParentFieldOf(String fieldName) {
        return parentFields.get(fieldName);
    }

    /**
     * Returns null, not an empty collection, for a name with no dependents. Otherwise it returns
     * the internal list itself.
     */
    public static Collection<String> getDependentFieldsOf(String fieldName) {
        return dependentFields.get(fieldName);
    }

    /**
     * The parent and dependent tests expect normalized names, since both maps are keyed only by
     * standard names.
     */
    public static boolean isParentField(String fieldName) {
        return dependentFields.containsKey(fieldName);
    }

    public static boolean isDependentField(String fieldName) {
        return parentFields.containsKey(fieldName);
    }

    /**
     * Resolves the script type of a field without an issue. Standard entries are tried first, then
     * custom fields with no issue, so no scope check applies. An unknown custom field name throws
     * from getCustomFieldGetterSetter.
     */
    public static SILType typeAtCheckOf(String fieldName) {
        IssueFieldGS gs = getStandardFieldGetterSetter(fieldName);
        if (gs != null) {
            return gs.getDescriptor(null).getType();
        }

        gs = getCustomFieldGetterSetter(fieldName, null);
        if (gs == null) {
            String msg = String.format("Unknown issue field %s.", fieldName);
            LOG.error(msg);
            throw new SILException(msg);
        } else {
            return gs.getDescriptor(null).getType();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Utility methods">
    public static Collection<String> getStandardVariables() {
        // Returns the key-set view of the map, not a copy, and aliases are not included.
        return IssueFields.standardVariables.keySet();
    }

    public static Collection<String> getAliasedStandardFields() {
        return aliasedStandardVariables.keySet();
    }

    /**
     * Only exact standard names count, so an alias such as "prio" gives false.
     */
    public static boolean isStandardField(String fieldName) {
        return IssueFields.standardVariables.containsKey(fieldName);
    }
    //</editor-fold>
}
