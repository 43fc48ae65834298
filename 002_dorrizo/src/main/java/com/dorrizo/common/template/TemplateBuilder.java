/*
 * Collects a template's parts through chained add calls and turns them into a Template with build,
 * which then resets the builder for the next template. Each build hands its current collections to
 * the Template, and init creates new ones, so later additions never reach a template already
 * built.
 */
package com.dorrizo.common.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TemplateBuilder {

	private static final Log LOG = LogFactory.getLog(TemplateBuilder.class);

	private String key;
	private String description;
	private Set<String> inputs;
	private Map<String, String> params;
	private List<TemplateResource> resources;

	private static final String DEFAULT_DESCR = "No description provided.";

	public TemplateBuilder() {
		init();
	}

	public TemplateBuilder addKey(String key) {
		this.key = key;
		return this;
	}

	public TemplateBuilder addDescription(String description) {
		// The first call replaces the default text, because description is still the DEFAULT_DESCR
		// constant itself; later calls append with a space, so "A" then "B" gives "A B".
		this.description = (this.description != null && this.description != DEFAULT_DESCR
				? this.description + " " + description
						: description);
		return this;
	}

	public TemplateBuilder addInput(String inputKey) {
		inputs.add(inputKey);
		return this;
	}

	public TemplateBuilder addResource(TemplateResource resource) {
		resources.add(resource);
		return this;
	}

	public TemplateBuilder addParam(String token, String value) {
		params.put(token, value);
		return this;
	}

	/**
	 * Throws TemplateException when no key was set or no resource was added. Otherwise it links
	 * every resource to the new template as its parent before resetting the builder.
	 */
	public Template build() {
		if (key == null) {
			String msg = "Template key is mandatory, you know ?";
			LOG.error(msg);
			throw new TemplateException(msg);
		}
		if (resources.isEmpty()) {
			String msg = "Empty template; you should have something inside of it, you know ?";
			LOG.error(msg);
			throw new TemplateException(msg);
		}
		Template ret = new Template(key, description, inputs, resources, params);
		for (TemplateResource resource : resources) {
			resource.setParent(ret);
		}
		init();
		return ret;
	}

	private void init() {
		key = null;
		description = DEFAULT_DESCR;
		inputs = new HashSet<String>();
		resources = new ArrayList<TemplateResource>();
		params = new HashMap<String, String>();
	}

}
