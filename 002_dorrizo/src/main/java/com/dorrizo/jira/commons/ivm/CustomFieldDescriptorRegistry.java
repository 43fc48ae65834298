/*
 * Maps custom field types to descriptor factories that turn a field value into a SIL value, and
 * finds custom fields by name, alias or id. A lookup by field or by type key tries three places in
 * turn: the built-in map of type keys, then the cfmapping.properties file in the Kepler home
 * directory, then the default factory. The properties file does not name factories directly; it
 * names a factory key, which is then resolved through a second map of selectable factories. Both
 * maps are static, filled by the static block at the end, and can be changed at runtime through
 * register and unregister. Alias lookups read the sil.aliases file in the same directory on every
 * call.
 */
package com.dorrizo.jira.commons.ivm;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.ArrayListMultimapWrapper;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.MutableDate;
import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.common.util.MutableLong;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.descriptors.CascadeCFDescriptor;
import com.dorrizo.jira.commons.ivm.descriptors.ComponentsCFDescriptor;
import com.dorrizo.jira.commons.ivm.descriptors.DefaultCFDescriptor;
import com.dorrizo.jira.commons.ivm.descriptors.MultiOptionCFDescriptor;
import com.dorrizo.jira.commons.ivm.descriptors.MultiVersionCFDescriptor;
import com.dorrizo.jira.commons.ivm.descriptors.OptionCFDescriptor;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ofbiz.core.entity.GenericValue;

public class CustomFieldDescriptorRegistry
{
	/**
	 * File name, resolved against the Kepler home directory, that
	 * getUnknownCustomFieldAdapterFactory reads on every lookup of a type key missing from the
	 * built-in map; each entry maps a custom field type key to a factory key such as
	 * sil.adapters.cf.string.
	 */
	public static final String PROP_FILE = "cfmapping.properties";
	/**
	 * Prefix of the id form of a custom field name, as in customfield_10010; getBareCustomField
	 * strips it to get the numeric id.
	 */
	public static final String CFPREFIX = "customfield_";
	
	private static final Log LOG = LogFactory.getLog(CustomFieldDescriptorRegistry.class);

	/**
	 * Only static members are used, so instances are never needed.
	 */
	private CustomFieldDescriptorRegistry() {
		super();
	}

	/**
	 * Adds or replaces the factory for a type key; a later call with the same key overwrites the
	 * earlier one, including the built-in entries, and registered keys are checked before the
	 * properties file.
	 */
	public static void register(final String cfid, final CustomFieldDescriptorFactory cfaf) {
		kSTDescriptors.put(cfid, cfaf);
	}
	
	/**
	 * Removing a built-in key makes later lookups for that type fall through to the properties
	 * file and then to DEFAULT_CFDF.
	 */
	public static void unregister(final String key) {
		kSTDescriptors.remove(key);
	}
	
	/**
	 * Last-resort factory returned whenever no mapping is found; it builds a fresh
	 * DefaultCFDescriptor for each issue and field, and it is also in adapterFactories so a
	 * properties entry can name it explicitly.
	 */
	public static final CustomFieldDescriptorFactory DEFAULT_CFDF = new AbstractCustomFieldDescriptorFactory("sil.adapters.cf.default", "Default", "Tries to guess a mapping between unsupported CF and a SIL value.") {
		public FieldDescriptor createDescriptor(final Issue issue, final CustomField cf) {
			return new DefaultCFDescriptor(issue, cf);
		}
	};
	
	/**
	 * Resolves the factory for a field from its type key in three steps: built-in or registered
	 * map, then the properties file, then DEFAULT_CFDF; the result is never null.
	 */
	public static CustomFieldDescriptorFactory getCustomFieldAdapterFactory(final CustomField cf) {
		final CustomFieldType<?, ?> cftype = cf.getCustomFieldType();
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Detecting descriptor factory for custom field >>%s<< of type >>%s<<", cf.getId(), cftype.getKey()));
		}
		// The registered map wins, so a properties-file entry for an already registered type key
		// has no effect.
		if (isRegisteredCustomField(cftype.getKey())) return getRegisteredCustomFieldAdapterFactory(cftype.getKey());

