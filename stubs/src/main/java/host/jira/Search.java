// The host's issue search: the index, a plain subset of JQL and saved filters (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ofbiz.core.entity.GenericValue;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.index.ReindexAllCompletedEvent;
import com.atlassian.jira.issue.index.ReindexAllStartedEvent;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.task.context.Context;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ImportUtils;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

/**
 * The search over the issue index: issues are found as they were when last (re)indexed. Queries are a plain
 * subset of JQL: clauses {@code field op value} joined with AND, OR, NOT and parentheses, then ORDER BY fields
 * with ASC or DESC. Operators: =, !=, ~, !~, IN (...), NOT IN (...), IS [NOT] EMPTY, and &lt;, &lt;=, &gt;, &gt;= on
 * dates and numbers. Values: words, numbers, quoted texts, EMPTY (or NULL), currentUser() and now(). Fields:
 * project, key (issuekey), id, summary, description, environment, text, status, priority, resolution, type
 * (issuetype), assignee, reporter, creator, labels, component, fixVersion, affectedVersion, level, parent, due
 * (duedate), created, updated, resolved (resolutiondate), and custom fields by name, cf[N] or customfield_N.
 * Saved filters are searches kept by owner and name.
 */
public class Search implements SearchService, SearchProvider, SearchRequestManager, SearchRequestService, IssueIndexManager {

	/** Jira's permission to browse a project's issues. */
	private static final int BROWSE = 10;
	private static final Pattern TOKEN = Pattern.compile("\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|!=|!~|<=|>=|[=~<>(),]|[^\\s=!~<>(),\"']+)");
	/**
	 * Relative dates such as "-1d" or "-2w" and date functions such as startOfDay() are not read
	 * as dates in this stub. They fail every format here, so comparisons fall back to comparing
	 * the texts, unlike Jira, which resolves them against the current time.
	 */
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd" };

	/** A parsed query: what an issue must match, and the order of the results. */
	static class JqlQuery implements Query {
		final String text;
		final Node where;
		final List<String[]> orderBy = new ArrayList<String[]>();

		JqlQuery(String text, Node where) {
			this.text = text;
			this.where = where;
		}

		@Override
		public String getQueryString() {
			return text;
		}
	}

	interface Node {
		boolean matches(Issue issue, Search search);
	}

	private final Map<Long, Issue> index = new LinkedHashMap<Long, Issue>();
	private final Map<String, SearchRequest> filters = new LinkedHashMap<String, SearchRequest>();
	private final EventPublisher events;

	public Search(EventPublisher events) {
		this.events = events;
	}

	// IssueIndexManager

	/** Puts the issue as stored now in the index, unless indexing is off on this thread. */
	@Override
	public void reIndex(Issue issue) {
		if (ImportUtils.isIndexIssues()) {
			Issue stored = ComponentAccessor.getIssueManager().getIssueObject(issue.getId());
			synchronized (this) {
				if (stored != null) {
					index.put(stored.getId(), stored);
				} else {
					index.remove(issue.getId());
				}
			}
		}
	}

	/** Indexes every issue anew, announcing the start and the end; gives the time it took in milliseconds. */
	@Override
	public long reIndexAll(Context context) {
		long start = System.currentTimeMillis();
		events.publish(new ReindexAllStartedEvent());
		synchronized (this) {
			index.clear();
			for (Issue i : ((Issues) ComponentAccessor.getIssueManager()).getAll()) {
				index.put(i.getId(), i);
			}
		}
		events.publish(new ReindexAllCompletedEvent());
		return System.currentTimeMillis() - start;
	}

	@Override
	public synchronized void deIndex(Issue issue) {
		index.remove(issue.getId());
	}

	/** The stand-in holds no searchers open: there is nothing to release. */
	@Override
	public void release() {
	}

	// SearchService

	@Override
	public ParseResult parseQuery(User searcher, String query) {
		final Set<String> errors = new LinkedHashSet<String>();
		JqlQuery q = null;
		try {
			// This parser accepts only the JQL subset described in the class comment, unlike Jira,
			// which also parses history operators such as WAS and CHANGED and functions such as
			// membersOf(). Those queries give an error message here.
			q = new Parser(query).parse();
		} catch (IllegalArgumentException e) {
			errors.add(e.getMessage());
		}
		return new ParseResult(q, new MessageSet() {
			@Override
			public boolean hasAnyErrors() {
				return !errors.isEmpty();
			}

			@Override
			public Set<String> getErrorMessages() {
				return errors;
			}
		});
	}

