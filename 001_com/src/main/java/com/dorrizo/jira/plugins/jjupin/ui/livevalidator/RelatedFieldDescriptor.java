/*
 * Describes a field for JAXB output as the name it was given, the id it resolves to, and the JS
 * type key looked up for that id.
 */
package com.dorrizo.jira.plugins.jjupin.ui.livevalidator;

import com.atlassian.jira.issue.fields.CustomField;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.CustomFieldDescriptorRegistry;
import com.dorrizo.jira.plugins.jjupin.livevalidator.JsFieldDescriptorRegistry;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://xmlns.example/plugins/jjupin", name = "RelatedFieldDescriptor")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class RelatedFieldDescriptor {
    @XmlElement
    public String originalName;
    @XmlElement
    public String name;
    @SuppressWarnings("unused")
    @XmlElement
    public String type;

    public RelatedFieldDescriptor(final String field) {
        this.originalName = field;
        String realField = field;
        // Blank or null names skip the registry lookup and are kept unchanged as the resolved
        // name.
        if (StringUtils.trim(realField) != null) {
            // When the registry finds a custom field for the name, its id replaces the name;
            // otherwise the name passed in is used as is.
            final CustomField cf = CustomFieldDescriptorRegistry.getCustomField(field);
            if (cf != null) {
                realField = cf.getId();
            }
        }
        this.name = realField;
        // The type is looked up on the resolved id, not on the original name, so a custom field's
        // type follows its id.
        this.type = JsFieldDescriptorRegistry.getJsType(realField).getKey();
    }
}
