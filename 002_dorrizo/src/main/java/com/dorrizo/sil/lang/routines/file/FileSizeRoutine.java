/*
 * Implements a script routine that returns the size in bytes of a regular file as a script number.
 * The value -1 marks each failure: a blank path, a missing path, or a directory.
 */
package com.dorrizo.sil.lang.routines.file;

import com.dorrizo.common.util.MutableDouble;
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

public class FileSizeRoutine extends AbstractRoutine<MutableDouble> {
	private static final Log LOG = LogFactory.getLog(FileSizeRoutine.class);
	
	// path
	private static SILType[] types = new SILType[]{TypeInst.STRING};

	public FileSizeRoutine(String name){
		super(name, types, false);
	}
	
	@Override
	protected SILValue<MutableDouble> executeRoutine(SILContext ctx, List<SILValue> params){
		String filePath = params.get(0).toStringValue();
		if(StringUtils.trim(filePath) == null){
			LOG.error("Invalid file path.");
			// -1 cannot be a real length, so callers can tell a failure from an empty file, whose
			// size is 0.
			return SILValueFactory.number(-1);
		}
		
		File f = SILUtils.resolveNewFile(ctx, filePath);
		
		if(f.exists()){
			if(f.isDirectory()){
				LOG.error("Path is a directory. Aborting.");
				return SILValueFactory.number(-1);
			}
			
			// The exists check above matters because File.length also returns 0 for a missing
			// path, which would hide the failure.
			return SILValueFactory.number(f.length());
		}
		
		return SILValueFactory.number(-1);
	}

	@Override
	public String getParams(){
		return "(path_to_file)";
	}

	@Override
	public SILType<MutableDouble> getReturnType(){
		return TypeInst.NUMBER;
	}
}
