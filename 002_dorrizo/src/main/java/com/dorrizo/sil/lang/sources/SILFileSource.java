/*
 * Reads script text from a file with a given charset, uses the absolute path as the program name,
 * and uses the file's last-modified time as the timestamp. The reader is opened lazily, and the
 * same reader is returned until close() drops it.
 */
package com.dorrizo.sil.lang.sources;

import com.dorrizo.common.util.FileUtils;
import com.dorrizo.sil.lang.SILScriptSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class SILFileSource implements SILScriptSource {

	/**
	 * Null until the first getReader call, and again after close().
	 */
	private Reader reader = null;
	private File file;
	private Charset cs;

	public SILFileSource(File file, Charset cs) {
		this.file = file;
		this.cs = cs;
	}

	@Override
	public Reader getReader() throws IOException {
		// A new buffered reader opens from the start of the file only when none is cached.
		if (reader == null)
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), cs));
		return reader;
	}

	@Override
	public String getProgramName() {
		return file.getAbsolutePath();
	}

	@Override
	public long getTimestamp() {
		return file.lastModified();
	}

	@Override
	public void close() {
		// Clearing the field lets a later getReader open the file again from the beginning.
		FileUtils.close(reader);
		reader = null;
	}
}