	// SearchProvider

	/** The indexed issues the searcher may browse that match the query, in its order, at most as many as the pager takes. */
	@Override
	public SearchResults search(Query query, ApplicationUser searcher, PagerFilter pager) throws SearchException {
		JqlQuery q;
		try {
			q = query instanceof JqlQuery ? (JqlQuery) query : new Parser(query.getQueryString()).parse();
		} catch (IllegalArgumentException e) {
			throw new SearchException(e.getMessage());
		}
		List<Issue> found = new ArrayList<Issue>();
		List<Issue> indexed;
		synchronized (this) {
			indexed = new ArrayList<Issue>(index.values());
		}
		for (Issue i : indexed) {
			if ((q.where == null || q.where.matches(i, this)) && ComponentAccessor.getPermissionManager().hasPermission(BROWSE, i, searcher)) {
				found.add(i);
			}
		}
		for (int s = q.orderBy.size() - 1; s >= 0; s--) {
			final String field = q.orderBy.get(s)[0];
			final int sign = "DESC".equalsIgnoreCase(q.orderBy.get(s)[1]) ? -1 : 1;
			Collections.sort(found, new Comparator<Issue>() {
				@Override
				public int compare(Issue a, Issue b) {
					return sign * compareValues(sortValue(field, a), sortValue(field, b));
				}
			});
		}
		// The stub keeps only the first pager.getMax() matches and never reads the pager's start.
		// Later pages therefore cannot be fetched, unlike Jira, which returns the page that begins
		// at the pager's start.
		return new SearchResults(new ArrayList<Issue>(found.subList(0, Math.min(found.size(), pager.getMax()))));
	}

	// Saved filters

	/** Saves a filter: the query, under the owner's name for it. */
	public synchronized SearchRequest saveFilter(ApplicationUser owner, String name, String jql) {
		SearchRequest request = new SearchRequest(new Parser(jql).parse());
		filters.put(owner.getKey() + "\n" + name, request);
		return request;
	}

	@Override
	public synchronized SearchRequest getOwnedSearchRequestByName(ApplicationUser author, String name) {
		return filters.get(author.getKey() + "\n" + name);
	}

	// Field values

