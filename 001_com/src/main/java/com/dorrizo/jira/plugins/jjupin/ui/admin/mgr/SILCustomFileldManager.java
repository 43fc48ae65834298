/*
 * Gathers custom field information for the SIL custom field admin page. getCustomfields maps each
 * custom field type key to the names of the fields that use that type. It also rebuilds
 * infoMapping, which pairs each type key with a CFDescriptorMapping. That mapping lists the
 * descriptor factories the type can use and notes whether the type is registered. getMapping
 * builds the mapping on first use and otherwise returns the last map built.
 */
package com.dorrizo.jira.plugins.jjupin.ui.admin.mgr;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.dorrizo.jira.commons.ivm.CustomFieldDescriptorFactory;
import com.dorrizo.jira.commons.ivm.CustomFieldDescriptorRegistry;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.kconfig.PluginConfigurationService;
import com.dorrizo.jira.plugins.commons.admin.GeneralParameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SILCustomFileldManager extends GeneralParameters {

	private static final long serialVersionUID = -6624832139620411072L;
	/**
	 * Set to null until calculateMapping runs, and replaced as a whole map each time it runs.
	 */
	private Map<String, CFDescriptorMapping> infoMapping;

	public SILCustomFileldManager(PluginConfigurationService pcs) {
		super(pcs);
	}

	public Map<String, List<String>> getCustomfields() {
		Map<String, List<String>> map = new HashMap<String, List<String>>();

		CustomFieldManager cfManager = JiraManagers.getCustomFieldManager();
		// For plugins with Custom Field Types that have no usage we build a list
		// of available custom fields types (including those unused)
		for (Object o : cfManager.getCustomFieldTypes()) {
			if (o instanceof CustomFieldType) {
				CustomFieldType cft = (CustomFieldType) o;
				// Seeding each key with null means types with no fields still appear, with a null
				// value instead of an empty list.
				map.put(cft.getKey(), null);
			}
		}

		// add Existing Custom Fields
		for (CustomField cf : cfManager.getCustomFieldObjects()) {
			// Lists are created only when the first field of a type is found. A type key missing
			// from the seed loop is still added here.
			List<String> cfs = map.get(cf.getCustomFieldType().getKey());
			if (cfs == null) {
				cfs = new ArrayList<String>();
				map.put(cf.getCustomFieldType().getKey(), cfs);
			}
			cfs.add(cf.getName());
		}
		// This refreshes the mapping as a side effect, so getMapping reflects the types present at
		// this call.
		calculateMapping();
		return map;
	}

	/**
	 * @return the mapping (may be empty)
	 */
	public Map<String, CFDescriptorMapping> getMapping() {
		if (infoMapping == null)
			calculateMapping();
		return infoMapping;
	}

	/**
	 * computes the mapping
	 */
	public synchronized void calculateMapping() {
		// A new map is built and assigned before it is filled, so getMapping can see a partly
		// filled map while this runs.
		this.infoMapping = new HashMap<String, CFDescriptorMapping>();
		CustomFieldManager cfManager = JiraManagers.getCustomFieldManager();
		for (Object o : cfManager.getCustomFieldTypes()) {
			if (o instanceof CustomFieldType) {
				CustomFieldType cft = (CustomFieldType) o;
				this.infoMapping.put(cft.getKey(), new CFDescriptorMapping(cft.getKey()));
			}
		}
	}

	/**
	 * Descriptor factories available for a custom field type.
	 */
	public class CFDescriptorMapping {

		private String cfid;
		private List<CustomFieldDescriptorFactory> infos;
		private boolean editable;
		private long selectedIndex;

		/**
		 * @param cfid
		 */
		public CFDescriptorMapping(String cfid) {
			super();
			this.cfid = cfid;
			// cfid must be assigned first, because both calculateInfos and isRegistered read it.
			this.infos = calculateInfos();
			// Registered types are shown as fixed, and only unregistered types can have their
			// factory chosen.
			this.editable = !isRegistered();
			// Index 0 points at the first entry of infos, the type's own factory.
			this.selectedIndex = 0;
		}

		/**
		 * @return the cfid
		 */
		public String getCfid() {
			return cfid;
		}

		/**
		 * @return the editable
		 */
		public boolean isEditable() {
			return editable;
		}

		/**
		 * @return the selectedIndex
		 */
		public long getSelectedIndex() {
			return selectedIndex;
		}

		/**
		 * @return list of CustomFieldDescriptorFactory to choose from
		 */
		public List<CustomFieldDescriptorFactory> getAllInfo() {
			return this.infos;
		}

		/**
		 * Puts the type's own adapter factory first and every other registered factory after it,
		 * skipping the entry whose key matches the first. For example, with a registry holding A,
		 * B and C and a type whose factory is B, the list is B followed by A and C in map order.
		 * When no factory exists for the type, the first element is null and no entry is skipped.
		 */
		private List<CustomFieldDescriptorFactory> calculateInfos() {
			List<CustomFieldDescriptorFactory> infos = new ArrayList<CustomFieldDescriptorFactory>();
			JiraManagers.getCustomFieldManager().getCustomFieldType(this.cfid);
			CustomFieldDescriptorFactory firstCfdf = CustomFieldDescriptorRegistry.getCustomFieldTypeAdapterFactory(cfid);
			infos.add(firstCfdf);
			for (Map.Entry<String, CustomFieldDescriptorFactory> mapEntry : CustomFieldDescriptorRegistry
					.getAllAdapterFactories().entrySet()) {
				if (firstCfdf != null && mapEntry.getKey().equals(firstCfdf.getKey()))
					continue;
				infos.add(mapEntry.getValue());
			}
			return infos;

		}

		private boolean isRegistered() {
			return CustomFieldDescriptorRegistry.isRegisteredCustomField(this.cfid);
		}

	}

}
