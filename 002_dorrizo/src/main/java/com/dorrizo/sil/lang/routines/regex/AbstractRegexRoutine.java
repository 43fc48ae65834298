/*
 * Base for routines that take an input text and a regular expression and read from a match.
 * Subclasses call executeRegExp inside their executeRoutine to get a fresh Matcher, then choose
 * what to return from it. The base fixes the two STRING parameter types and the parameter
 * description. A missing input, a missing pattern and invalid pattern syntax each end in a logged
 * SILException.
 */
package com.dorrizo.sil.lang.routines.regex;

import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractRegexRoutine<T> extends AbstractRoutine<T> {

	private static final Log LOG = LogFactory.getLog(AbstractRegexRoutine.class);

	private static final SILType[] types = { TypeInst.STRING, TypeInst.STRING };

	public AbstractRegexRoutine(String name) {
		super(name, types);
	}

	public Matcher executeRegExp(SILContext context, List<SILValue> params) {

		// Both values pass through StringUtils.trim before use, and a null result from either call
		// stops the routine in the checks below.
		final String input = StringUtils.trim(params.get(0).toStringValue(), false);
		final String regex = StringUtils.trim(params.get(1).toStringValue());

		if (input == null) {
			String msg = "Input text required !";
			LOG.error(msg);
			throw new SILException(msg);
		}
		if (regex == null) {
			String msg = "Regular expression required !";
			LOG.error(msg);
			throw new SILException(msg);
		}
		Pattern p;
		try {
			// The pattern is compiled on every call. A syntax error is rethrown as a SILException
			// carrying the pattern text and the original cause.
			p = Pattern.compile(regex);
		} catch (PatternSyntaxException pse) {
			String msg = String.format("Invalid regular expression %s !", regex);
			LOG.error(msg, pse);
			throw new SILException(msg, pse);
		}

		// No search has run on the returned matcher yet, so callers must call find or matches
		// before reading start, end or group.
		return p.matcher(input);
	}

	@Override
	public String getParams() {
		return "(input, regex)";
	}
}
