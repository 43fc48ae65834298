// The host's store of workflow entries and steps, in OfBiz (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericDelegator;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.entity.model.ModelEntity;
import org.ofbiz.core.entity.model.ModelField;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;
import com.opensymphony.workflow.QueryNotSupportedException;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.query.WorkflowExpressionQuery;
import com.opensymphony.workflow.query.WorkflowQuery;
import com.opensymphony.workflow.spi.SimpleStep;
import com.opensymphony.workflow.spi.SimpleWorkflowEntry;
import com.opensymphony.workflow.spi.Step;
import com.opensymphony.workflow.spi.WorkflowEntry;
import com.opensymphony.workflow.spi.WorkflowStore;

/**
 * The osworkflow store of the host, in the entities Jira keeps it in: OSWorkflowEntry (one for each issue,
 * whose id is the workflow id), OSCurrentStep and OSHistoryStep of the "default" delegator. A step's
 * previous steps are kept in its "previousIds" field; the property sets of the entries are kept in memory.
 */
public class WorkflowEntries implements WorkflowStore {

	private static final String[] STEP_FIELDS = { "id", "entryId", "stepId", "actionId", "owner", "startDate", "dueDate", "finishDate",
			"status", "caller", "previousIds" };

	private final GenericDelegator delegator = GenericDelegator.getGenericDelegator("default");
	private final Map<Long, PropertySet> propertySets = new HashMap<Long, PropertySet>();

	public WorkflowEntries() {
		define("OSWorkflowEntry", "id", "name", "initialized", "state");
		define("OSCurrentStep", STEP_FIELDS);
		define("OSHistoryStep", STEP_FIELDS);
	}

	private void define(String name, String... fields) {
		ModelEntity entity = new ModelEntity();
		entity.setEntityName(name);
		for (String f : fields) {
			ModelField field = new ModelField();
			field.setName(f);
			field.setIsPk(f.equals("id"));
			entity.addField(field);
		}
		delegator.getModelReader().getEntityCache().put(name, entity);
	}

