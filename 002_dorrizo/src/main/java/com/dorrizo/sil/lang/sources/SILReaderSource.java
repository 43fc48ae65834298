/*
 * Wraps a reader supplied by the caller as a script source that has no program name and a
 * timestamp of 0.
 */
package com.dorrizo.sil.lang.sources;

import com.dorrizo.common.util.FileUtils;
import com.dorrizo.sil.lang.SILScriptSource;

import java.io.Reader;

public class SILReaderSource implements SILScriptSource {

	private Reader reader;

	public SILReaderSource(Reader reader) {
		this.reader = reader;
	}

	@Override
	public Reader getReader() {
		// The same reader is returned each time, so text that has already been read is not
		// delivered again.
		return reader;
	}

	@Override
	public String getProgramName() {
		return null;
	}

	@Override
	public long getTimestamp() {
		return 0;
	}

	@Override
	public void close() {
		FileUtils.close(reader);
	}
}
