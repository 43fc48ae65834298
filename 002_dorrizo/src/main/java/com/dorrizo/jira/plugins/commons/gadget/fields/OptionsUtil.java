/*
 * Static parsers that remove tokens from the front of a string queue. One reads a counted list of
 * values; the other reads an optional brace-delimited block of key/value render options. Because
 * both consume what they read, callers run them in sequence on a single queue.
 */
package com.dorrizo.jira.plugins.commons.gadget.fields;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OptionsUtil {

	private static final Log LOG = LogFactory.getLog(OptionsUtil.class);

	private OptionsUtil() {

	}

	public static List<String> getValuesList(Queue<String> values) {
		// The count token is parsed as a double and truncated, so "2.9" gives 2. A non-numeric
		// token throws NumberFormatException, an empty queue yields a null token, and a negative
		// count makes the ArrayList constructor throw.
		final int n = new Double(values.poll()).intValue();
		List<String> options = new ArrayList<>(n);

		// Example: the queue "2" "a" "b" "c" returns [a, b] and leaves "c" for the next parser.
		for (int i = 0; i < n; i++) {
			if (values.isEmpty()) {
				String msg = String.format("Invalid field format. Expecting %s values, but only got %s", n, i);
				LOG.error(msg);
				throw new FieldDefinitionException(msg);
			}
			options.add(values.poll());
		}

		return options;
	}

	/**
	 * Expects {@code values} to contain values in the format <code>'{' 'a' 'b' 'c'..... '}'</code>. <br/>
	 * **expects even number of values.
	 * 
	 * @param values
	 * @return {@code a => b, c => ...}
	 */
	public static Map<String, String> parseRenderOptions(Queue<String> values) {
		Map<String, String> ret = new HashMap<>();

		if (values == null || values.size() == 0) {
			return ret;
		}

		// Without a leading "{" nothing is consumed and an empty map is returned, so the tokens
		// remain in the queue.
		String next = values.peek();
		if (next.equals("{")) {
			values.poll();
			next = values.poll();
			if (next == null) {
				String msg = "Invalid format for render parameters";
				LOG.error(msg);
				throw new FieldDefinitionException(msg);
			}
			// Tokens are read in pairs until "}" appears in a key position; "{" "k" "v" "}" gives
			// {k=v}. Running out of tokens first throws, and a repeated key keeps its last value.
			while (!"}".equals(next)) {
				String key = next;
				next = values.poll();
				if (next == null) {
					String msg = "Invalid format for render parameters";
					LOG.error(msg);
					throw new FieldDefinitionException(msg);
				}
				ret.put(key, next);
				next = values.poll();
			}
		}

		return ret;
	}

}