	/** The values of the issue's field that a clause compares: texts (names, keys, ids) or dates. */
	List<Object> values(String field, Issue issue) {
		List<Object> v = new ArrayList<Object>();
		String f = field.toLowerCase(Locale.ROOT);
		if (f.equals("project")) {
			Project p = issue.getProjectObject();
			add(v, p.getKey(), p.getName(), p.getId());
		} else if (f.equals("key") || f.equals("issuekey")) {
			add(v, issue.getKey());
		} else if (f.equals("id")) {
			add(v, issue.getId());
		} else if (f.equals("summary") || f.equals("description") || f.equals("environment")) {
			add(v, f.equals("summary") ? issue.getSummary() : f.equals("description") ? issue.getDescription() : issue.getEnvironment());
		} else if (f.equals("text")) {
			add(v, issue.getSummary(), issue.getDescription(), issue.getEnvironment());
		} else if (f.equals("status")) {
			add(v, issue.getStatusObject().getName(), issue.getStatusObject().getId());
		} else if (f.equals("priority")) {
			add(v, issue.getPriorityObject() != null ? issue.getPriorityObject().getName() : null,
					issue.getPriorityObject() != null ? issue.getPriorityObject().getId() : null);
		} else if (f.equals("resolution")) {
			add(v, issue.getResolutionObject() != null ? issue.getResolutionObject().getName() : null,
					issue.getResolutionObject() != null ? issue.getResolutionObject().getId() : null);
		} else if (f.equals("type") || f.equals("issuetype")) {
			add(v, issue.getIssueTypeObject().getName(), issue.getIssueTypeObject().getId());
		} else if (f.equals("assignee") || f.equals("reporter") || f.equals("creator")) {
			String key = f.equals("assignee") ? issue.getAssigneeId() : f.equals("reporter") ? issue.getReporterId() : issue.getCreatorId();
			ApplicationUser u = key != null ? ComponentAccessor.getUserManager().getUserByKey(key) : null;
			add(v, key, u != null ? u.getName() : null);
		} else if (f.equals("labels")) {
			addAll(v, issue.getLabels());
		} else if (f.equals("component")) {
			addAll(v, issue.getComponentObjects());
		} else if (f.equals("fixversion") || f.equals("affectedversion")) {
			addAll(v, f.equals("fixversion") ? issue.getFixVersions() : issue.getAffectedVersions());
		} else if (f.equals("level")) {
			Long level = issue.getSecurityLevelId();
			add(v, level, level != null ? ComponentAccessor.getIssueSecurityLevelManager().getIssueSecurityName(level) : null);
		} else if (f.equals("parent")) {
			Issue parent = issue.getParentObject();
			add(v, parent != null ? parent.getKey() : null, issue.getParentId());
		} else if (f.equals("due") || f.equals("duedate")) {
			add(v, issue.getDueDate());
		} else if (f.equals("created") || f.equals("createddate")) {
			add(v, issue.getCreated());
		} else if (f.equals("updated") || f.equals("updateddate")) {
			add(v, issue.getUpdated());
		} else if (f.equals("resolved") || f.equals("resolutiondate")) {
			add(v, issue.getResolutionDate());
		} else {
			CustomField cf = customField(field);
			if (cf.isInScope(issue.getProjectObject(), Collections.singletonList(issue.getIssueTypeObject().getId()))) {
				addAll(v, Collections.singletonList(issue.getCustomFieldValue(cf)));
			}
		}
		return v;
	}

	private static void add(List<Object> v, Object... values) {
		for (Object o : values) {
			if (o != null) {
				v.add(o instanceof Date ? o : o.toString());
			}
		}
	}

