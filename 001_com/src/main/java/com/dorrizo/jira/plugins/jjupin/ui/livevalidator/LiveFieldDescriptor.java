/*
 * Serializable description of one hook sent to the browser: the watched field, its JavaScript type
 * key from JsFieldDescriptorRegistry, the events that trigger it, and the names of its related
 * fields.
 */
package com.dorrizo.jira.plugins.jjupin.ui.livevalidator;

import com.dorrizo.jira.plugins.jjupin.livevalidator.Hook;
import com.dorrizo.jira.plugins.jjupin.livevalidator.JsFieldDescriptorRegistry;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace="http://jira.dorrizo.com/plugins/jjupin", name="LiveFieldDescriptor")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class LiveFieldDescriptor {
	@XmlElement
	public String field;
	
	@XmlElement
	public String jsType;
	
	@XmlElement
	public List<String> events;
	
	@XmlElement
	public List<RelatedFieldDescriptor> dependentFields;
	
	public LiveFieldDescriptor(Hook h) {
		// For instant hooks, field, jsType and events stay null and only dependentFields is
		// filled.
		if (!h.isInstantHook()) {
		field = h.getField();
		jsType = JsFieldDescriptorRegistry.getJsType(h.getField()).getKey();
		events = h.getEvents();
		}
		// Always a non-null list, empty when the hook has no related fields.
		dependentFields = new ArrayList<RelatedFieldDescriptor>();
		if (h.getRelatedFields() != null) {
			for (String depField : h.getRelatedFields()) {
				dependentFields.add(new RelatedFieldDescriptor(depField));
			}
		}
		
	}
}
