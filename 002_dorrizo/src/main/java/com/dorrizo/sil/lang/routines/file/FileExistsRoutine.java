/*
 * Implements a script routine that checks whether a path names an existing entry of one kind and
 * returns a boolean. One class serves two checks: the directory flag given at construction chooses
 * between testing for a directory and testing for a regular file.
 */
package com.dorrizo.sil.lang.routines.file;

import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileExistsRoutine extends AbstractRoutine<MutableBoolean> {

	private static final Log LOG = LogFactory.getLog(FileExistsRoutine.class);
	// path
	private static SILType[] types = new SILType[]{TypeInst.STRING};

	/**
	 * Fixed per instance: true makes the routine test for a directory, false for a regular file.
	 */
	private boolean directory;
	
	public FileExistsRoutine(String name, boolean directory){
		super(name, types, false);
		this.directory = directory;
	}
	
	@Override
	public SILValue<MutableBoolean> executeRoutine(SILContext ctx, List<SILValue> params){
		String filePath = params.get(0).toStringValue();
		if(StringUtils.trim(filePath) == null)
		{
			LOG.error("Invalid file path.");
			return SILValueFactory.bool(false);
		}
		
		File f = SILUtils.resolveNewFile(ctx, filePath);
		
		if(directory)
			return SILValueFactory.bool(f.exists() && f.isDirectory());
		
		// A path that exists but is neither a regular file nor a directory returns false in both
		// modes.
		return SILValueFactory.bool(f.exists() && f.isFile());
	}

	@Override
	public String getParams(){
		return "(path_to_file)";
	}

	@Override
	public SILType<MutableBoolean> getReturnType(){
		return TypeInst.BOOLEAN;
	}
}