	/** Adds the texts (and ids) of each value: options, users, groups, versions, components, labels, projects. */
	private static void addAll(List<Object> v, Collection<?> values) {
		for (Object o : values) {
			if (o instanceof Collection) {
				addAll(v, (Collection<?>) o);
			} else if (o instanceof Map) {
				addAll(v, ((Map<?, ?>) o).values());
			} else if (o instanceof Option) {
				add(v, ((Option) o).getValue());
			} else if (o instanceof ApplicationUser) {
				add(v, ((ApplicationUser) o).getKey(), ((ApplicationUser) o).getName());
			} else if (o instanceof Group) {
				add(v, ((Group) o).getName());
			} else if (o instanceof Version) {
				add(v, ((Version) o).getName(), ((Version) o).getId());
			} else if (o instanceof ProjectComponent) {
				add(v, ((ProjectComponent) o).getName(), ((ProjectComponent) o).getId());
			} else if (o instanceof Label) {
				add(v, ((Label) o).getLabel());
			} else if (o instanceof GenericValue) {
				add(v, ((GenericValue) o).getString("key"));
			} else if (o instanceof Number) {
				double d = ((Number) o).doubleValue();
				add(v, d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d));
			} else {
				add(v, o);
			}
		}
	}

	private static CustomField customField(String field) {
		Matcher m = Pattern.compile("(?i)cf\\[(\\d+)\\]").matcher(field);
		CustomField cf = m.matches() ? ComponentAccessor.getCustomFieldManager().getCustomFieldObject(Long.valueOf(m.group(1)))
				: ComponentAccessor.getCustomFieldManager().getCustomFieldObject(field);
		if (cf == null) {
			cf = ComponentAccessor.getCustomFieldManager().getCustomFieldObjectByName(field);
		}
		if (cf == null) {
			throw new IllegalArgumentException("Field '" + field + "' does not exist or you do not have permission to view it.");
		}
		return cf;
	}

	private Object sortValue(String field, Issue issue) {
		if (field.equalsIgnoreCase("key") || field.equalsIgnoreCase("issuekey")) {
			return issue.getProjectObject().getKey() + String.format("-%012d", issue.getNumber());
		}
		List<Object> v = values(field, issue);
		return v.isEmpty() ? null : v.get(0);
	}

	/** Orders dates by time, numbers by value, texts alphabetically; empty values last. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compareValues(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : 1) : -1;
		}
		if (a instanceof Date || b instanceof Date) {
			Date x = date(a);
			Date y = date(b);
			return x == null || y == null ? a.toString().compareTo(b.toString()) : x.compareTo(y);
		}
		try {
			return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
		} catch (NumberFormatException e) {
			return ((Comparable) a.toString().toLowerCase(Locale.ROOT)).compareTo(b.toString().toLowerCase(Locale.ROOT));
		}
	}

	private static Date date(Object o) {
		if (o instanceof Date) {
			return (Date) o;
		}
		for (String f : DATE_FORMATS) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(f);
				format.setLenient(false);
				return format.parse(o.toString());
			} catch (ParseException e) {
				// next format
			}
		}
		return null;
	}

	/** A clause: a field, an operator and its values (none for IS [NOT] EMPTY). */
	private static class Clause implements Node {
		final String field;
		final String op;
		final List<Object> operands;

		Clause(String field, String op, List<Object> operands) {
			this.field = field;
			this.op = op;
			this.operands = operands;
		}

		@Override
		public boolean matches(Issue issue, Search search) {
			List<Object> values = search.values(field, issue);
			if (op.equals("IS")) {
				return values.isEmpty();
			} else if (op.equals("IS NOT")) {
				return !values.isEmpty();
			} else if (op.equals("!=") || op.equals("NOT IN") || op.equals("!~")) {
				return !values.isEmpty() && !any(values, op.equals("!~") ? "~" : "=");
			}
			return any(values, op.equals("IN") ? "=" : op);
		}

		private boolean any(List<Object> values, String test) {
			for (Object operand : operands) {
				if (operand == null) {
					if (values.isEmpty() && test.equals("=")) {
						return true;
					}
					continue;
				}
				for (Object value : values) {
					if (test.equals("~")) {
						if (contains(value.toString(), operand.toString())) {
							return true;
						}
					} else if (test.equals("=")) {
						// On summary, description, environment and text, this stub accepts "=" as
						// a case-insensitive match of the whole text, unlike Jira, which rejects
						// "=" on those text fields and allows only ~ and !~.
						if (value instanceof Date ? date(operand) != null && compareDay(value, operand) == 0
								: value.toString().equalsIgnoreCase(operand.toString())) {
							return true;
						}
					} else {
						int c = compareValues(value, operand);
						if (test.equals("<") ? c < 0 : test.equals("<=") ? c <= 0 : test.equals(">") ? c > 0 : c >= 0) {
							return true;
						}
					}
				}
			}
			return false;
		}

		/** A date given as a day equals the times of that day; a time equals itself to the minute. */
		private static int compareDay(Object value, Object operand) {
			String format = operand.toString().length() > 10 ? "yyyyMMddHHmm" : "yyyyMMdd";
			return new SimpleDateFormat(format).format((Date) value).compareTo(new SimpleDateFormat(format).format(date(operand)));
		}

		/** Whether the text holds every word of the query, ignoring case and the wildcards * and ?. */
		private static boolean contains(String text, String query) {
			// Each query word only has to occur somewhere inside the text, so "log" also matches
			// "catalog". The wildcards * and ? just split words here. Jira instead matches whole
			// indexed words with stemming and treats "log*" as a prefix.
			for (String word : query.toLowerCase(Locale.ROOT).replaceAll("[*?]", " ").trim().split("\\s+")) {
				if (!text.toLowerCase(Locale.ROOT).contains(word)) {
					return false;
				}
			}
			return true;
		}
	}

	/** The parser of the JQL subset; an error is an IllegalArgumentException with Jira's kind of message. */
	private static class Parser {
		private final String text;
		private final List<String> tokens = new ArrayList<String>();
		private int at;

		Parser(String text) {
			this.text = text;
			Matcher m = TOKEN.matcher(text);
			int end = 0;
			while (m.find() && m.start() == end) {
				tokens.add(m.group(1));
				end = m.end();
			}
			if (!text.substring(end).trim().isEmpty()) {
				throw new IllegalArgumentException("Error in the JQL Query: unexpected text at character " + (end + 1) + ".");
			}
		}

		JqlQuery parse() {
			JqlQuery q = new JqlQuery(text, at < tokens.size() && !is("ORDER") ? or() : null);
			if (is("ORDER")) {
				next();
				expect("BY");
				do {
					String field = name(next());
					String direction = is("ASC") || is("DESC") ? next().toUpperCase(Locale.ROOT) : "ASC";
					q.orderBy.add(new String[] { field, direction });
				} while (is(",") && next() != null);
			}
			if (at < tokens.size()) {
				throw error("Expecting AND, OR or ORDER BY but got '" + tokens.get(at) + "'.");
			}
			return q;
		}

		private Node or() {
			final Node left = and();
			if (is("OR")) {
				next();
				final Node right = or();
				return (issue, search) -> left.matches(issue, search) || right.matches(issue, search);
			}
			return left;
		}

		private Node and() {
			final Node left = not();
			if (is("AND")) {
				next();
				final Node right = and();
				return (issue, search) -> left.matches(issue, search) && right.matches(issue, search);
			}
			return left;
		}

		private Node not() {
			if (is("NOT")) {
				next();
				final Node inner = not();
				return (issue, search) -> !inner.matches(issue, search);
			}
			if (is("(")) {
				next();
				Node inner = or();
				expect(")");
				return inner;
			}
			return clause();
		}

		private Node clause() {
			String field = name(next());
			if (!field.toLowerCase(Locale.ROOT).matches(
					"project|key|issuekey|id|summary|description|environment|text|status|priority|resolution|type|issuetype|assignee|reporter"
							+ "|creator|labels|component|fixversion|affectedversion|level|parent|due|duedate|created|createddate|updated"
							+ "|updateddate|resolved|resolutiondate")) {
				customField(field);
			}
			String op = next();
			List<Object> operands = new ArrayList<Object>();
			if (op == null) {
				throw error("Expecting an operator after '" + field + "'.");
			} else if (op.equalsIgnoreCase("IS")) {
				op = is("NOT") && next() != null ? "IS NOT" : "IS";
				String empty = next();
				if (empty == null || !empty.matches("(?i)EMPTY|NULL")) {
					throw error("Expecting EMPTY or NULL after IS but got '" + empty + "'.");
				}
			} else if (op.equalsIgnoreCase("IN") || (op.equalsIgnoreCase("NOT") && is("IN") && next() != null)) {
				op = op.equalsIgnoreCase("IN") ? "IN" : "NOT IN";
				expect("(");
				do {
					operands.add(value());
				} while (is(",") && next() != null);
				expect(")");
			} else if (op.matches("=|!=|~|!~|<|<=|>|>=")) {
				operands.add(value());
			} else {
				throw error("Expecting an operator after '" + field + "' but got '" + op + "'.");
			}
			return new Clause(field, op, operands);
		}

		private Object value() {
			String t = next();
			if (t == null || t.matches("[(),]")) {
				throw error("Expecting a value but got '" + t + "'.");
			} else if (t.matches("(?i)EMPTY|NULL")) {
				return null;
			} else if (t.matches("(?i)currentUser|now") && is("(")) {
				next();
				expect(")");
				ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getUser();
				return t.equalsIgnoreCase("now") ? new Timestamp(System.currentTimeMillis()) : user != null ? user.getKey() : null;
			}
			return name(t);
		}

		private static String name(String t) {
			if (t == null) {
				throw new IllegalArgumentException("Error in the JQL Query: the query ended unexpectedly.");
			}
			return t.startsWith("\"") || t.startsWith("'") ? t.substring(1, t.length() - 1).replaceAll("\\\\(.)", "$1") : t;
		}

		private boolean is(String token) {
			return at < tokens.size() && tokens.get(at).equalsIgnoreCase(token);
		}

		private String next() {
			return at < tokens.size() ? tokens.get(at++) : null;
		}

		private void expect(String token) {
			if (!is(token)) {
				throw error("Expecting '" + token + "' but got '" + (at < tokens.size() ? tokens.get(at) : "the end") + "'.");
			}
			next();
		}

		private IllegalArgumentException error(String message) {
			return new IllegalArgumentException("Error in the JQL Query: " + message);
		}
	}
}
