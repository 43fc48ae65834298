/*
 * Template resource for text. Content is read from a named resource resolved against loaderClazz
 * and, once read or set, cached as a string. Both reading and writing use UTF-8. After caching,
 * getContent re-encodes the cached string instead of opening the resource again.
 */
package com.dorrizo.common.template;

import com.dorrizo.common.util.FileUtils;
import com.dorrizo.common.util.ResourceUtils;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

public class TextTemplateResource implements TemplateResource {

	public static final String DEFAULT_CHARSET_NAME = "UTF-8";

	private String key;
	private String resourceName;
	private String content;
	private Class<?> loaderClazz;
	private Template parent;

	public TextTemplateResource(String key, String resourceName, Class<?> loaderClazz) {
		this.key = key;
		this.resourceName = resourceName;
		this.loaderClazz = loaderClazz;
	}

	public TextTemplateResource(String key, String resourceName, Class<?> loaderClazz, Template parent) {
		this.key = key;
		this.resourceName = resourceName;
		this.loaderClazz = loaderClazz;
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
		if (content == null) {
			return ResourceUtils.getAsInputStream(resourceName, loaderClazz);
		} else {
			return new ByteArrayInputStream(getContentAsString().getBytes(Charset.forName(DEFAULT_CHARSET_NAME)));
		}
	}

	/**
	 * The first call reads the resource through getContent, which at that point still streams from
	 * the resource, and caches the text; later calls return the cache. Read failures are rethrown
	 * as an unchecked TemplateException.
	 */
	public String getContentAsString() {
		if (content == null) {
			try (Reader reader = new InputStreamReader(getContent(), DEFAULT_CHARSET_NAME)) {
				try (Writer writer = new CharArrayWriter()) {
					FileUtils.copy(reader, writer);
					writer.flush();
					content = writer.toString();
				}
			} catch (IOException e) {
				throw new TemplateException("Failed to read content", e);
			}
		}
		return content;
	}

	@Override
	public void setContent(InputStream cnt) throws IOException {
		// available() only sizes the buffer; the whole stream is decoded, and cnt is closed in
		// finally even when copying fails.
		try (CharArrayWriter os = new CharArrayWriter(cnt.available())) {
			FileUtils.copy(new InputStreamReader(cnt, Charset.forName(DEFAULT_CHARSET_NAME)), os);
			content = os.toString();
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

	/**
	 * Replaces the cached text directly; passing null makes the next read go back to the named
	 * resource.
	 */
	public void setContent(String cnt) {
		this.content = cnt;
	}

}
