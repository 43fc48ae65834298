/*
 * Updates an existing project version from a version structure. It reads name, description, id,
 * startDate and releaseDate from the structure, and the id is required. The version is loaded by
 * id, and its name and description are edited before its start and release dates. A missing id or
 * an unknown version raises SILException. On success it returns the factory's default string
 * value.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.project.version.Version;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.commons.ivm.VersionSILType;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdmUpdateProjectVersionRoutine extends AbstractRoutine<MutableString> {
    private static final SILType[] TYPES = { VersionSILType.INSTANCE };

    private static final Log LOG = LogFactory.getLog(AdmUpdateProjectVersionRoutine.class);

    public AdmUpdateProjectVersionRoutine(String name) {
        super(name, TYPES);
    }

    @Override
    protected SILValue<MutableString> executeRoutine(SILContext context, List<SILValue> params) {
        SILValue structure = params.get(0);

        String name = structure.getField("name").toStringValue();
        String description = structure.getField("description").toStringValue();
        Date startDate = null;
        Date releaseDate = null;
        SILValue idSilValue = structure.getField("id");
        SILValue start = structure.getField("startDate");
        SILValue release = structure.getField("releaseDate");
        if (idSilValue.isNull()){
            String msg = "Please give an id for the version you want to update !";
            LOG.error(msg);
            throw new SILException(msg);
        }
        // The numeric id is truncated to a long, so 10001.0 becomes 10001.
        long id = (long)idSilValue.toDoubleValue();
        // Absent start or release fields leave the matching Date null, and that null is passed to
        // the date edit.
        if (!start.isNull()){
            startDate = start.toDateValue().getTime();
        }
        if (!release.isNull()){
            releaseDate = release.toDateValue().getTime();
        }

        Version version  = JiraManagers.getVersionManager().getVersion(id);
        if (version == null){
            String msg = String.format("No version was found for the invalid id %d",  id);
            LOG.error(msg);
            throw new SILException(msg);
        }
        // These are two separate calls. If the date edit throws, the name and description change
        // has already been applied.
        JiraManagers.getVersionManager().editVersionDetails(version, name, description);
        JiraManagers.getVersionManager().editVersionStartReleaseDate(version, startDate, releaseDate);


        return SILValueFactory.string();
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }

    @Override
    public String getParams() {
        return "(versionStructure)";
    }
}
