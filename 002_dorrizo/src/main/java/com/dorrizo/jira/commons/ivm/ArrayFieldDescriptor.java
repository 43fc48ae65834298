/*
 * Converts between a Jira collection and a SIL array by applying an element descriptor to each
 * item. The SIL type is a static array of the element type.
 */
package com.dorrizo.jira.commons.ivm;

import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ArrayFieldDescriptor<ELJ, ELS> implements FieldDescriptor<Collection<ELJ>, KeyableArraySILObject<ELS>>
{
	private FieldDescriptor<ELJ, ELS> elDescriptor;
	
	public ArrayFieldDescriptor(FieldDescriptor<ELJ, ELS> elDescriptor)
	{
		super();
		
		this.elDescriptor = elDescriptor;
	}

	@Override
	public SILType<KeyableArraySILObject<ELS>> getType()
	{
		return TypeInst.staticArrayOf(this.elDescriptor.getType());
	}

	@Override
	public Collection<ELJ> toJiraValue(SILValue<KeyableArraySILObject<ELS>> silList)
	{
		List<ELJ> ret = new ArrayList<ELJ>();
		
		// A null SIL array yields an empty list, never null.
		if (silList.isNull())
			return ret;
		
		for (SILValue<ELS> el : silList)
		{
			ELJ e = this.elDescriptor.toJiraValue(el);
			
			// Elements that the element descriptor maps to null are dropped, so three elements
			// with one mapping to null give a list of two.
			if (e != null)
				ret.add(e);
		}
		
		return ret;
	}

	@Override
	public SILValue<KeyableArraySILObject<ELS>> toSILValue(Collection<ELJ> collection)
	{
		// The result starts as an empty value of the array type, so a null or empty collection
		// yields an empty array rather than null.
		SILValue<KeyableArraySILObject<ELS>> ret = SILValueFactory.<KeyableArraySILObject<ELS>>ofType(this.getType());
		
		if (collection == null || collection.isEmpty())
			return ret;
		
		for (ELJ el : collection)
		{
			// Each Jira element, null included, is passed to the element descriptor, and only the
			// object inside the converted value is added.
			ret.getObject().add(this.elDescriptor.toSILValue(el).getObject());
		}

		return ret;
	}
}
