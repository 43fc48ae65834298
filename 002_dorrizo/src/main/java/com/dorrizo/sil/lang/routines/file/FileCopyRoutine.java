/*
 * Implements a script routine that copies one file to a destination path, replacing an existing
 * destination file, and returns whether the copy completed. The source is resolved by
 * SILUtils.resolveFile, which may give null, and the destination by SILUtils.resolveNewFile. An
 * existing destination is checked and deleted before FileUtils.copy runs, and any IOException
 * becomes false.
 */
package com.dorrizo.sil.lang.routines.file;

import com.dorrizo.common.util.FileUtils;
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

public class FileCopyRoutine extends AbstractRoutine<MutableBoolean> {

	private static final Log LOG = LogFactory.getLog(FileCopyRoutine.class);
	// source path, destination path
	private static SILType[] types = new SILType[]{TypeInst.STRING, TypeInst.STRING};

	public FileCopyRoutine(String name){
		super(name, types, false);
	}
	
	@Override
	public SILValue<MutableBoolean> executeRoutine(SILContext ctx, List<SILValue> params){
		String sourcePath = params.get(0).toStringValue();
		String destinationPath = params.get(1).toStringValue();
		if(StringUtils.trim(sourcePath) == null)
		{
			LOG.error("Invalid source path.");
			return SILValueFactory.bool(false);
		}

		if(StringUtils.trim(destinationPath) == null)
		{
			LOG.error("Invalid destination path.");
			return SILValueFactory.bool(false);
		}
		
		try{
			File destination = SILUtils.resolveNewFile(ctx, destinationPath);
			File source = SILUtils.resolveFile(ctx, sourcePath, false);
			
			if(source == null){
				LOG.error(String.format("Could not find source '%s' to copy ", sourcePath));
				return SILValueFactory.bool(false);
			}
			
			if(destination.exists()){
				if(destination.isDirectory()){
					LOG.error("Destination is a directory. Aborting.");
					return SILValueFactory.bool(false);
				}
				
				// Comparing canonical files catches the same file reached through different
				// spellings, such as a relative path or a symbolic link. Without this check, the
				// delete below would remove the source before it could be copied.
				if(source.getCanonicalFile().equals(destination.getCanonicalFile())){
					LOG.error("Source and destination are the same file. Aborting.");
					return SILValueFactory.bool(false);
				}
				
				if(LOG.isDebugEnabled())
					LOG.debug("Destination already exists. Overwriting.");
				
				if(!destination.delete()){
					String msg = "Failed to delete destination file. Aborting.";
					LOG.error(msg);
					return SILValueFactory.bool(false);
				}
			}
	
			// Reached either when the destination did not exist or after it was deleted. The
			// routine returns true only if this call finishes without an IOException.
			FileUtils.copy(source, destination);
		}
		catch(IOException e){
			LOG.error("Unexpected I/O Error.", e);
			return SILValueFactory.bool(false);
		}
		
		return SILValueFactory.bool(true);
	}

	@Override
	public String getParams(){
		return "(path_to_source, path_to_destination)";
	}

	@Override
	public SILType<MutableBoolean> getReturnType(){
		return TypeInst.BOOLEAN;
	}
}
