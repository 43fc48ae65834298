/*
 * Template resource for binary data. Content comes from a named resource resolved against
 * loaderClazz until setContent stores replacement bytes in memory; from then on getContent serves
 * those bytes. The type is the key passed in, and TemplateBuilder.build sets the parent template
 * when it is not given here.
 */
package com.dorrizo.common.template;

import com.dorrizo.common.util.FileUtils;
import com.dorrizo.common.util.ResourceUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BinaryTemplateResource implements TemplateResource {

	private String key;
	private String resourceName;
	private byte[] bytes;
	private Class<?> loaderClazz;
	private Template parent;

	public BinaryTemplateResource(String key, String value, Class<?> loaderClazz) {
		this.key = key;
		this.resourceName = value;
		this.loaderClazz = loaderClazz;
		this.bytes = null;
	}

	public BinaryTemplateResource(String key, String value, Class<?> loaderClazz, Template parent) {
		this.key = key;
		this.resourceName = value;
		this.loaderClazz = loaderClazz;
		this.bytes = null;
		this.parent = parent;
	}

	@Override
	public String getType() {
		return key;
	}

	@Override
	public String getName() {
		return resourceName;
	}

	@Override
	public InputStream getContent() throws IOException {
		if (bytes == null) {
			return ResourceUtils.getAsInputStream(resourceName, loaderClazz);
		} else {
			return new ByteArrayInputStream(bytes);
		}
	}

	@Override
	public void setContent(InputStream cnt) throws IOException {
		// available() is only an initial size hint, and the copy reads the whole stream; cnt is
		// closed in finally even if copying fails, and the bytes are stored only after a complete
		// copy.
		try (OutputStream os = new ByteArrayOutputStream(cnt.available())){
			FileUtils.copy(cnt, os, FileUtils.DEFAULT_BUFFER_SIZE);
			bytes = ((ByteArrayOutputStream) os).toByteArray();
		} finally {
			FileUtils.close(cnt);
		}
	}

	@Override
	public void setParent(Template template) {
		this.parent = template;
	}

	@Override
	public Template getParent() {
		return parent;
	}

}
