/*
 * Singleton struct type for a process result: a NUMBER code followed by STRING output and error
 * streams, kept in insertion order.
 */
package com.dorrizo.sil.lang.type;

import com.dorrizo.sil.lang.SILType;

import java.util.LinkedHashMap;
import java.util.Map;

public class SystemResultSILType extends DefaultStructSILType {
	
	public static final String NAME = "SystemResult";
	
	public static final String CODE = "code";
	
	public static final String OUTPUT_STREAM = "outputStream";
	
	public static final String ERROR_STREAM = "errorStream";
	
	private static final Map<String, SILType> FIELDS = new LinkedHashMap<>();
	static {
		FIELDS.put(CODE, TypeInst.NUMBER);
		FIELDS.put(OUTPUT_STREAM, TypeInst.STRING);
		FIELDS.put(ERROR_STREAM, TypeInst.STRING);
	}
	
	/**
	 * Declared after the static block, so FIELDS is already filled when the constructor passes it
	 * to the superclass.
	 */
	public static final SystemResultSILType INSTANCE = new SystemResultSILType();
	
	public static SystemResultSILType getInstance() {
		return INSTANCE;
	}
	
	private SystemResultSILType() {
		super(NAME, FIELDS);
	}

}
