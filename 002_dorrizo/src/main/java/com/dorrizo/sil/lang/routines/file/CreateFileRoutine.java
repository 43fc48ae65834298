/*
 * Implements a script routine that creates an empty regular file at a path and reports success as
 * a boolean. Any existing entry, file or directory, makes it fail, so nothing is ever overwritten
 * or truncated. Missing parent directories are created first, and an IOException is logged and
 * turned into false.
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
import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateFileRoutine extends AbstractRoutine<MutableBoolean> {
	private static final Log LOG = LogFactory.getLog(CreateFileRoutine.class);
	
	// path
	private static SILType[] types = new SILType[]{TypeInst.STRING};

	public CreateFileRoutine(String name){
		super(name, types);
	}
	
	@Override
	protected SILValue<MutableBoolean> executeRoutine(SILContext context, List<SILValue> params){
		String filePath = params.get(0).toStringValue();
		if(StringUtils.trim(filePath) == null){
			LOG.error("Invalid file path.");
			return SILValueFactory.bool(false);
		}
		
		File file = SILUtils.resolveNewFile(context, filePath);
		
		// Both branches return false; the directory case only logs a more specific warning.
		if(file.exists()){
			if(file.isDirectory()){
				LOG.warn("File is directory.");
				return SILValueFactory.bool(false);
			}
			
			LOG.warn("File exists.");
			return SILValueFactory.bool(false);
		}
		
		// The result of mkdirs is not checked; if the parents still do not exist, createNewFile
		// below throws IOException, and the catch turns that into false.
		if(!file.getParentFile().exists())
			file.getParentFile().mkdirs();
		
		try{
			// createNewFile returns false if the file appeared between the exists check above and
			// this call.
			return SILValueFactory.bool(file.createNewFile());
		}
		catch(IOException e){
			LOG.error("File IOException", e);
			return SILValueFactory.bool(false);
		}
	}

	@Override
	public SILType<MutableBoolean> getReturnType(){
		return TypeInst.BOOLEAN;
	}

	@Override
	public String getParams(){
		return "(filePath)";
	}
}
