/*
 * Implements a script routine that reports whether any line of a text file contains a match for a
 * regular expression. Each pair of backslashes in the pattern is first collapsed to one. The file
 * is resolved through SILUtils.resolveFile and read line by line, and the first hit returns true.
 * A blank path, a missing file, a directory or an I/O error gives false.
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileContainsRoutine extends AbstractRoutine<MutableBoolean> {

	private static final Log LOG = LogFactory.getLog(FileContainsRoutine.class);
	
	// path, regex
	private static SILType[] types = new SILType[]{TypeInst.STRING, TypeInst.STRING};

	public FileContainsRoutine(String name){
		super(name, types, false);
	}
	
	@Override
	public SILValue<MutableBoolean> executeRoutine(SILContext ctx, List<SILValue> params){
		String filePath = params.get(0).toStringValue();
		String regex = params.get(1).toStringValue();
		if(StringUtils.trim(filePath) == null){
			LOG.error("Invalid file path.");
			return SILValueFactory.bool(false);
		}
		
		if(LOG.isDebugEnabled())
			LOG.debug(String.format("Regex is >>%s<<", regex));
		
		// The Java literals denote a regex that matches two backslash characters and a replacement
		// of one backslash, so a script value a\\d becomes a\d before compiling.
		regex = regex.replaceAll("\\\\\\\\", "\\\\");
		
		if(LOG.isDebugEnabled())
			LOG.debug(String.format("Regex is now >>%s<<", regex));
		
		File f = SILUtils.resolveFile(ctx, filePath, false);
		
		if(f == null || !f.exists() || !f.isFile()){
			LOG.error("File does not exist or is a directory. Aborting.");
			return SILValueFactory.bool(false);
		}
		
		try(BufferedReader reader = new BufferedReader(new FileReader(f))){
			// A malformed pattern throws PatternSyntaxException here; neither catch clause below
			// handles it, so it reaches the caller.
			Pattern pattern = Pattern.compile(regex);
			String currentLine = reader.readLine();
			
			while(currentLine != null){
				Matcher matcher = pattern.matcher(currentLine);
				// Unlike matches, find succeeds on a match anywhere in the line. Because readLine
				// strips line terminators, a pattern cannot match across two lines.
				if(matcher.find()){
					if(LOG.isDebugEnabled())
						LOG.debug(String.format("Found match for %s in line: %s", regex, currentLine));
					
					return SILValueFactory.bool(true);
				}
				
				currentLine = reader.readLine();
			}
			
			return SILValueFactory.bool(false);
		}
		catch(FileNotFoundException e){
			LOG.error("File not found", e);
		}
		catch(IOException ex){
			LOG.error("Exception while checking file content", ex);
		}
		
		return SILValueFactory.bool(false);
	}

	@Override
	public String getParams(){
		return "(path_to_file, regex)";
	}

	@Override
	public SILType<MutableBoolean> getReturnType(){
		return TypeInst.BOOLEAN;
	}
}
