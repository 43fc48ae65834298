/*
 * Static Converter instances that turn Jira projects and versions into id arrays, id lists or SIL
 * struct values. The list converter delegates to the array converter, so both treat null elements
 * the same way. The two SIL converters fill a struct through the type's builder, field by field,
 * and wrap the result with SILValueFactory.struct. A null source gives a struct holding the type's
 * null value instead of failing.
 */
package com.dorrizo.jira.commons.util;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.dorrizo.common.util.Converter;
import com.dorrizo.jira.commons.ivm.ProjectSILType;
import com.dorrizo.jira.commons.ivm.VersionSILType;
import com.dorrizo.sil.lang.StructSILType;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Some converting utilities.
 */
public class Converters
{
    /**
     * Private constructor: the class only holds static converters and is not instantiated.
     */
    private Converters() {
        
    }
    
    /**
     * Transforms a Collection of {@link com.atlassian.jira.project.Project} to a
     * <tt>Long[]</tt> of project ids.
     */
    final public static Converter<Collection<Project>, Long[]>
        PROJECTS_TO_LONG_IDS = new Converter<Collection<Project>, Long[]>()
    {
        public Long[] convert (Collection<Project> source)
        {
            // A null collection yields null rather than an empty array.
            if (source == null)
                return null;
            
            // The array is sized from the collection and filled in iteration order, so index i
            // matches the i-th element.
            Long [] prjIds = new Long[source.size()];
            int i=0;
            for (Project prj : source)
            {
                // A null project becomes -1 instead of being skipped, which keeps the array length
                // equal to source.size(); for example [P10, null] gives [10, -1].
                prjIds[i] =  (prj != null ? prj.getId() : new Long(-1));
                ++i;
            }
            
            return prjIds;
        }
    };
    final public static Converter<Collection<Project>, List<Long>>
        PROJECTS_TO_LONG_IDS_LIST = new Converter<Collection<Project>, List<Long>>()
    {
        public List<Long> convert (Collection<Project> source)
        {
            if (source == null)
                return null;
            // Arrays.asList wraps the array as a fixed-size list, so callers cannot add or remove
            // ids.
            return Arrays.asList (PROJECTS_TO_LONG_IDS.convert (source));
        }
    };
    /**
     * Converts a <tt>Version</tt> to a SIL value.
     */
    final public static Converter<Version, SILValue<List<Object>>>
        VERSION_TO_SIL =
        new Converter<Version, SILValue<List<Object>>>()
    {
        public SILValue<List<Object>> convert (Version source)
        {
            VersionSILType versionType = VersionSILType.getInstance ();
            
            // A null version gives a struct built from the type's null value rather than a null
            // reference.
            if (source == null)
                return SILValueFactory.struct (versionType,
                                               versionType.nullValue ());
            
            StructSILType.StructValueBuilder<List<Object>> builder =
                versionType.builder ();
            
            Date startDate = source.getStartDate ();
            Date releaseDate = source.getReleaseDate ();
            
            // Each value is wrapped by the SIL factory and then unwrapped with getObject(), so the
            // builder receives the factory's form of the number, string or boolean.
            builder.field ("id", SILValueFactory.number (source.getId ()).getObject ());
            builder.field ("name", SILValueFactory.string (source.getName ()).getObject ());
            builder.field ("description", SILValueFactory.string (source.getDescription ()).getObject ());
            builder.field ("projectKey", SILValueFactory.string (source.getProjectObject ().getKey ()).getObject ());
            builder.field ("archived", SILValueFactory.bool (source.isArchived ()).getObject ());
            builder.field ("released", SILValueFactory.bool (source.isReleased ()).getObject ());
            // Dates are optional: a missing start or release date leaves that field unset. Present
            // dates are passed as epoch milliseconds.
            if (startDate != null)
                builder.field ("startDate", SILValueFactory.date (startDate.getTime ()).getObject ());
            if (releaseDate != null)
                builder.field ("releaseDate", SILValueFactory.date (releaseDate.getTime ()).getObject ());
            
            return SILValueFactory.struct (versionType,
                                           builder.value ());
        }
    };
    /**
     * Converts a <tt>Project</tt> to a SIL value.
     */
    final public static Converter<Project, SILValue<List<Object>>>
        PROJECT_TO_SIL =
        new Converter<Project, SILValue<List<Object>>>()
    {
        public SILValue<List<Object>> convert (Project prj)
        {
            ProjectSILType silType = ProjectSILType.getInstance ();
            // As with versions, a null project maps to the type's null struct value.
            if (prj == null)
                return SILValueFactory.struct (silType,
                                               silType.nullValue ());
            
            StructSILType.StructValueBuilder<List<Object>> builder = silType.builder ();
            builder.field ("id", SILValueFactory.number (prj.getId ()).getObject ());
            builder.field ("key", SILValueFactory.string (prj.getKey ()).getObject ());
            builder.field ("name", SILValueFactory.string (prj.getName ()).getObject ());
            builder.field ("description", SILValueFactory.string (prj.getDescription ()).getObject ());
            builder.field ("lead", SILValueFactory.string (prj.getLeadUserKey ()).getObject ());
            builder.field ("url", SILValueFactory.string (prj.getUrl ()).getObject ());
            // unassignedByDefault is true only when the assignee type equals 3.
            builder.field ("unassignedByDefault",
                           SILValueFactory.bool (prj.getAssigneeType ().longValue () ==
                    3L).getObject ());
            // A project without an avatar gets avatarId 0. Otherwise the avatar's id is unboxed
            // and rewrapped as a Long.
            builder.field ("avatarId",
                           SILValueFactory.number (Long.valueOf (prj.getAvatar () != null ?
                    prj.getAvatar ().getId ().longValue () : 0L)).getObject ());
            // A missing project category becomes the empty string rather than null.
            builder.field ("category", SILValueFactory.string (prj.getProjectCategoryObject () != null ?
                prj.getProjectCategoryObject ().getName () : "").getObject ());
            
            return SILValueFactory.struct (silType, builder.value ());
        }
    };
}