		// Null here means the file is missing or unreadable, has no entry for the key, or names a
		// factory key not in adapterFactories.
		final CustomFieldDescriptorFactory cfd = getUnknownCustomFieldAdapterFactory(cftype.getKey());
		if (cfd != null) {
			LOG.debug(String.format("This field >>%s<< is not registered, but configured.", cf.getId()));
			return cfd;
		} else {
			LOG.debug(String.format("Unknown custom field >>%s<<, using default descriptor.", cf.getId()));
			return DEFAULT_CFDF;
		}
	}

	/**
	 * Same three-step lookup as getCustomFieldAdapterFactory but starting from a bare type key; a
	 * null key goes straight to DEFAULT_CFDF without touching either map or the file.
	 */
	public static CustomFieldDescriptorFactory getCustomFieldTypeAdapterFactory(final String cfTypeKey) {
		if (cfTypeKey == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Null custom field type key, returning default descriptor.");
			}
			return DEFAULT_CFDF;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Detecting descriptor factory for custom field type >>%s<< ", cfTypeKey));
		}
		if (isRegisteredCustomField(cfTypeKey)) return getRegisteredCustomFieldAdapterFactory(cfTypeKey);

		final CustomFieldDescriptorFactory cfd = getUnknownCustomFieldAdapterFactory(cfTypeKey);
		if (cfd != null) {
			LOG.debug(String.format("This custom field type >>%s<< is not registered, but configured.", cfTypeKey));
			return cfd;
		} else {
			LOG.debug(String.format("Unknown custom field type >>%s<<, using default descriptor.", cfTypeKey));
			return DEFAULT_CFDF;
		}
	}
	
	/**
	 * Returns DEFAULT_CFDF for an unregistered key rather than null, so callers that need to know
	 * whether a key is registered use isRegisteredCustomField first.
	 */
	static CustomFieldDescriptorFactory getRegisteredCustomFieldAdapterFactory(final String cfTypeId) {
		if (kSTDescriptors.containsKey(cfTypeId)) {
			LOG.debug(String.format("This field >>%s<< is a registered one.", cfTypeId));
			return kSTDescriptors.get(cfTypeId);
		} else {
			return DEFAULT_CFDF;
		}
	}
	
	/**
	 * Two-level lookup through the properties file: type key to factory key, then factory key to
	 * factory via adapterFactories. The file is opened and parsed again on each call, so edits
	 * take effect without a restart. Every failure returns null so the caller can fall back to the
	 * default.
	 */
	private static CustomFieldDescriptorFactory getUnknownCustomFieldAdapterFactory(final String cfid) {
		final File f = getPropsFile();
		if (f == null) return null;
		// Try-with-resources closes the reader on every exit path, including the early returns
		// below.
		try ( Reader reader = new BufferedReader(new FileReader(f)) ) {
			final Properties props = new Properties();
			props.load(reader);
			// Properties.load treats an unescaped colon as a key separator, so a type key like
			// vendor.plugin:typename must appear in the file with the colon written as a
			// backslash-colon for this lookup to match it.
			final String adapterFactoryKey = props.getProperty(cfid);
			if (adapterFactoryKey == null) {
				if (LOG.isDebugEnabled()) {
					final String msg = String.format("[1]Unknown descriptor for type >>%s<<", cfid);
					LOG.debug(msg);
				}
				return null;
			} else {
				// A value not found in adapterFactories is logged at error level, since the file
				// names a factory key that nothing provides.
				final CustomFieldDescriptorFactory cfaf = getAdapterFactoryByKey(adapterFactoryKey);
				if (cfaf == null) {
					final String msg = String.format("[2]Unknown descriptor for class >>%s<<", adapterFactoryKey);
					LOG.error(msg);
					return null;
				} else {
					return cfaf;
				}
			}			
		} catch (FileNotFoundException e) {
			// Reached if the file disappears between the check in getPropsFile and opening it;
			// this catch must stay before the IOException one because FileNotFoundException is its
			// subclass.
			LOG.error(e);
			return null;
		} catch (IOException e) {
			LOG.error("Could not read unknown CF descriptors from file.");
			return null;
		}
	}

	/**
	 * Only factories put into adapterFactories by the static block, keyed by their own getKey
	 * value, can be selected from the properties file.
	 */
	private static CustomFieldDescriptorFactory getAdapterFactoryByKey(final String cfafKey) {
		return adapterFactories.get(cfafKey);
	}
	
	public static CustomFieldDescriptorFactory getDefaultAdapterFactory() {
		return DEFAULT_CFDF;
	}

	/**
	 * Replaces the given name by its alias target when sil.aliases has an entry for it, then runs
	 * the id, name and string-id lookups on the result; returns null when nothing matches.
	 */
	public static CustomField getCustomField(final String name) {
		final String aliasedCF = getAlias(name);
		final CustomField cf;
		if (aliasedCF != null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Getting CF named %s, alias %s", name, aliasedCF));
			}
			cf = getBareCustomField(aliasedCF);
		} else {
			cf = getBareCustomField(name);
		}
		return cf;
	}
	
	/**
	 * True only for keys in the built-in or registered map; properties-file mappings are not
	 * counted.
	 */
	public static boolean isRegisteredCustomField(final String cfid) {
		return kSTDescriptors.containsKey(cfid);
	}

	/**
	 * Reads sil.aliases as a property map from alias name to custom field name or id, freshly on
	 * each call; returns null when the file is missing, is a directory, or has no entry for the
	 * name.
	 */
	public static String getAlias(final String name) {
		final File kHome = JiraEnvUtils.getKeplerHomeDirectory();
		final File pFile = new File(kHome, "sil.aliases");
		if (pFile.exists() && pFile.isFile()) {
			// The null check covers a property map that could not be loaded, which is treated the
			// same as no alias.
			final Map<String, String> m = SILUtils.getLocalFileProperties(pFile.getAbsolutePath());
			return m != null ? m.get(name) : null;
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Cannot stat file >>%s<<, returning no alias", pFile.getAbsolutePath()));
			}
			return null;
		}
	}
	
	/**
	 * Reverse alias lookup that scans every entry and collects each alias whose target equals
	 * cfId. For a file with Sev=customfield_10010 and Prio=customfield_10010, asking for
	 * customfield_10010 yields both Sev and Prio, in map iteration order. A null id gives an empty
	 * list, but a missing file gives null, so callers must handle both.
	 */
	public static List<String> getAliases(final String cfId) {
		final List<String> ret = new ArrayList<String>();
		if (cfId == null) return ret;

		final File kHome = JiraEnvUtils.getKeplerHomeDirectory();
		final File pFile = new File(kHome, "sil.aliases");
		if (pFile.exists() && pFile.isFile()) {
			final Map<String, String> m = SILUtils.getLocalFileProperties(pFile.getAbsolutePath());
			for (Map.Entry<String, String> entry : m.entrySet()) {
				if (cfId.equals(entry.getValue())) ret.add(entry.getKey());
			}
			return ret;			
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Cannot read file >>%s<<", pFile.getAbsolutePath()));
			}
			return null;
		}
	}
	
	/**
	 * Batch form of the reverse lookup, grouping aliases under each target id; ids without any
	 * alias get no map entry. Null or empty input returns an empty map, while a missing file
	 * returns null.
	 */
	public static Map<String, ArrayList<String>> getAliases(final Collection<String> cfIds) {
		final ArrayListMultimapWrapper<String, String> ret = new ArrayListMultimapWrapper<String, String>();
		if (cfIds == null || cfIds.isEmpty()) return ret.getMap();

		final File kHome = JiraEnvUtils.getKeplerHomeDirectory();
		final File pFile = new File(kHome, "sil.aliases");
		if (pFile.exists() && pFile.isFile()) {
			final Map<String, String> m = SILUtils.getLocalFileProperties(pFile.getAbsolutePath());
			for (Map.Entry<String, String> entry : m.entrySet()) {
				// An alias is added under its target id only when that id was requested, so one
				// pass over the file serves all ids.
				if (cfIds.contains(entry.getValue())) ret.add(entry.getValue(), entry.getKey());
			}
			return ret.getMap();
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Cannot read file >>%s<<", pFile.getAbsolutePath()));
			}
			return null;
		}
	}
	
	/**
	 * Returns null for a missing file and also for a directory of that name, which
	 * getUnknownCustomFieldAdapterFactory reads as no mapping at all.
	 */
	private static File getPropsFile() {
		final File dir = JiraEnvUtils.getKeplerHomeDirectory();
		final File f = new File(dir, PROP_FILE);
		return f.exists() && f.isFile() ? f: null;
	}
	
	/**
	 * Finds a field in up to three tries: by numeric id when the name has the customfield_ form,
	 * then by display name, then by passing the whole string to the String-keyed lookup. Each
	 * later step runs only when the earlier ones returned null.
	 */
	private static CustomField getBareCustomField(final String name) {
		if (LOG.isDebugEnabled()) LOG.debug(String.format("Searching for custom field object %s", name));

		CustomField cf = null;
		// The length check skips the bare prefix, so customfield_ alone goes straight to the name
		// lookup instead of parsing an empty id.
		if (name.startsWith(CFPREFIX) && name.length() > CFPREFIX.length()) {
			final String idstr = name.substring(CFPREFIX.length());
			final long id = StringUtils.longValue(idstr, -1L);
			// Only a positive parsed value is used; for customfield_10010 the id 10010 is looked
			// up, while anything that parses to zero or below, or falls back to -1, goes on to the
			// name lookup.
			if (id > 0) cf = JiraManagers.getCustomFieldManager().getCustomFieldObject(Long.valueOf(id));
		}
		if (cf == null) {
			if (LOG.isDebugEnabled()) LOG.debug(String.format("Did not find the CF %s by id, searching by name", name));
			// A field whose display name itself starts with customfield_ but is not an id is still
			// found here.
			cf = JiraManagers.getCustomFieldManager().getCustomFieldObjectByName(name);
		}
		if (cf == null) cf = JiraManagers.getCustomFieldManager().getCustomFieldObject(name);
		return cf;
	}

	/**
	 * Builds a new CascadeCFDescriptor per issue and field, since the descriptor needs both to
	 * read the parent and child options.
	 */
	public static final CustomFieldDescriptorFactory<Map<String, Option>, KeyableArraySILObject<MutableString>> CASCADE_CFDF = new AbstractCustomFieldDescriptorFactory<Map<String, Option>, KeyableArraySILObject<MutableString>>("sil.adapters.cf.cascade", "Cascade -> string []",
			"Translates to an array of string values. First is key, second is value.") {
		public FieldDescriptor<Map<String, Option>, KeyableArraySILObject<MutableString>> createDescriptor(final Issue issue, final CustomField cf) {
			return new CascadeCFDescriptor(issue, cf);
		}
	};
	
	/**
	 * Like most factories below, it ignores the issue and field and hands back one shared
	 * IssueFields descriptor, so the same object serves every field of this type.
	 */
	public static final CustomFieldDescriptorFactory<GenericValue, MutableString> PROJECT_GV_CFDF = new AbstractCustomFieldDescriptorFactory<GenericValue, MutableString>("sil.adapters.cf.project", "Project -> string", "Translates to a string values(project key)") {
		public FieldDescriptor<GenericValue, MutableString> createDescriptor(final Issue issue, final CustomField cf) {
			return IssueFields.PROJECT_GV_DESCRIPTOR;
		}
	};
	
	/**
	 * Registered for both the single and multi version type keys, so even a single version field
	 * yields a string array.
	 */
	public static final CustomFieldDescriptorFactory<Collection<Version>, KeyableArraySILObject<MutableString>> MULTIVERSION_CFDF = new AbstractCustomFieldDescriptorFactory<Collection<Version>, KeyableArraySILObject<MutableString>>("sil.adapters.cf.version",
			"Version[] -> string []", "Translates to an array of string values(version names)") {
		public FieldDescriptor<Collection<Version>, KeyableArraySILObject<MutableString>> createDescriptor(final Issue issue, final CustomField cf) {
			return new MultiVersionCFDescriptor(issue, cf);
		}
	};	
	
	public static final CustomFieldDescriptorFactory<String, MutableString> STRING_CFDF = new AbstractCustomFieldDescriptorFactory<String, MutableString>("sil.adapters.cf.string", "String -> string", "Translates to a string.") {
		public FieldDescriptor<String, MutableString> createDescriptor(final Issue issue, final CustomField cf) {
			return IssueFields.STRING_DESCRIPTOR;
		}
	};
	
	public static final CustomFieldDescriptorFactory<Number, MutableDouble> NUMBER_CFDF = new AbstractCustomFieldDescriptorFactory<Number, MutableDouble>("sil.adapters.cf.number", "Number -> number", "Translates to a number.") {
		public FieldDescriptor<Number, MutableDouble> createDescriptor(final Issue issue, final CustomField cf) {
			return IssueFields.GENERIC_NUMBER_DESCRIPTOR;
		}
	};

	public static final CustomFieldDescriptorFactory<Boolean, MutableBoolean> BOOLEAN_CFDF = new AbstractCustomFieldDescriptorFactory<Boolean, MutableBoolean>("sil.adapters.cf.boolean", "Boolean -> boolean", "Translates to a boolean.") {
		public FieldDescriptor<Boolean, MutableBoolean> createDescriptor(final Issue issue, final CustomField cf) {
			return IssueFields.BOOLEAN_DESCRIPTOR;
		}
	};

	public static final CustomFieldDescriptorFactory<Timestamp, MutableDate> DATE_CFDF = new AbstractCustomFieldDescriptorFactory<Timestamp, MutableDate>("sil.adapters.cf.date", "Date -> date", "Translates to a date.") {
		public FieldDescriptor<Timestamp, MutableDate> createDescriptor(final Issue issue, final CustomField cf) {
			return IssueFields.TIMESTAMP_DESCRIPTOR;
		}
	};

	public static final CustomFieldDescriptorFactory<Long, MutableLong> INTERVAL_CFDF = new AbstractCustomFieldDescriptorFactory<Long, MutableLong>("sil.adapters.cf.interval", "Interval -> interval", "Translates to an interval.") {
		public FieldDescriptor<Long, MutableLong> createDescriptor(final Issue issue, final CustomField cf) {
			return IssueFields.INTERVAL_DESCRIPTOR;
		}
	};

	/**
	 * Differs from INTERVAL_CFDF in its source type: the stored value is a Double, and the
	 * descriptor turns it into the same long-based interval.
	 */
	public static final CustomFieldDescriptorFactory<Double, MutableLong> INTERVAL_CF_CFDF = new AbstractCustomFieldDescriptorFactory<Double, MutableLong>("sil.adapters.cf.interval_cf", "Interval CF -> interval", "Translates to an interval.") {
		public FieldDescriptor<Double, MutableLong> createDescriptor(final Issue issue, final CustomField cf) {
			return IssueFields.INTERVAL_CF_DESCRIPTOR;
		}
	};

	/**
	 * Source is a list of groups while the target is a single string, which is why it uses the
	 * group-as-array descriptor rather than the array factory.
	 */
	public static final CustomFieldDescriptorFactory<List<Group>, MutableString> GROUP_CFDF = new AbstractCustomFieldDescriptorFactory<List<Group>, MutableString>("sil.adapters.cf.group", "Group -> string", "Translates a group to a string(group name).") {
		public FieldDescriptor<List<Group>, MutableString> createDescriptor(final Issue issue, final CustomField cf) {
			return IssueFields.GROUP_AS_ARRAY_DESCRIPTOR;
		}
	};

	public static final CustomFieldDescriptorFactory<List<Group>, KeyableArraySILObject<MutableString>> GROUP_ARRAY_CFDF = new AbstractCustomFieldDescriptorFactory<List<Group>, KeyableArraySILObject<MutableString>>("sil.adapters.cf.group_array", "Group[] -> string[]",
			"Translates groups to a string array(group names).") {
		public FieldDescriptor<List<Group>, KeyableArraySILObject<MutableString>> createDescriptor(final Issue issue, final CustomField cf) {
			return IssueFields.GROUP_ARRAY_DESCRIPTOR;
		}
	};

	public static final CustomFieldDescriptorFactory<ApplicationUser, MutableString> USER_CFDF = new AbstractCustomFieldDescriptorFactory<ApplicationUser, MutableString>("sil.adapters.cf.user", "User -> string", "Translates an user to user's key.") {
		public FieldDescriptor<ApplicationUser, MutableString> createDescriptor(final Issue issue, final CustomField cf) {
			return IssueFields.USER_DESCRIPTOR;
		}
	};

	public static final CustomFieldDescriptorFactory<Collection<ApplicationUser>, KeyableArraySILObject<MutableString>> USER_ARRAY_CFDF = new AbstractCustomFieldDescriptorFactory<Collection<ApplicationUser>, KeyableArraySILObject<MutableString>>("sil.adapters.cf.user_array",
			"User[] -> string[]", "Translates an user array to a string array(user keys).") {
		public FieldDescriptor<Collection<ApplicationUser>, KeyableArraySILObject<MutableString>> createDescriptor(final Issue issue, final CustomField cf) {
			return IssueFields.USER_ARRAY_DESCRIPTOR;
		}
	};

 	/**
 	 * Creates a new OptionCFDescriptor per issue and field; the select and radio button types both
 	 * map here.
 	 */
 	public static final CustomFieldDescriptorFactory<Option, MutableString> OPTION_CFDF = new AbstractCustomFieldDescriptorFactory<Option, MutableString>("sil.adapters.cf.option", "Option -> string", "Translates to a string value") {
 		public FieldDescriptor<Option, MutableString> createDescriptor(final Issue issue, final CustomField cf) {
 			return new OptionCFDescriptor(issue, cf);
 		}
 	};
 	
 	public static final CustomFieldDescriptorFactory<List<Option>, KeyableArraySILObject<MutableString>> MULTI_OPTION_CFDF = new AbstractCustomFieldDescriptorFactory<List<Option>, KeyableArraySILObject<MutableString>>("sil.adapters.cf.multioption", "Option[] -> string[]", "Translates to a string array") {
 		public FieldDescriptor<List<Option>, KeyableArraySILObject<MutableString>> createDescriptor(final Issue issue, final CustomField cf) {
 			return new MultiOptionCFDescriptor(issue, cf);
 		}
 	};

 	public static final CustomFieldDescriptorFactory<Set<Label>, KeyableArraySILObject<MutableString>> LABELS_CFDF = new AbstractCustomFieldDescriptorFactory<Set<Label>, KeyableArraySILObject<MutableString>>("sil.adapters.cf.labels", "Label[] -> string[]", "Translates to a string array") {
 		public FieldDescriptor<Set<Label>, KeyableArraySILObject<MutableString>> createDescriptor(final Issue issue, final CustomField cf) {
 			return IssueFields.LABELS_DESCRIPTOR;
 		}
 	}; 	
 	
 	/**
 	 * Reachable only through the built-in type key for database input fields, since it is not put
 	 * into adapterFactories.
 	 */
 	public static final CustomFieldDescriptorFactory<String, MutableString> DATABASE_CFDF = new AbstractCustomFieldDescriptorFactory<String, MutableString>("sil.adapters.cf.database", "Database -> string", "Translates to a string value") {
 		public FieldDescriptor<String, MutableString> createDescriptor(final Issue issue, final CustomField cf) {
 			return IssueFields.DATABASE_CF_DESCRIPTOR;
 		}
 	};
 	
 	public static final CustomFieldDescriptorFactory<List<List<String>>, KeyableArraySILObject<MutableString>> DATATABLE_CFDF = new AbstractCustomFieldDescriptorFactory<List<List<String>>, KeyableArraySILObject<MutableString>>("sil.adapters.cf.datatable", "Datatable -> string[]",
 			"Translates to a string array") {
 		public FieldDescriptor<List<List<String>>, KeyableArraySILObject<MutableString>> createDescriptor(final Issue issue, final CustomField cf) {
 			return IssueFields.DATATABLE_CF_DESCRIPTOR;
 		}
 	};
 	
 	public static final CustomFieldDescriptorFactory<Status, MutableString> STATUS_CFDF = new AbstractCustomFieldDescriptorFactory<Status, MutableString>("sil.adapters.cf.status", "Status -> string", "Translates to a string value(status name)") {
 		public FieldDescriptor<Status, MutableString> createDescriptor(final Issue issue, final CustomField cf) {
 			return IssueFields.STATUS_DESCRIPTOR;
 		}
 	};
 	
 	public static final CustomFieldDescriptorFactory<Resolution, MutableString> RESOLUTION_CFDF = new AbstractCustomFieldDescriptorFactory<Resolution, MutableString>("sil.adapters.cf.resolution", "Resolution -> string", "Translates to a string value(resolution name)") {
 		public FieldDescriptor<Resolution, MutableString> createDescriptor(final Issue issue, final CustomField cf) {
 			return IssueFields.RESOLUTION_DESCRIPTOR;
 		}
 	};
 	
 	public static final CustomFieldDescriptorFactory<Collection<Attachment>, KeyableArraySILObject<MutableString>> ATTACHMENTS_CFDF = new AbstractCustomFieldDescriptorFactory<Collection<Attachment>, KeyableArraySILObject<MutableString>>("sil.adapters.cf.attachments", "Attachments[] -> string[]",
 			"Translated to a string array(attachments paths)") {
 		public FieldDescriptor<Collection<Attachment>, KeyableArraySILObject<MutableString>> createDescriptor(final Issue issue, final CustomField cf) {
 			return IssueFields.ATTACHMENTS_DESCRIPTOR;
 		}
 	};
 	
 	/**
 	 * Creates a new ComponentsCFDescriptor per issue and field, unlike the shared descriptors used
 	 * by the status, resolution and attachments factories above.
 	 */
 	public static final CustomFieldDescriptorFactory<Collection<ProjectComponent>, KeyableArraySILObject<MutableString>> COMPONENTS_CFDF = new AbstractCustomFieldDescriptorFactory<Collection<ProjectComponent>, KeyableArraySILObject<MutableString>>("sil.adapters.cf.components",
 			"Components[] -> string[]", "Translates to a string array(components name)") {
 		public FieldDescriptor<Collection<ProjectComponent>, KeyableArraySILObject<MutableString>> createDescriptor(final Issue issue, final CustomField cf) {
 			return new ComponentsCFDescriptor(issue, cf);
 		}
 	};
 	
 	/**
 	 * The array factories from here on are all put into adapterFactories, so a properties entry
 	 * can select them; among them only this one is also bound to a built-in type key.
 	 */
 	public static final CustomFieldDescriptorFactory<Collection<String>, KeyableArraySILObject<MutableString>> STRING_ARRAY_CFDF = new AbstractCustomFieldDescriptorFactory<Collection<String>, KeyableArraySILObject<MutableString>>("sil.adapters.cf.string_array",
 			"Collection(String) -> string []", "Translates to a string array.") {
		public FieldDescriptor<Collection<String>, KeyableArraySILObject<MutableString>> createDescriptor(final Issue issue, final CustomField cf) {
			return IssueFields.STRING_ARRAY_DESCRIPTOR;
		}
	};
	
	public static final CustomFieldDescriptorFactory<Collection<Number>, KeyableArraySILObject<MutableDouble>> NUMBER_ARRAY_CFDF = new AbstractCustomFieldDescriptorFactory<Collection<Number>, KeyableArraySILObject<MutableDouble>>("sil.adapters.cf.number_array",
 			"Number[] -> number[]", "Translates a collection of numbers to a number array.") {
		public FieldDescriptor<Collection<Number>, KeyableArraySILObject<MutableDouble>> createDescriptor(final Issue issue, final CustomField cf) {
			return IssueFields.GENERIC_NUMBER_ARRAY_DESCRIPTOR;
		}
	};

	public static final CustomFieldDescriptorFactory<Collection<Boolean>, KeyableArraySILObject<MutableBoolean>> BOOLEAN_ARRAY_CFDF = new AbstractCustomFieldDescriptorFactory<Collection<Boolean>, KeyableArraySILObject<MutableBoolean>>("sil.adapters.cf.boolean_array",
 			"Boolean[] -> boolean[]", "Translates to a boolean array.") {
		public FieldDescriptor<Collection<Boolean>, KeyableArraySILObject<MutableBoolean>> createDescriptor(final Issue issue, final CustomField cf) {
			return IssueFields.BOOLEAN_ARRAY_DESCRIPTOR;
		}
	};

	public static final CustomFieldDescriptorFactory<Collection<Timestamp>, KeyableArraySILObject<MutableDate>> DATE_ARRAY_CFDF = new AbstractCustomFieldDescriptorFactory<Collection<Timestamp>, KeyableArraySILObject<MutableDate>>("sil.adapters.cf.date_array",
 			"Date[] -> date[]", "Translates a collection of dates to a date array.") {
		public FieldDescriptor<Collection<Timestamp>, KeyableArraySILObject<MutableDate>> createDescriptor(final Issue issue, final CustomField cf) {
			return IssueFields.TIMESTAMP_ARRAY_DESCRIPTOR;
		}
	};

	public static final CustomFieldDescriptorFactory<Collection<Long>, KeyableArraySILObject<MutableLong>> INTERVAL_ARRAY_CFDF = new AbstractCustomFieldDescriptorFactory<Collection<Long>, KeyableArraySILObject<MutableLong>>("sil.adapters.cf.interval_array",
 			"Interval[] -> interval[]", "Translates a collection of intervals to an interval array.") {
		public FieldDescriptor<Collection<Long>, KeyableArraySILObject<MutableLong>> createDescriptor(final Issue issue, final CustomField cf) {
			return IssueFields.INTERVAL_ARRAY_DESCRIPTOR;
		}
	};

	/**
	 * Returns the map object itself, not a copy, so changes made by a caller alter which factory
	 * keys the properties file can resolve.
	 */
	public static Map<String, CustomFieldDescriptorFactory> getAllAdapterFactories() {
		return adapterFactories;
	}

	/**
	 * Declared after all the factory constants on purpose: static initializers run in source
	 * order, so the static block below sees non-null factories; moving this field or the block
	 * above them would store nulls.
	 */
	private static Map<String, CustomFieldDescriptorFactory> kSTDescriptors = new HashMap<String, CustomFieldDescriptorFactory>();
	/**
	 * Filled in the static block, keyed by each factory's getKey value.
	 */
	private static Map<String, CustomFieldDescriptorFactory> adapterFactories;

	static {
		// Standard JIRA custom fields ----------------------------------
		kSTDescriptors.put("com.atlassian.jira.plugin.system.customfieldtypes:datetime", DATE_CFDF);
		// The date-time and date picker types share DATE_CFDF, so both yield a date value.
		kSTDescriptors.put("com.atlassian.jira.plugin.system.customfieldtypes:datepicker", DATE_CFDF);
		kSTDescriptors.put("com.atlassian.jira.plugin.system.customfieldtypes:float", NUMBER_CFDF);
		kSTDescriptors.put("com.atlassian.jira.plugin.system.customfieldtypes:url", STRING_CFDF);
		kSTDescriptors.put("com.atlassian.jira.plugin.system.customfieldtypes:userpicker", USER_CFDF);
		kSTDescriptors.put("com.atlassian.jira.plugin.system.customfieldtypes:grouppicker", GROUP_CFDF);
		// Multi-value option types map to the array factory, while the single-choice types just
		// below map to OPTION_CFDF.
		kSTDescriptors.put("com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes", MULTI_OPTION_CFDF);
		kSTDescriptors.put("com.atlassian.jira.plugin.system.customfieldtypes:multiselect", MULTI_OPTION_CFDF);
		kSTDescriptors.put("com.atlassian.jira.plugin.system.customfieldtypes:radiobuttons", OPTION_CFDF);
		kSTDescriptors.put("com.atlassian.jira.plugin.system.customfieldtypes:select", OPTION_CFDF);
		kSTDescriptors.put("com.atlassian.jira.plugin.system.customfieldtypes:textfield", STRING_CFDF);
		kSTDescriptors.put("com.atlassian.jira.plugin.system.customfieldtypes:textarea", STRING_CFDF);
		kSTDescriptors.put("com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker", GROUP_ARRAY_CFDF);
		kSTDescriptors.put("com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker", USER_ARRAY_CFDF);
		kSTDescriptors.put("com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect", CASCADE_CFDF);
		kSTDescriptors.put("com.atlassian.jira.plugin.system.customfieldtypes:labels", LABELS_CFDF);
		kSTDescriptors.put("com.atlassian.jira.plugin.system.customfieldtypes:version", MULTIVERSION_CFDF);
		kSTDescriptors.put("com.atlassian.jira.plugin.system.customfieldtypes:multiversion", MULTIVERSION_CFDF);
		kSTDescriptors.put("com.atlassian.jira.plugin.system.customfieldtypes:project", PROJECT_GV_CFDF);
		// End standard JIRA custom fields ------------------------------

		// JIRA toolkit custom fields -----------------------------------
		kSTDescriptors.put("com.atlassian.jira.toolkit:participants", USER_ARRAY_CFDF);
		// Toolkit fields map to plain scalar factories; the lastupdaterorcommenter type yields a
		// user key through USER_CFDF, but lastusercommented yields a string through STRING_CFDF.
		kSTDescriptors.put("com.atlassian.jira.toolkit:lastusercommented", STRING_CFDF);
		kSTDescriptors.put("com.atlassian.jira.toolkit:dayslastcommented", INTERVAL_CFDF);
		kSTDescriptors.put("com.atlassian.jira.toolkit:message", STRING_CFDF);
		kSTDescriptors.put("com.atlassian.jira.toolkit:viewmessage", STRING_CFDF);
		kSTDescriptors.put("com.atlassian.jira.toolkit:velocitymessage", STRING_CFDF);
		kSTDescriptors.put("com.atlassian.jira.toolkit:velocityviewmessage", STRING_CFDF);
		kSTDescriptors.put("com.atlassian.jira.toolkit:userproperty", STRING_CFDF);
		kSTDescriptors.put("com.atlassian.jira.toolkit:lastupdaterorcommenter", USER_CFDF);
		// The toolkit attachments and comments types yield numbers through NUMBER_CFDF, not the
		// attachment array factory.
		kSTDescriptors.put("com.atlassian.jira.toolkit:attachments", NUMBER_CFDF);
		kSTDescriptors.put("com.atlassian.jira.toolkit:comments", NUMBER_CFDF);
		kSTDescriptors.put("com.atlassian.jira.toolkit:reporterdomain", STRING_CFDF);
		kSTDescriptors.put("com.atlassian.jira.toolkit:assigneedomain", STRING_CFDF);
		kSTDescriptors.put("com.atlassian.jira.toolkit:resolveddate", DATE_CFDF);
		// End JIRA toolkit custom fields -------------------------------

		// Database custom fields ---------------------------------------
		kSTDescriptors.put("com.dorrizo.jira.plugins.databasecf:databaseinput", DATABASE_CFDF);
		// The child input type maps to STRING_CFDF, not to the DATABASE_CFDF used by the parent
		// input type.
		kSTDescriptors.put("com.dorrizo.jira.plugins.databasecf:databasechildinput", STRING_CFDF);
		kSTDescriptors.put("com.dorrizo.jira.plugins.databasecf:datatable-field", DATATABLE_CFDF);
		// End Database custom fields -----------------------------------

		// Own custom fields --------------------------------------------
		kSTDescriptors.put("com.dorrizo.jira.plugins.keplercf:intervalcf", INTERVAL_CF_CFDF);
		// Of the plugin's own types, the interval type uses the Double-based interval factory and
		// the logger type the string array factory.
		kSTDescriptors.put("com.dorrizo.jira.plugins.keplercf:silscriptcf", STRING_CFDF);
		kSTDescriptors.put("com.dorrizo.jira.plugins.keplercf:kloggercf", STRING_ARRAY_CFDF);
		kSTDescriptors.put("com.dorrizo.jira.plugins.keplercf:regexcf", STRING_CFDF);	
		// End own custom fields ----------------------------------------
		
		// Own user pickers ---------------------------------------------
		kSTDescriptors.put("com.dorrizo.jira.plugins.usergrouppicker:kgrp_userpicker", USER_CFDF);
		// Both user picker types are treated as a single user and yield a user key.
		kSTDescriptors.put("com.dorrizo.jira.plugins.usergrouppicker-pro:siluserpicker", USER_CFDF);
		// End own user pickers -----------------------------------------

		adapterFactories = new HashMap<String, CustomFieldDescriptorFactory>();

		// The keys stored here are the first constructor argument of each factory, and those keys
		// are the values a cfmapping.properties entry must use.
		adapterFactories.put(CASCADE_CFDF.getKey(), CASCADE_CFDF);

		adapterFactories.put(STRING_CFDF.getKey(), STRING_CFDF);
		adapterFactories.put(NUMBER_CFDF.getKey(), NUMBER_CFDF);
		adapterFactories.put(BOOLEAN_CFDF.getKey(), BOOLEAN_CFDF);
		adapterFactories.put(DATE_CFDF.getKey(), DATE_CFDF);
		adapterFactories.put(INTERVAL_CFDF.getKey(), INTERVAL_CFDF);
		adapterFactories.put(GROUP_CFDF.getKey(), GROUP_CFDF);
		adapterFactories.put(USER_CFDF.getKey(), USER_CFDF);

		adapterFactories.put(BOOLEAN_ARRAY_CFDF.getKey(), BOOLEAN_ARRAY_CFDF);
		adapterFactories.put(STRING_ARRAY_CFDF.getKey(), STRING_ARRAY_CFDF);
		adapterFactories.put(MULTI_OPTION_CFDF.getKey(), MULTI_OPTION_CFDF);
		adapterFactories.put(OPTION_CFDF.getKey(), OPTION_CFDF);
		adapterFactories.put(USER_ARRAY_CFDF.getKey(), USER_ARRAY_CFDF);
		adapterFactories.put(GROUP_ARRAY_CFDF.getKey(), GROUP_ARRAY_CFDF);

		adapterFactories.put(INTERVAL_ARRAY_CFDF.getKey(), INTERVAL_ARRAY_CFDF);
		adapterFactories.put(NUMBER_ARRAY_CFDF.getKey(), NUMBER_ARRAY_CFDF);
		adapterFactories.put(DATE_ARRAY_CFDF.getKey(), DATE_ARRAY_CFDF);

		adapterFactories.put(LABELS_CFDF.getKey(), LABELS_CFDF);
		
		// Putting the default here lets a properties entry force DEFAULT_CFDF for a type by naming
		// sil.adapters.cf.default.
		adapterFactories.put(DEFAULT_CFDF.getKey(), DEFAULT_CFDF);
	}
}
