/*
 * A script routine that trims its single string argument through the project StringUtils helper.
 * It never returns a null-backed value, falling back to an empty string. With debug logging on, it
 * logs the text before and after trimming, wrapped in >> << so that leading and trailing
 * whitespace can be seen.
 */
package com.dorrizo.sil.lang.routines.string;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StringTrimRoutine extends AbstractRoutine<MutableString> {
	private static SILType[] types = { TypeInst.STRING, };
	private static final Log LOG = LogFactory.getLog(StringTrimRoutine.class);

	public StringTrimRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
		String str = params.get(0).toStringValue();

		if (LOG.isDebugEnabled())
			LOG.debug(String.format("Trimming string >>%s<<", str));

		// The helper's result may be null, for example when the input string is null, which is why
		// the check follows.
		str = StringUtils.trim(str);
		if (LOG.isDebugEnabled())
			LOG.debug(String.format("Trimmed string is >>%s<<", str));
		// A null result becomes "", so callers always get a string value.
		return SILValueFactory.string(str != null ? str : "");
	}

	@Override
	public String getParams() {
		return "(str)";
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}
}
