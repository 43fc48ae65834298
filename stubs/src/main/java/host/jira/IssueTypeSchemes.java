// The host's issue type schemes (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.ConfigurableField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

/**
 * Jira's default issue type scheme, global: every project has all issue types, the sub-task type among its
 * sub-task types and the others among its standard types.
 */
public class IssueTypeSchemes implements IssueTypeSchemeManager {

	/** The id of Jira's standard sub-task issue type (see {@link Constants}). */
	public static final String SUB_TASK = "5";

	private final FieldConfigScheme defaultScheme = new FieldConfigScheme() {
		@Override
		public String getName() {
			return "Default Issue Type Scheme";
		}

		@Override
		public boolean isGlobal() {
			return true;
		}

		@Override
		public List<Project> getAssociatedProjectObjects() {
			return new ArrayList<Project>();
		}

		@Override
		public ConfigurableField getField() {
			return null;
		}
	};

	@Override
	public List<FieldConfigScheme> getAllSchemes() {
		List<FieldConfigScheme> l = new ArrayList<FieldConfigScheme>();
		l.add(defaultScheme);
		return l;
	}

	@Override
	public FieldConfigScheme getConfigScheme(Project project) {
		return defaultScheme;
	}

	@Override
	public Collection<IssueType> getIssueTypesForProject(Project project) {
		return types(false);
	}

	@Override
	public Collection<IssueType> getSubTaskIssueTypesForProject(Project project) {
		return types(true);
	}

	private static List<IssueType> types(boolean subTask) {
		List<IssueType> l = new ArrayList<IssueType>();
		for (IssueType t : ComponentAccessor.getConstantsManager().getAllIssueTypeObjects()) {
			if (SUB_TASK.equals(t.getId()) == subTask) {
				l.add(t);
			}
		}
		return l;
	}
}
