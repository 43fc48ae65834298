/*
 * Implements the state service on OfBiz entities: each snapshot is one KIssueState row (id,
 * timestamp, issue key) plus one KStateValues row per entry, linked by stateId. Inserts write the
 * header and then each value. Reads find the newest header by timestamp and load its values with a
 * second query. Deletes remove value rows and headers by id or by issue key, and every entity
 * error is logged and rethrown as the unchecked OfbizDataException.
 */
package com.dorrizo.jira.commons.stack.ofbiz;

import com.atlassian.core.util.collection.EasyList;
import com.atlassian.core.util.map.EasyMap;
import com.dorrizo.jira.commons.ofbiz.OfbizDataException;
import com.dorrizo.jira.commons.stack.IssueStateService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ofbiz.core.entity.GenericDelegator;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericPK;
import org.ofbiz.core.entity.GenericValue;

public class IssueStateOfbizImpl implements IssueStateService {
    private static final Log LOG = LogFactory.getLog(IssueStateOfbizImpl.class);

    private static final String ISSUE_STATE_ENTITY = "KIssueState";
    private static final String ISSUE_STATE_ID = "id";
    private static final String ISSUE_STATE_TIMESTAMP = "timestamp";
    private static final String ISSUE_STATE_ISSUE_KEY = "issueKey";
    /**
     * OfBiz order-by string, so findByAnd returns the newest state first.
     */
    private static final String ISSUE_STATE_TIMESTAMP_DESC = ISSUE_STATE_TIMESTAMP + " DESC";

    private static final String STATE_VALUES_ENTITY = "KStateValues";
    private static final String STATE_VALUES_ID = "id";
    private static final String STATE_VALUES_STATE_ID = "stateId";
    private static final String STATE_VALUES_VALUE_NAME = "valueName";
    private static final String STATE_VALUES_STRING_VALUE = "stringValue";

    private GenericDelegator delegator;

    public IssueStateOfbizImpl() {
        this(null);
    }

    /**
     * A null name falls back to the "default" delegator; the field keeps whatever the lookup
     * returns, and getDelegator checks it on each use.
     */
    public IssueStateOfbizImpl(String delegatorName) {
        super();
        this.delegator = GenericDelegator
                .getGenericDelegator(delegatorName != null ? delegatorName
                        : "default");
    }

    @Override
    public IssueState insertState(String issueKey, Map<String, String> values) {
        // The state id is taken from the entity sequence before any insert, so the value rows
        // below can reference it.
        long stateId = getDelegator().getNextSeqId(ISSUE_STATE_ENTITY);
        try {
            // The timestamp is the current epoch millisecond, and getLatestState orders by it.
            GenericValue state = getDelegator().create(
                    ISSUE_STATE_ENTITY,
                    EasyMap
                            .build(ISSUE_STATE_ID, stateId,
                                    ISSUE_STATE_TIMESTAMP, System
                                            .currentTimeMillis(),
                                    ISSUE_STATE_ISSUE_KEY, issueKey));

            // Null or empty input gives a state with no value rows.
            if (values == null || values.size() == 0) {
                return fromGenericValue(state);
            }
            for (Map.Entry<String, String> e : values.entrySet()) {
                // each value is created individually with its own id
                getDelegator().create(
                        STATE_VALUES_ENTITY,
                        EasyMap.build(STATE_VALUES_ID, getDelegator()
                                .getNextSeqId(STATE_VALUES_ENTITY),
                                STATE_VALUES_STATE_ID, stateId,
                                STATE_VALUES_VALUE_NAME, e.getKey(),
                                STATE_VALUES_STRING_VALUE, e.getValue()));
            }

            // The returned IssueState reloads its values from the database rather than reusing the
            // input map.
            return fromGenericValue(state);

        } catch (GenericEntityException e) {
            // If a value row fails, the exception is rethrown and rows already created are not
            // removed here.
            String msg = String.format("Error inserting state for issue %s",
                    issueKey);
            LOG.error(msg, e);
            throw new OfbizDataException(msg, e);
        }
    }

