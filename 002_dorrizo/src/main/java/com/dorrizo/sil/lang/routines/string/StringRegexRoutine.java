/*
 * Script routine that reports whether a trimmed string fully matches a trimmed regular expression.
 * A null string, or a null or empty pattern, is logged as an error and gives false. Otherwise the
 * pattern is compiled on every call and applied with matches(), so the whole string must match,
 * not just part of it.
 */
package com.dorrizo.sil.lang.routines.string;

import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StringRegexRoutine extends AbstractRoutine<MutableBoolean> {

	private static final Log LOG = LogFactory.getLog(StringRegexRoutine.class);

	private static SILType[] types = { TypeInst.STRING, TypeInst.STRING };

	public StringRegexRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableBoolean> executeRoutine(SILContext ctx,
			List<SILValue> params) {

		String str = StringUtils.trim(params.get(0).toStringValue());
		String regex = StringUtils.trim(params.get(1).toStringValue());

		if (str == null) {
			LOG.error("Cannot search match for null string.");
			return SILValueFactory.bool(false);
		}

		if (regex == null || regex.equals("")) {
			LOG.error("Cannot search null pattern.");
			return SILValueFactory.bool(false);
		}

		// Each doubled backslash collapses to one, so pattern text \\d+ becomes \d+ before
		// compiling. An invalid pattern makes Pattern.compile throw PatternSyntaxException, which
		// is not caught here.
		regex = regex.replace("\\\\", "\\");
		Pattern pattern = Pattern.compile(regex);

		SILValue<MutableBoolean> ret = SILValueFactory.bool(pattern.matcher(
				str).matches());
		
		if (LOG.isDebugEnabled())
			LOG.debug(String.format("String >>%s<< does%s match regex >>%s<<.",
				str, (ret.toBoolValue() ? "" : " NOT"), regex));
		return ret;
	}

	@Override
	public String getParams() {
		return "(string, regex)";
	}

	@Override
	public SILType<MutableBoolean> getReturnType() {
		return TypeInst.BOOLEAN;
	}
}
