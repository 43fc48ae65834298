/*
 * Carries a project category's id and name as public fields for JAXB output, used by the REST
 * service to list the categories linked to a configuration.
 */
package com.dorrizo.jira.plugins.jjupin.ui.livevalidator.config;

import com.atlassian.jira.project.ProjectCategory;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://xmlns.example/plugins/jjupin", name = "ProjectCategoryDescriptor")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class ProjectCategoryDescriptor {
    @XmlElement
    public long id;
    @XmlElement
    public String name;

    /**
     * Both values are copied at construction; a null category fails on the first getter.
     */
    public ProjectCategoryDescriptor(ProjectCategory category) {
        this.id = category.getId();
        this.name = category.getName();
    }
}
