/*
 * Script routine that takes an issue key and returns details of the last entry in the issue's
 * change history as a five-element string array: user key, creation time, field name, old value
 * and new value. A blank key or an unknown issue is logged as an error, and those cases, like an
 * issue with no recorded changes, yield an empty array instead of failing the script.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryItem;
import com.dorrizo.common.util.DateUtils;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LastFieldHistoryRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>> {

    private static final Log LOG = LogFactory.getLog(LastFieldHistoryRoutine.class);
    
    private static SILType[] types = { TypeInst.STRING };
    
    public LastFieldHistoryRoutine(String name) {
        super(name, types);
    }

    @Override
    protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(
            SILContext context, List<SILValue> params) {
        String issueKey = StringUtils.trim(params.get(0).toStringValue());
        if (issueKey == null) {
            LOG.error("No issue key provided.");
            return SILValueFactory.stringArray();
        }
        
        Issue issue = JiraManagers.getIssueManager().getIssueObject(issueKey);
        
        if (issue == null) {
            LOG.error(String.format("Could not find issue >>%s<<", issueKey));
            return SILValueFactory.stringArray();
        }
        
        List<ChangeHistoryItem> items = JiraManagers.getChangeHistoryManager()
                        .getAllChangeItems(issue);
        if (items != null && items.size() > 0) {  
            // Takes the final element of the list as the change history manager returns it, so
            // that list's order decides which change counts as the last one.
            ChangeHistoryItem lastItem = items.get(items.size() - 1);                      
            List<String> values = new ArrayList<String>();
            values.add(lastItem.getUserKey());
            // Uses the server's default time zone and the 24-hour pattern yyyy-MM-dd HH:mm:ss, so
            // callers in other zones see server-local time.
            values.add(DateUtils.formatDate(lastItem.getCreated(), TimeZone.getDefault(),
                    "yyyy-MM-dd HH:mm:ss"));            
            values.add(lastItem.getField()); 
            values.add(lastItem.getFrom());
            values.add(lastItem.getTo());
            // Positions are fixed: 0 user key, 1 time, 2 field, 3 from value, 4 to value.
            return SILValueFactory.stringArray(values);
        }       
        
        return SILValueFactory.stringArray();
    }

    @Override
    public String getParams() {
        return "(issueKey)";
    }

    @Override
    public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
        return TypeInst.STRING_ARR;
    }
}
