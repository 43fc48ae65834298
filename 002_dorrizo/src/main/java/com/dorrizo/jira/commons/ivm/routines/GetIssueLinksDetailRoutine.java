/*
 * Describes every link of one issue as records of IssueLinkSILType. Each record holds the link
 * type id, the type name, a direction of -1 for inward or 1 for outward, the matching inward or
 * outward description, and the key of the linked issue. The link collection is fetched with
 * security overridden, so the current user's view does not filter it. For each link type, every
 * linked issue is tested against that type's inward and outward lists. A blank key, an unknown
 * issue or a null set of link types returns an empty typed array.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.LinkCollection;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.ArraySILType;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Returns an array containing the issue links of the issue with the provided
 * issue key.
 */
public class GetIssueLinksDetailRoutine
    extends AbstractRoutine<KeyableArraySILObject<List<Object>>> {
    private static final Log LOG = LogFactory.getLog(
        GetIssueLinksDetailRoutine.class);
    public static final SILType[] TYPES = new SILType[] {
            TypeInst.STRING
        };
    /**
     * Serves as the declared return type and builds every result, including the empty ones, so
     * every return path gives the same array type.
     */
    private ArraySILType<KeyableArraySILObject<List<Object>>, List<Object>> RET_TYPE = TypeInst.staticArrayOf(IssueLinkSILType.getInstance());

    public GetIssueLinksDetailRoutine(String name) {
        super(name, TYPES, false);
    }

    @Override
    protected SILValue<KeyableArraySILObject<List<Object>>> executeRoutine(SILContext silContext,
        List<SILValue> params) {
        String issueKey = StringUtils.trim(params.get(0)
                                                 .toStringValue());

        // A key that trims to null ends here with an empty array of the declared type.
        if (issueKey == null) {
            LOG.error("Empty issue key provided.");

            return SILValueFactory.ofType(RET_TYPE);
        }

        Issue issue = JiraManagers.getIssueManager().getIssueObject(issueKey);

        if (issue == null) {
            LOG.error(String.format("Issue >>%s<< does not exist.", issueKey));

            return SILValueFactory.ofType(RET_TYPE);
        }

        LinkCollection iltm = JiraManagers.getIssueLinkManager()
                                          .getLinkCollectionOverrideSecurity(issue);

        // Only a null type set is handled here. An empty set also ends with an empty array,
        // because the loop below adds nothing.
        if (iltm.getLinkTypes() == null) {
            LOG.error(String.format("No issue links for issue key: >>%s<<.",
                    issueKey));

            return SILValueFactory.ofType(RET_TYPE);
        }

        List<List<Object>> issueLinkSILTypeList = new ArrayList<List<Object>>();

        for (IssueLinkType i : iltm.getLinkTypes()) {
            String linkTypeName = i.getName();
            // getAllIssues spans every link type, so each issue is kept only if it appears under
            // this type's name in the inward or outward list.
            Collection<Issue> linkedIssues = iltm.getAllIssues();

            for (Issue linkedIssue : linkedIssues) {
                // Example: if B is in the inward list of type "Blocks", the record ("Blocks" id,
                // "Blocks", -1, inward description, "B") is added.
                List<Issue> inwardIssues = iltm.getInwardIssues(linkTypeName);

                if (inwardIssues != null) {
                    if (inwardIssues.contains(linkedIssue)) {
                        issueLinkSILTypeList.add(buildIssueLinkSILType(i.getId(),
                                linkTypeName, -1, i.getInward(), linkedIssue.getKey()));
                    }
                }

                // Tested independently of the inward list, so an issue linked both ways under one
                // type gives two records, -1 and 1.
                List<Issue> outwardIssues = iltm.getOutwardIssues(linkTypeName);

                if (outwardIssues != null) {
                    if (outwardIssues.contains(linkedIssue)) {
                        issueLinkSILTypeList.add(buildIssueLinkSILType(i.getId(),
                                linkTypeName, 1, i.getOutward(), linkedIssue.getKey()));
                    }
                }
            }
        }

        return SILValueFactory.ofType(RET_TYPE, issueLinkSILTypeList);
    }

    private List<Object> buildIssueLinkSILType(Long id, String linkName,
        int direction, String description, String issue) {
        // Fields are set in the order id, name, direction, description, issue. Both the Long id
        // and the int direction pass through SILValueFactory.number, and the builder's value is
        // cast to List.
        return (List) IssueLinkSILType.getInstance()
                               .builder()
                               .field("id",
                SILValueFactory.number(id)
                               .getObject())
                               .field("name",
                SILValueFactory.string(linkName)
                               .getObject())
                               .field("direction",
                SILValueFactory.number(direction)
                               .getObject())
                               .field("description",
                SILValueFactory.string(description)
                               .getObject())
                               .field("issue",
                SILValueFactory.string(issue)
                               .getObject())
                               .value();
    }

    @Override
    public ArraySILType<KeyableArraySILObject<List<Object>>, List<Object>> getReturnType() {
        return RET_TYPE;
    }

    @Override
    public String getParams() {
        return "(issueKey)";
    }
}
