/*
 * Reads and changes live field configurations and their bindings to projects and project
 * categories, working through three DAOs (configurations, project bindings, category bindings) and
 * Jira's ProjectManager. Resolving a project's configuration checks a direct project binding first
 * and falls back to the binding of the project's category. Assigning a configuration replaces any
 * existing binding. Binding a category also removes the direct bindings of its projects, so the
 * category's configuration takes effect for them. One lazily created instance is shared through
 * getInstance, and a resolved configuration's script path can be turned into a SIL script source.
 */
package com.dorrizo.jira.plugins.jjupin.livevalidator;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.plugins.jjupin.ofbiz.LiveFieldConfigOfbizImpl;
import com.dorrizo.jira.plugins.jjupin.ofbiz.LiveFieldProjectCategoryConfigOfbizImpl;
import com.dorrizo.jira.plugins.jjupin.ofbiz.LiveFieldProjectConfigOfbizImpl;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.SILScriptSource;
import com.dorrizo.sil.lang.sources.SILFileSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LiveFieldsAccessor {
	
	private static final Log LOG = LogFactory.getLog(LiveFieldsAccessor.class);
	
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully constructed
	 * instance to other threads.
	 */
	private static volatile LiveFieldsAccessor instance;
	
	private final ProjectManager projectManager;
	
	/**
	 * All three DAOs are created with the same "default" argument and hold all persisted state;
	 * the accessor keeps nothing else beyond the project manager.
	 */
	private LiveFieldConfigOfbizImpl configDao = new LiveFieldConfigOfbizImpl("default");
	private LiveFieldProjectConfigOfbizImpl projectConfigDao = new LiveFieldProjectConfigOfbizImpl("default");
	private LiveFieldProjectCategoryConfigOfbizImpl categoryConfigDao = new LiveFieldProjectCategoryConfigOfbizImpl("default");
	
	private LiveFieldsAccessor() { 
		// The project manager is fetched once, when the singleton is created, and reused for all
		// project and category lookups.
		projectManager = JiraManagers.getProjectManager(); 
	}
	
	public static LiveFieldsAccessor getInstance() {
		// The first check avoids locking once the instance exists. The second check, made under
		// the class lock, stops two threads that both saw null from creating two instances.
		if (instance == null) {
			synchronized (LiveFieldsAccessor.class) {
				if (instance == null)
					instance = new LiveFieldsAccessor();
			}
		}
		return instance;
	}
	
	public LiveFieldsConfiguration getConfiguration(String projectKey) {
		// When StringUtils.trim returns null for the key, no lookup is done and no configuration
		// is returned.
		if (StringUtils.trim(projectKey) == null)
			return null;
		// A direct project binding wins over any category binding; the category is consulted only
		// when this finds nothing.
		ProjectConfiguration projConfig = projectConfigDao.getByProjectName(projectKey);
		if (projConfig != null)
			return configDao.getById(projConfig.getLfcfgid());
		
		LOG.debug(String.format("Project %s is not directly bound to any live field configuration. Searching for project category.", projectKey));
		
		return getCategoryConfiguration(projectKey);
	}
	
	/**
	 * Unlike getConfiguration, this looks only at the direct project binding. A null here together
	 * with a non-null getConfiguration means the configuration comes from the project's category.
	 */
	public LiveFieldsConfiguration getProjectConfiguration(String projectKey) {
		if (StringUtils.trim(projectKey) == null)
			return null;
		ProjectConfiguration projConfig = projectConfigDao.getByProjectName(projectKey);
		return projConfig != null ? configDao.getById(projConfig.getLfcfgid()) : null; 
	}
	
	public LiveFieldsConfiguration getCategoryConfiguration(long categoryId) {
		ProjectCategoryConfiguration catConfig = categoryConfigDao.getByCategoryId(categoryId);
		return catConfig != null ? configDao.getById(catConfig.getLfcfgid()) : null;
	}
	
	public LiveFieldsConfiguration getCategoryConfiguration(String projectKey) {
		ProjectCategory category = getCategoryForProject(projectKey);
		if (category == null) {
			LOG.debug(String.format("Project %s is not included in any category", projectKey));
			return null;
		}
		LOG.debug(String.format("Project %s is found in category %s. Searching for associated live field configuration.", projectKey, category.getName()));
		// Category ids are Long objects; the value is unboxed to pick the id-based overload.
		return getCategoryConfiguration(category.getId().longValue());
	}
	
	public LiveFieldsConfiguration getConfiguration(long id) {
		return configDao.getById(id);
	}

	/**
	 * Returns the keys of projects bound directly to the configuration, sorted alphabetically, or
	 * null (not an empty list) when there are none.
	 */
	public List<String> getProjects(long configId) {
		List<ProjectConfiguration> projects = projectConfigDao.getByConfigId(configId);
		if (projects == null || projects.size() == 0)
			return null;
		List<String> ret = new ArrayList<>();
		for (ProjectConfiguration pc : projects) {
			ret.add(pc.getProjectName());
		}
		Collections.sort(ret);
		return ret;
	}
	
	/**
	 * Unlike getProjects, this returns an empty set when nothing matches. It collects project keys
	 * from every category bound to the configuration, skipping categories or project lists Jira
	 * does not return, and the set lists each project once.
	 */
	public Set<String> getProjectsFromCategories(long configId) {
		Set<String> ret = new HashSet<>();
		List<ProjectCategoryConfiguration> categories = categoryConfigDao.getByConfigId(configId);
		if (categories == null || categories.size() == 0)
			return ret;
		for (ProjectCategoryConfiguration pcc : categories) {
			ProjectCategory category = projectManager.getProjectCategoryObject(pcc.getCategoryId());
			if (category == null)
				continue;
			Collection<Project> projects = projectManager.getProjectObjectsFromProjectCategory(category.getId());
			if (projects == null)
				continue;
			for (Project prj : projects) {
				ret.add(prj.getKey());
			}
		}
		return ret;
	}
	
	/**
	 * Groups a category's projects by the configuration they are bound to directly, leaving out
	 * unbound projects and projects bound to configId. Example: a category with A (config 1), B
	 * (config 2) and C (unbound), with configId 2, gives {1=[A]}.
	 */
	public Map<Long, List<String>> getProjectsConfigsForCategory(long categoryId, long configId) {
		Map<Long, List<String>> ret = new HashMap<Long, List<String>>();
		
		ProjectCategory category = projectManager.getProjectCategoryObject(categoryId);
		if (category == null)
			return ret;
		Collection<Project> projects = projectManager.getProjectObjectsFromProjectCategory(category.getId());
		if (projects == null)
			return ret;
		for (Project prj : projects) {
			LiveFieldsConfiguration lfConfig = getProjectConfiguration(prj.getKey());
			if (lfConfig == null || lfConfig.getId() == configId)
				continue;
			List<String> prjs = ret.get(lfConfig.getId());
			if (prjs == null) {
				prjs = new ArrayList<>();
				ret.put(lfConfig.getId(), prjs);
			}
			prjs.add(prj.getKey());
		}
		
		return ret;
	}
	
	/**
	 * Returns the bound categories sorted by name, or null when there are no bindings; the list
	 * can still be empty when Jira finds none of the bound categories.
	 */
	public List<ProjectCategory> getProjectCategories(long configId) {
		List<ProjectCategoryConfiguration> categories = categoryConfigDao.getByConfigId(configId);
		if (categories == null || categories.size() == 0)
			return null;
		List<ProjectCategory> ret = new ArrayList<>();
		for (ProjectCategoryConfiguration pcc : categories) {
			ProjectCategory category = projectManager.getProjectCategoryObject(pcc.getCategoryId());
			if (category == null)
				continue;
			ret.add(category);
		}
		Collections.sort(ret, new Comparator<ProjectCategory>() {
			@Override
			public int compare(ProjectCategory pc1, ProjectCategory pc2) {
				return pc1.getName().compareTo(pc2.getName());
			}
		});
		return ret;
	}
	
	/**
	 * Only the name, description and script path of the argument reach the DAO. The method returns
	 * the object produced by the insert, not the argument.
	 */
	public LiveFieldsConfiguration createConfiguration(LiveFieldsConfiguration config) {
		if (config == null) {
			String msg = "Cannot create null config. What were you thinking?";
			LOG.error(msg);
			throw new LiveFieldsException(msg);
		}
		return configDao.insert(config.getName(), config.getDescription(), config.getSilScriptPath());
	}
	
	public void assignProjectConfiguration(String projectKey, LiveFieldsConfiguration config) {
		if (StringUtils.trim(projectKey) == null) {
			String msg = "Cannot assign config to null project.";
			LOG.error(msg);
			throw new LiveFieldsException(msg);
		}
		// A null config removes the project's direct binding, after which getConfiguration may
		// resolve the project through its category.
		if (config == null) {//no project binding - implicit delete
			if (LOG.isDebugEnabled())
				LOG.debug(String.format("Removing config from project >>%s<<", projectKey));
			projectConfigDao.delete(projectKey);
			return;
		}
		// The existing binding is deleted before the insert, so the new binding replaces the old
		// one rather than being added beside it.
		LiveFieldsConfiguration oldConfig = getProjectConfiguration(projectKey); 
		if (oldConfig != null) {
			if (LOG.isDebugEnabled())
				LOG.debug(String.format("Switching config for project %s from %s to %s", projectKey, oldConfig, config));
			projectConfigDao.delete(projectKey);
		}
		projectConfigDao.insert(projectKey, config.getId());
	}
	
	public void assignProjectCategoryConfiguration(long categoryId, LiveFieldsConfiguration config) {
		// A null config removes the category binding; projects in the category then resolve only
		// through their own direct bindings.
		if (config == null) {//no project category binding - implicit delete
			if (LOG.isDebugEnabled())
				LOG.debug(String.format("Removing config from project category >>%d<<", categoryId));
			categoryConfigDao.delete(categoryId);
			return;
		}
		LiveFieldsConfiguration oldConfig = getCategoryConfiguration(categoryId);
		if (oldConfig != null) {
			if (LOG.isDebugEnabled())
				LOG.debug(String.format("Switching config for project category %d from %s to %s", categoryId, oldConfig, config));
			categoryConfigDao.delete(categoryId);
		}
		// drop the direct project bindings of every project in this category
		Map<Long, List<String>> prjConfigs = getProjectsConfigsForCategory(categoryId, -1L);
		for (Map.Entry<Long, List<String>> entry : prjConfigs.entrySet()) {
			for (String prj : entry.getValue()) {
				projectConfigDao.delete(prj);
			}
		}
		categoryConfigDao.insert(categoryId, config.getId());
	}
	
	/**
	 * A null configuration is ignored rather than reported.
	 */
	public void updateConfiguration(LiveFieldsConfiguration config) {
		if (config == null)
			return;
		configDao.update(config);
	}
	
	/**
	 * Bindings are removed before the configuration itself, so no project or category binding is
	 * left pointing at a deleted configuration.
	 */
	public void deleteConfiguration(long configId) {
		if (LOG.isDebugEnabled())
			LOG.debug(String.format("Deleting configuration %s", configId));
		List<ProjectConfiguration> assoc = projectConfigDao.getByConfigId(configId);
		if (assoc != null && assoc.size() > 0) {
			if (LOG.isDebugEnabled())
				LOG.debug(String.format("Removing existing associations from config %s: %s", configId, assoc));
			for (ProjectConfiguration pc : assoc) {
				projectConfigDao.delete(pc.getProjectName());
			}
		}
		List<ProjectCategoryConfiguration> catAssoc = categoryConfigDao.getByConfigId(configId);
		if (catAssoc != null) {
			for (ProjectCategoryConfiguration pcc : catAssoc) {
				categoryConfigDao.delete(pcc.getCategoryId());
			}
		}
		configDao.delete(configId);
	}
	
	/**
	 * The script path is opened as a file with the charset from the SIL configuration; this method
	 * does not check whether the file exists.
	 */
	public SILScriptSource getScriptSource(LiveFieldsConfiguration config) {
		if (config == null)
			return null;
		return new SILFileSource(
				new File(config.getSilScriptPath()), 
				SilConfigurationProvider.getCharset()
			);
	}
	
	public List<LiveFieldsConfiguration> getAllConfigurations() {
		return configDao.getAllConfigurations();
	}
	
	public Set<LiveFieldsConfiguration> getByPath(String path) {
		return configDao.getByPath(path);
	}
	
	/**
	 * Uses the full resolution of getConfiguration, so a project without a direct binding gets its
	 * category's script.
	 */
	public SILScriptSource getScriptSource(String projectKey) {
		LiveFieldsConfiguration config = getConfiguration(projectKey);
		if (config == null)
			return null;
		return getScriptSource(config);
	}
	
	/**
	 * Looks up the project by key and asks Jira for its category; callers in this class treat a
	 * null result as no category.
	 */
	public ProjectCategory getCategoryForProject(String projectKey) {
		Project project = projectManager.getProjectObjByKey(projectKey);
		return projectManager.getProjectCategoryForProject(project);
	}
}
