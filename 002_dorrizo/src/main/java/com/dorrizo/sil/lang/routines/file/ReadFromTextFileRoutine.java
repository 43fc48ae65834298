/*
 * Reads a whole text file named by a script into one string value, using the charset from the
 * configuration provider. The path is resolved through the script context, then checked for
 * existence and for being a directory before reading. Every failure is logged and turned into an
 * empty string, so an empty file and a failed read give the same result.
 */
package com.dorrizo.sil.lang.routines.file;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadFromTextFileRoutine extends AbstractRoutine<MutableString> {
	private static final Log LOG = LogFactory.getLog(ReadFromTextFileRoutine.class);
	private static SILType[] types = new SILType[]{TypeInst.STRING};

	public ReadFromTextFileRoutine(String name) {
		super(name, types, false);
	}

	@Override
	public SILValue<MutableString> executeRoutine(SILContext context, List<SILValue> params) {
		// Only the charset's display name is handed to FileUtils, which looks the encoding up
		// again by that name.
		Charset charset = SilConfigurationProvider.getCharset();

		String filePath = params.get(0).toStringValue();
		// A path that trims to null stops here, before any file resolution is tried.
		if (StringUtils.trim(filePath) == null) {
			LOG.error("Invalid file path.");
			return SILValueFactory.string("");
		}
		// A null result means the path could not be resolved; the final else branch handles that
		// case.
		File f = SILUtils.resolveFile(context, filePath, false);
		if (f != null) {
			if (!f.exists()) {
				LOG.error("File does not exist. Aborting.");
				return SILValueFactory.string("");
			} else {
				if (f.isDirectory()) {
					LOG.error("Path is a directory. Aborting.");
					return SILValueFactory.string("");
				} else {// OK :) go ahead
					try {
						// The entire file is loaded into memory in one call, so a large file
						// yields an equally large string.
						return SILValueFactory.string(
								FileUtils.readFileToString(f, charset.displayName()));
					} catch (IOException e) {
						LOG.error("Error while reading from file. Aborting.");
						return SILValueFactory.string("");
					}
				}
			}
		}
		else {
			LOG.error(String.format("Could not resolve file '%s'. Impossible to read.", filePath));
			return SILValueFactory.string("");
		}
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}

	/**
	 * @see com.dorrizo.sil.lang.AbstractRoutine#getParams()
	 */
	@Override
	public String getParams() {
		return "(path)";
	}
}
