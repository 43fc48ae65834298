/*
 * Provides a family of script routines, one per CharMatcher constant, that return true only when
 * every character of a non-empty string passes that constant's test. The constant's name field
 * becomes the routine name. executeRoutine hands the argument's text to checkChars, which stops at
 * the first failing character.
 */
package com.dorrizo.sil.lang.routines.string;

import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

public class StringCharacterCheckRoutine extends AbstractRoutine<MutableBoolean> {

	public enum CharMatcher {
		ALPHA("isAlpha") {
			@Override
			boolean matchChar(char c) {
				return Character.isLetter(c);
			}

		},
		DIGIT("isDigit") {
			@Override
			boolean matchChar(char c) {
				return Character.isDigit(c);
			}
		},
		/**
		 * Also accepts '.', so "v1.2" passes while "v1-2" fails.
		 */
		ALPHANUMERIC("isAlphaNumeric") {
			@Override
			boolean matchChar(char c) {
				// dots are accepted as well
				return Character.isLetterOrDigit(c) || '.' == c;
			}
		},
		LOWER("isLower") {
			@Override
			boolean matchChar(char c) {
				return Character.isLowerCase(c);
			}
		},
		UPPER("isUpper") {
			@Override
			boolean matchChar(char c) {
				return Character.isUpperCase(c);
			}
		};

		String name;

		CharMatcher(String n) {
			name = n;
		}

		abstract boolean matchChar(char c);
	}

	private static SILType[] types = { TypeInst.STRING };

	private CharMatcher matcher;

	public StringCharacterCheckRoutine(CharMatcher matcher) {
		super(matcher.name, types);
		this.matcher = matcher;
	}

	@Override
	protected SILValue<MutableBoolean> executeRoutine(SILContext ctx,
			List<SILValue> params) {

		SILValue val = params.get(0);
		boolean ret = false;
		// A null value, or one whose text is null, yields false rather than an error.
		if (val != null) {
			String s = val.toStringValue();
			if (s != null)
				ret = checkChars(s);
		}

		return SILValueFactory.bool(ret);
	}

	private boolean checkChars(String s) {

		// Empty text is rejected explicitly; without this check the loop would run zero times and
		// return true.
		if (s.length() == 0)
			return false;

		char[] chars = s.toCharArray();

		for (char c : chars) {
			if (!matcher.matchChar(c))
				return false;
		}

		return true;
	}

	@Override
	public String getParams() {
		return "(string)";
	}

	@Override
	public SILType<MutableBoolean> getReturnType() {
		return TypeInst.BOOLEAN;
	}

}