	private static Map<String, Object> fields(Object... namesAndValues) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			m.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return m;
	}

	private GenericValue entry(long id) throws StoreException {
		try {
			List<GenericValue> l = delegator.findByAnd("OSWorkflowEntry", fields("id", id));
			if (l.isEmpty()) {
				throw new StoreException("No workflow entry " + id);
			}
			return l.get(0);
		} catch (GenericEntityException e) {
			throw new StoreException(e);
		}
	}

	@Override
	public synchronized WorkflowEntry createEntry(String workflowName) throws StoreException {
		Long id = delegator.getNextSeqId("OSWorkflowEntry");
		try {
			delegator.create("OSWorkflowEntry", fields("id", id, "name", workflowName, "initialized", 0, "state", WorkflowEntry.CREATED));
		} catch (GenericEntityException e) {
			throw new StoreException(e);
		}
		return new SimpleWorkflowEntry(id, workflowName, WorkflowEntry.CREATED);
	}

	@Override
	public synchronized WorkflowEntry findEntry(long entryId) throws StoreException {
		GenericValue e = entry(entryId);
		return new SimpleWorkflowEntry(entryId, e.getString("name"), (Integer) e.get("state"));
	}

	@Override
	public synchronized void setEntryState(long entryId, int state) throws StoreException {
		GenericValue e = entry(entryId);
		e.set("state", state);
		try {
			e.store();
		} catch (GenericEntityException x) {
			throw new StoreException(x);
		}
	}

	@Override
	public synchronized PropertySet getPropertySet(long entryId) {
		if (!propertySets.containsKey(entryId)) {
			PropertySet ps = new MemoryPropertySet();
			ps.init(new HashMap<Object, Object>(), new HashMap<Object, Object>());
			propertySets.put(entryId, ps);
		}
		return propertySets.get(entryId);
	}

	@Override
	public synchronized Step createCurrentStep(long entryId, int stepId, String owner, Date startDate, Date dueDate, String status,
			long[] previousIds) throws StoreException {
		Long id = delegator.getNextSeqId("OSCurrentStep");
		StringBuilder previous = new StringBuilder();
		for (long p : previousIds != null ? previousIds : new long[0]) {
			previous.append(previous.length() > 0 ? "," : "").append(p);
		}
		try {
			delegator.create("OSCurrentStep", fields("id", id, "entryId", entryId, "stepId", stepId, "actionId", 0, "owner", owner, "startDate",
					timestamp(startDate), "dueDate", timestamp(dueDate), "status", status, "previousIds", previous.toString()));
		} catch (GenericEntityException e) {
			throw new StoreException(e);
		}
		return new SimpleStep(id, entryId, stepId, 0, owner, startDate, dueDate, null, status, previousIds, null);
	}

	private static Timestamp timestamp(Date d) {
		return d != null ? new Timestamp(d.getTime()) : null;
	}

	@Override
	public synchronized List findCurrentSteps(long entryId) throws StoreException {
		return steps("OSCurrentStep", entryId);
	}

	/** The entry's past steps, the last finished first. */
	@Override
	public synchronized List findHistorySteps(long entryId) throws StoreException {
		List<Step> l = steps("OSHistoryStep", entryId);
		Collections.reverse(l);
		return l;
	}

	private List<Step> steps(String entity, long entryId) throws StoreException {
		List<Step> l = new ArrayList<Step>();
		try {
			for (GenericValue v : delegator.findByAnd(entity, fields("entryId", entryId), Collections.singletonList("id"))) {
				String previous = v.getString("previousIds");
				long[] ids = new long[previous == null || previous.isEmpty() ? 0 : previous.split(",").length];
				for (int i = 0; i < ids.length; i++) {
					ids[i] = Long.parseLong(previous.split(",")[i]);
				}
				l.add(new SimpleStep(v.getLong("id"), entryId, ((Number) v.get("stepId")).intValue(), ((Number) v.get("actionId")).intValue(),
						v.getString("owner"), v.getTimestamp("startDate"), v.getTimestamp("dueDate"), v.getTimestamp("finishDate"),
						v.getString("status"), ids, v.getString("caller")));
			}
		} catch (GenericEntityException e) {
			throw new StoreException(e);
		}
		return l;
	}

	@Override
	public synchronized Step markFinished(Step step, int actionId, Date finishDate, String status, String caller) throws StoreException {
		try {
			for (GenericValue v : delegator.findByAnd("OSCurrentStep", fields("id", step.getId()))) {
				v.set("actionId", actionId);
				v.set("finishDate", timestamp(finishDate));
				v.set("status", status);
				v.set("caller", caller);
				v.store();
			}
		} catch (GenericEntityException e) {
			throw new StoreException(e);
		}
		SimpleStep s = (SimpleStep) step;
		s.setActionId(actionId);
		s.setFinishDate(finishDate);
		s.setStatus(status);
		s.setCaller(caller);
		return s;
	}

	@Override
	public synchronized void moveToHistory(Step step) throws StoreException {
		try {
			for (GenericValue v : delegator.findByAnd("OSCurrentStep", fields("id", step.getId()))) {
				delegator.removeValue(v);
				delegator.create(delegator.makeValue("OSHistoryStep", fields(valuesOf(v))));
			}
		} catch (GenericEntityException e) {
			throw new StoreException(e);
		}
	}

	private static Object[] valuesOf(GenericValue v) {
		Object[] a = new Object[STEP_FIELDS.length * 2];
		for (int i = 0; i < STEP_FIELDS.length; i++) {
			a[2 * i] = STEP_FIELDS[i];
			a[2 * i + 1] = v.get(STEP_FIELDS[i]);
		}
		return a;
	}

	@Override
	public void init(Map props) {
	}

	@Override
	public List query(WorkflowQuery query) {
		throw new QueryNotSupportedException("The host's workflow store answers no queries");
	}

	@Override
	public List query(WorkflowExpressionQuery query) {
		throw new QueryNotSupportedException("The host's workflow store answers no queries");
	}
}
