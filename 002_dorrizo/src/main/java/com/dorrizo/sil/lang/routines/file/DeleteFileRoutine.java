/*
 * Implements a script routine that deletes one regular file named by a path string and returns
 * whether the deletion happened. The path goes through SILUtils.resolveFile; a null result or a
 * missing file yields false, and directories are refused.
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

public class DeleteFileRoutine extends AbstractRoutine<MutableBoolean> {

	private static final Log LOG = LogFactory.getLog(DeleteFileRoutine.class);
	// path
	private static SILType[] types = new SILType[]{TypeInst.STRING};

	public DeleteFileRoutine(String name){
		super(name, types, false);
	}
	
	@Override
	public SILValue<MutableBoolean> executeRoutine(SILContext ctx, List<SILValue> params){
		String filePath = params.get(0).toStringValue();
		if(StringUtils.trim(filePath) == null)
		{
			LOG.error("Invalid file path.");
			return SILValueFactory.bool(false);
		}
		
		// Unlike the lookup used by the create routines, this one can return null, so f must be
		// null-checked before any method is called on it.
		File f = SILUtils.resolveFile(ctx, filePath, false);
		
		if(f != null && f.exists()){
			if(f.isDirectory()){
				LOG.error("Path is a directory. Aborting.");
				return SILValueFactory.bool(false);
			}
				
			// The result of File.delete is passed straight back, so a file that exists but cannot
			// be removed yields false.
			return SILValueFactory.bool(f.delete());
		}
		
		return SILValueFactory.bool(false);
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
