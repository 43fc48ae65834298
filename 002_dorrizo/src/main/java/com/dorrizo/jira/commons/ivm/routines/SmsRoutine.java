/*
 * Sends an SMS through an optional integration class that is loaded by name at run time, and
 * reports the outcome as a boolean. The parameters are checked for null, then sender, phone and
 * text are trimmed. A null phone or text, a missing integration class or any failure of the
 * reflective sendSMS call each return false instead of throwing. Only a completed call returns
 * true.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.ComponentManager;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmsRoutine extends AbstractRoutine<MutableBoolean> {

	private static final Log LOG = LogFactory.getLog(SmsRoutine.class);
	
	private static SILType[] types = new SILType[]{TypeInst.STRING, TypeInst.STRING, TypeInst.STRING};

	public SmsRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableBoolean> executeRoutine(SILContext ctx, List<SILValue> params) {
		// A null entry in the parameter list ends the call before toStringValue could be reached
		// on it.
		for (SILValue param : params) {
			if (param == null) {
				LOG.warn(String.format(
					"At least one of the parameters is null. Will not send sms. Params: %s", params
				));
				return SILValueFactory.bool(false);
			}
		}
		
		String sender = StringUtils.trim(params.get(0).toStringValue());
		String phone = StringUtils.trim(params.get(1).toStringValue());
		String text = StringUtils.trim(params.get(2).toStringValue());
		// A null sender is let through and passed to sendSMS as is.
		if (phone == null || text == null) {			
			LOG.warn("SMS: cannot send an empty SMS or to an empty recipient");
			return SILValueFactory.bool(false);
		}
		
		Class<?> clz;
		try {
			// The class is resolved and initialized through the class loader of ComponentManager,
			// so it must be visible from that loader; catching Throwable also covers linkage
			// errors.
			clz = Class.forName(
				"com.dorrizo.jira.integration.sms.SmsServiceRegistrar", 
				true, 
				ComponentManager.class.getClassLoader()
			);
		} catch (Throwable t) {
			LOG.warn("SMS: no SMS integration found");
			return SILValueFactory.bool(false);
		}
		
		try {
			Method m = clz.getMethod("sendSMS", String.class, String.class, String.class);
			// The target is null, so sendSMS must be a static method that takes three strings.
			m.invoke(null, sender, phone, text);
		} catch (Throwable e) {
			LOG.error(
				String.format("Could not send message >>%s<<; from >>%s<<, destination was >>%s<<", text, sender, phone), 
				e
			);
			return SILValueFactory.bool(false);
		}
		
		return SILValueFactory.bool(true);
	}

	@Override
	public String getParams() {
		return "(senderName, phone, text)";
	}

	@Override
	public SILType<MutableBoolean> getReturnType() {
		return TypeInst.BOOLEAN;
	}

}
