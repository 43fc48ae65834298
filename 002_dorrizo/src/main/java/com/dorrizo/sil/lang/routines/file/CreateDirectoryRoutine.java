/*
 * Implements a script routine that takes one path string and makes sure a directory exists there,
 * returning a boolean script value. The path is resolved against the script context by
 * SILUtils.resolveNewFile. An existing directory counts as success and an existing regular file as
 * failure; otherwise a single directory is created.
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

public class CreateDirectoryRoutine extends AbstractRoutine<MutableBoolean> {

	private static final Log LOG = LogFactory.getLog(CreateDirectoryRoutine.class);
	// path
	private static SILType[] types = new SILType[]{TypeInst.STRING};

	public CreateDirectoryRoutine(String name){
		super(name, types, false);
	}
	
	@Override
	public SILValue<MutableBoolean> executeRoutine(SILContext ctx, List<SILValue> params){
		String filePath = params.get(0).toStringValue();
		// A path for which StringUtils.trim yields null is rejected before the file system is
		// touched.
		if(StringUtils.trim(filePath) == null){
			LOG.error("Invalid file path.");
			return SILValueFactory.bool(false);
		}
		
		SILValue<MutableBoolean> ret = SILValueFactory.bool(false);
		File f = SILUtils.resolveNewFile(ctx, filePath);
		
		if(f.exists()){
			if(f.isFile()){
				LOG.error(String.format("Cannot create directory. A file named >>%s<< already exists.", filePath));
				return SILValueFactory.bool(false);
			}
			else if(f.isDirectory()){
				LOG.info(String.format("A directory named >>%s<< already exists.", filePath));
				return SILValueFactory.bool(true);
			}
		}
		else{
			// File.mkdir creates only the last path element, so a path whose parent directory is
			// missing returns false rather than building the whole chain.
			return SILValueFactory.bool(f.mkdir());
		}
		
		// Reached only when the path exists but is neither a regular file nor a directory, and
		// that case yields false.
		return ret;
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
