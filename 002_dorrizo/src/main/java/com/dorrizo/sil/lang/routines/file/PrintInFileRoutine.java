/*
 * Appends a value as one text line to a file named by a script, with the path resolved against the
 * script context before writing. executeRoutine screens out null arguments, and printInFile
 * resolves the file and appends to it. Every failure is only logged, so the routine yields an
 * empty string on each path.
 */
package com.dorrizo.sil.lang.routines.file;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrintInFileRoutine extends AbstractRoutine<MutableString> {
	private static final Log LOG = LogFactory.getLog(PrintInFileRoutine.class);
	/**
	 * Parameter types in call order: the path, then the value to write.
	 */
	private static SILType[] types = new SILType[]{TypeInst.STRING, null};

	public PrintInFileRoutine(String name) {
		super(name, types);
	}

	@Override
	public SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
		SILValue vFile = params.get(0);
		SILValue vWhat = params.get(1);
		if (vFile.isNull() || vWhat.isNull()) {
			LOG.error("printInFile: The path or the value to write are NULL. Nothing to do.");
		} else {
			printInFile(ctx, vFile.toStringValue(), vWhat);
		}
		// The empty string comes back whether or not the write happened, so a script cannot tell
		// success from failure by the result.
		return SILValueFactory.string("");
	}

	/**
	 * @see com.dorrizo.sil.lang.AbstractRoutine#getParams()
	 */
	@Override
	public String getParams() {
		return "(filepath, string)";
	}

	private void printInFile(SILContext ctx, String fpath, SILValue value) {
		// A path that StringUtils.trim turns into null is treated as missing, and nothing is
		// written.
		if (value == null || StringUtils.trim(fpath) == null) {
			LOG.error("printInFile: The path or the value to write are NULL. Nothing to do.");
		} else {
			if (LOG.isDebugEnabled()) LOG.debug(String.format("Trying to append to file >>%s<<", fpath));
			File f = SILUtils.resolveNewFile(ctx, fpath);
			// Passing true opens the file in append mode, so earlier content stays.
			// Try-with-resources closes the writer even when append throws.
			try (FileWriter fw = new FileWriter(f, true)) {
				// Each call adds one newline-terminated line; writing abc twice leaves two lines,
				// each reading abc.
				fw.append(value.toStringValue()).append('\n');
			} catch (IOException ex) {
				// The I/O error is logged with its path and swallowed here.
				LOG.error(String.format("Cannot write to file >>%s<<, %s", fpath, ex.getMessage()));
			}
		}
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}
}
