/*
 * Contract for one piece of a template: a type that selects its action chain, a name, readable and
 * replaceable content, and the owning template.
 */
package com.dorrizo.common.template;

import java.io.IOException;
import java.io.InputStream;

public interface TemplateResource {

	public String getType();

	public String getName();

	public InputStream getContent() throws IOException;

	public void setContent(InputStream cnt) throws IOException;

	public void setParent(Template template);

	public Template getParent();

}
