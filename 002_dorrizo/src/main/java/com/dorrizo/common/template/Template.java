/*
 * Describes one installable template: its key, description text, required input names, resources
 * and string parameters, as collected by TemplateBuilder. The collection getters return
 * unmodifiable views over the collections passed to the constructor, so callers can't change a
 * template through them.
 */
package com.dorrizo.common.template;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Template {

	private String key;
	private String description;
	private Set<String> inputs;
	private List<TemplateResource> resources;
	private Map<String, String> params;

	public Template(String key, String description, Set<String> inputs,
			List<TemplateResource> resources, Map<String, String> params) {
		this.key = key;
		this.description = description;
		this.inputs = inputs;
		this.resources = resources;
		this.params = params;
	}

	public String getKey() {
		return key;
	}

	public String getDescription() {
		return description;
	}

	public Set<String> getRequiredInputs() {
		return Collections.unmodifiableSet(inputs);
	}

	public List<TemplateResource> getResources() {
		return Collections.unmodifiableList(resources);
	}

	/**
	 * Returns null both for an absent name and for a name mapped to null; hasParameter tells the
	 * two apart.
	 */
	public String getParameter(String name) {
		return params.get(name);
	}

	public boolean hasParameter(String name) {
		return params.containsKey(name);
	}

}