    /**
     * Removes the header row by primary key, then all value rows carrying its id.
     */
    @Override
    public void deleteState(long id) {
        GenericPK pk = getDelegator().makePK(ISSUE_STATE_ENTITY,
                EasyMap.build(ISSUE_STATE_ID, id));
        try {
            getDelegator().removeByPrimaryKey(pk);
            // remove all values as well
            getDelegator().removeByAnd(STATE_VALUES_ENTITY,
                    EasyMap.build(STATE_VALUES_STATE_ID, id));
        } catch (GenericEntityException e) {
            String msg = String.format("Error deleting state with id %s", id);
            LOG.error(msg, e);
            throw new OfbizDataException(msg, e);
        }
    }

    @Override
    public IssueState getLatestState(String issueKey) {
        try {
            // Filters by issue key and sorts by timestamp descending, then takes the first row as
            // the newest.
            List<GenericValue> states = getDelegator().findByAnd(
                    ISSUE_STATE_ENTITY,
                    EasyMap.build(ISSUE_STATE_ISSUE_KEY, issueKey),
                    EasyList.build(ISSUE_STATE_TIMESTAMP_DESC));
            if (states == null || states.size() == 0) {
                return null;
            }
            return fromGenericValue(states.get(0));
        } catch (GenericEntityException e) {
            String msg = String.format(
                    "Error fetching latest Issue State for issue %s", issueKey);
            LOG.error(msg, e);
            throw new OfbizDataException(msg, e);
        }
    }

    /**
     * Builds a fresh map of name to string value for one state id, empty when the state has no
     * value rows; if a name repeats, the last row read wins.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getValuesForState(long id) {
        try {
            List<GenericValue> values = getDelegator().findByAnd(
                    STATE_VALUES_ENTITY,
                    EasyMap.build(STATE_VALUES_STATE_ID, id));
            Map<String, String> map = new HashMap<String, String>();
            if (values == null || values.size() == 0) {
                return map;
            }
            for (GenericValue gv : values) {
                map.put(gv.getString(STATE_VALUES_VALUE_NAME), gv
                        .getString(STATE_VALUES_STRING_VALUE));
            }
            return map;

        } catch (GenericEntityException e) {
            String msg = "Error fetching latest Issue State";
            LOG.error(msg, e);
            throw new OfbizDataException(msg, e);
        }
    }

    @Override
    public void deleteStatesForIssue(String issueKey) {
        try {
            // Value rows are removed per state before the headers, since only the headers carry
            // the issue key.
            List<GenericValue> states = getDelegator().findByAnd(
                    ISSUE_STATE_ENTITY,
                    EasyMap.build(ISSUE_STATE_ISSUE_KEY, issueKey));
            for (GenericValue gv : states) {
                getDelegator().removeByAnd(
                        STATE_VALUES_ENTITY,
                        EasyMap.build(STATE_VALUES_STATE_ID,
                                gv.getLong(ISSUE_STATE_ID)));
            }

            getDelegator().removeByAnd(ISSUE_STATE_ENTITY,
                    EasyMap.build(ISSUE_STATE_ISSUE_KEY, issueKey));
        } catch (GenericEntityException e) {
            String msg = String.format("Error deleting states for issue %s",
                    issueKey);
            LOG.error(msg, e);
            throw new OfbizDataException(msg, e);
        }
    }

    /**
     * Each conversion runs another query through getValuesForState to load the values.
     */
    private IssueState fromGenericValue(GenericValue gv) {
        long stateId = gv.getLong(ISSUE_STATE_ID);
        return new IssueState(stateId, gv.getLong(ISSUE_STATE_TIMESTAMP), gv
                .getString(ISSUE_STATE_ISSUE_KEY), getValuesForState(stateId));
    }

    /**
     * Throws OfbizDataException rather than a NullPointerException when the constructor obtained
     * no delegator.
     */
    private GenericDelegator getDelegator() {
        if (this.delegator == null) {
            String msg = "Cannot contact the database. Delegator is null ?!?";
            LOG.error(msg);
            throw new OfbizDataException(msg);
        }
        return delegator;
    }

}
