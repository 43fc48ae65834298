/*
 * Template resource whose content is an in-memory string rather than a named resource, so getName
 * returns null. getContent encodes the string as UTF-8 on each call. setContent decodes a stream
 * as UTF-8 into a new string that replaces the old one and closes the input afterwards.
 */
package com.dorrizo.common.template;

import com.dorrizo.common.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class NullTemplateResource implements TemplateResource {

	private String type;
	private String value;
	private Template parent;

	public NullTemplateResource(String type, String value) {
		this.type = type;
		this.value = value;
	}

	public NullTemplateResource(String type, String value, Template parent) {
		this.type = type;
		this.value = value;
		this.parent = parent;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public InputStream getContent() throws IOException {
		return new ByteArrayInputStream(value.getBytes(Charset.forName("UTF-8")));
	}

	@Override
	public void setContent(InputStream cnt) throws IOException {
		// available() only sizes the buffer at first; the whole stream is copied whatever it
		// reports.
		try (CharArrayWriter os = new CharArrayWriter(cnt.available())) {
			FileUtils.copy(new InputStreamReader(cnt, Charset.forName("UTF-8")), os);
			value = os.toString();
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
