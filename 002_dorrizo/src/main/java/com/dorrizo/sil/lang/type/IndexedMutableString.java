/*
 * Exposes one character of another MutableString as a string, reading and writing that position in
 * the wrapped value.
 */
package com.dorrizo.sil.lang.type;

import com.dorrizo.common.util.MutableString;

public class IndexedMutableString extends MutableString {
	private MutableString value;
	private int index;
	public IndexedMutableString(MutableString value, int index) {
		super(value);
		this.value = value;
		this.index = index;
	}
	
	@Override
	public void setValue(String value) {
		// Only the first character of the new value is stored.
		this.value.setValue(index, value.charAt(0));
	}
	
	@Override
	public String getValue() {
		return this.value.getValue(index);
	}
}
