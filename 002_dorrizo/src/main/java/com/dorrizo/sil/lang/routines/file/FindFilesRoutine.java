/*
 * Implements a script routine that returns, as a script string array, the absolute paths of the
 * files that FileUtils.getDirectoryFiles selects in a directory with a regex. Arguments are
 * trimmed. A null directory, a null or empty pattern, or a path that does not resolve to a
 * directory yields an empty array. It follows the same steps as the directory search but builds
 * its result from a plain String array.
 */
package com.dorrizo.sil.lang.routines.file;

import com.dorrizo.common.util.FileUtils;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FindFilesRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>> {

	private static final Log LOG = LogFactory.getLog(FindFilesRoutine.class);
	
	private static SILType[] types = new SILType[]{ TypeInst.STRING, TypeInst.STRING };

	public FindFilesRoutine(String name){
		super(name, types, false);
	}

	@Override
	public SILValue<KeyableArraySILObject<MutableString>> executeRoutine(SILContext ctx, List<SILValue> params){
		String dir = StringUtils.trim(params.get(0).toStringValue());
		String regex = StringUtils.trim(params.get(1).toStringValue());

		if(dir == null){
			LOG.error("Cannot search in null directory.");
			return createReturnValue(null);
		}

		if(regex == null || regex.equals("")){
			LOG.error("Cannot search null pattern.");
			return createReturnValue(null);
		}

		File directory = SILUtils.resolveFile(ctx, dir, false);

		// A null result from resolveFile and a path that is not a directory both fall through to
		// the error below. The literal replace turns a script value \\d into \d before the search.
		if(directory != null && directory.isDirectory()){
			// Collapse doubled backslashes in the regex
			regex = regex.replace("\\\\", "\\");

			return createReturnValue(FileUtils.getDirectoryFiles(directory, regex));
		}

		LOG.error("Cannot search in non-existent directory.");
		return createReturnValue(null);
	}

	@Override
	public String getParams(){
		return "(directory, regex)";
	}

	/**
	 * A null array, from any failed check, gives the empty value from
	 * SILValueFactory.stringArray(). Otherwise the absolute paths keep the order of the input
	 * array.
	 */
	private SILValue<KeyableArraySILObject<MutableString>> createReturnValue(File files[]){
		if(files == null)
			return SILValueFactory.stringArray();

		List<String> coll = new ArrayList<>();
		for(File f : files){
			coll.add(f.getAbsolutePath());
		}

		return SILValueFactory.stringArray(coll.toArray(new String[coll.size()]));
	}

	@Override
	public SILType<KeyableArraySILObject<MutableString>> getReturnType(){
		return TypeInst.STRING_ARR;
	}

}
