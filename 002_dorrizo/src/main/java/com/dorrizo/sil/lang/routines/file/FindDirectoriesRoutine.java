/*
 * Implements a script routine that returns, as a script string array, the absolute paths of the
 * subdirectories that FileUtils.getDirectoryDirectories selects in a directory with a regex. Both
 * arguments are trimmed. A null directory, a null or empty pattern, or a path that does not
 * resolve to a directory yields an empty array instead of an error.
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
import com.dorrizo.sil.lang.type.obj.GenericArraySILObject;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FindDirectoriesRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>> {

	private static final Log LOG = LogFactory.getLog(FindDirectoriesRoutine.class);
	
	/**
	 * Two string arguments: the directory to search and the regex.
	 */
	private static final SILType[] TYPES = new SILType[]{ TypeInst.STRING, TypeInst.STRING };
	
	public FindDirectoriesRoutine(String name){
		super(name, TYPES);
	}

	@Override
	public SILValue<KeyableArraySILObject<MutableString>> executeRoutine(SILContext context, List<SILValue> params){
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

		File directory = SILUtils.resolveFile(context, dir, false);

		// isDirectory is false for a missing path, so this single test rejects nonexistent paths
		// and regular files alike. The backslash collapse below uses the literal String.replace,
		// so a script value \\d becomes \d.
		if(directory != null && directory.isDirectory()){
			// Collapse doubled backslashes in the regex
			regex = regex.replace("\\\\", "\\");

			return createReturnValue(FileUtils.getDirectoryDirectories(directory, regex));
		}

		LOG.error("Cannot search in non-existent directory.");
		return createReturnValue(null);
	}

	/**
	 * Every return in executeRoutine passes through here. A null array leaves the value from
	 * SILValueFactory.stringArray() unchanged. Otherwise each absolute path is wrapped as a
	 * MutableString, in the order FileUtils produced, and stored as a GenericArraySILObject.
	 */
	private SILValue<KeyableArraySILObject<MutableString>> createReturnValue(File files[]){
		SILValue<KeyableArraySILObject<MutableString>> ret = SILValueFactory.stringArray();

		if(files == null)
			return ret;

		List<MutableString> coll = new ArrayList<>();
		for(File f : files){
			coll.add(new MutableString(f.getAbsolutePath()));
		}

		ret.setValue(new GenericArraySILObject<MutableString>(coll));
		return ret;
	}

	@Override
	public SILType<KeyableArraySILObject<MutableString>> getReturnType(){
		return TypeInst.STRING_ARR;
	}

	@Override
	public String getParams(){
		return "(directory, regex)";
	}
}
