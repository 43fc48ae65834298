package com.dorrizo.sil.lang.grammar;

import com.google.common.collect.Sets;
import com.dorrizo.sil.lang.ArraySILObject;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.utils.SILLangUtils;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class ASTArrayConstantNode extends SimpleNode
{
	public ASTArrayConstantNode(final int id)
	{
		super(id);
	}

	public ASTArrayConstantNode(final SILParser p, final int id)
	{
		super(p, id);
	}

	@Override
	public Object jjtAccept(final SILParserVisitor visitor, final Object data)
	{
		return visitor.visit(this, data);
	}

	@Override
	public void interpret() throws SilParseException
	{
		super.interpret(); // Interpret the children

		// An empty literal yields a string array, matching the STRING_ARR default used in check().
		if(children == null || children.length == 0)
		{
			setValue(SILValueFactory.stringArray());
			return;
		}

		// The element type comes from the runtime value of the first element. Every later element
		// is converted to it with to(), so an unconvertible element fails here.
		final SILValue<?> element = getChild(0).getValue();
		final SILType elementType = element.getType();
		final SILType arrType = (getSilContext().getTypeInstances().arrayOf(elementType));
		@SuppressWarnings("unchecked")
		final SILValue<ArraySILObject> arrValue = (SILValue<ArraySILObject>) SILValueFactory.ofType(arrType);
		final ArraySILObject arrObject = arrValue.getObject();

		//inserting first value to "guess" the type of the elements in the array
		arrObject.add(element.getObject());
		for(int i = 1; i < children.length; i++)
		{
			//convert every element to the type of the first item inserted
			arrObject.add(getChild(i).getValue().to(elementType).getObject());
		}

		setValue(arrValue);
	}

	@Override
	public void check() throws SilParseException
	{
		super.check();

		if(children == null || children.length == 0)
		{
			// this is an empty array (kind of obvious -> it has no children)
			// so we default to the String[] type
			setPossibleTypes(Sets.newHashSet(TypeInst.STRING_ARR));
			return;
		}

		// With a single element, each of its possible types gives one possible array type.
		if(children.length == 1)
		{
			// this is an array with one element only, so just set the types to possible
			// arrays of that one element
			setPossibleArrayTypesOf(getChild(0).getPossibleTypes());
			return;
		}

		//
		// Calculate the set of possible element types for this array
		// 1. Start from the possible types of the first element
		// 2. For each subsequent element, keep only the current possible types that one of its possible types can be cast to
		//
		Set<SILType> ret = new LinkedHashSet<SILType>();
		// LinkedHashSet keeps the candidates in the order of the first element's possible types.
		ret.addAll(getChild(0).getPossibleTypes());
		// For example, if the first element has {A, B} and the second has {C}, A is kept only if C
		// can be cast to A. An empty intersection fails.
		for(int i = 1; i < children.length; i++)
		{
			final Set<SILType> tmp = new LinkedHashSet<SILType>();
			final Set<SILType> elementTypes = getChild(i).getPossibleTypes();
			for(final SILType targetType : ret)
			{
				for(final SILType elementType : elementTypes)
				{
					if(SILLangUtils.canCast(elementType, targetType))
					{
						tmp.add(targetType);
						break; // at least one of the element's types can be cast to this
					}
				}
			}

			if(tmp.isEmpty())
			{
				// Nope, this element cannot be cast to any of the previous types;
				// this means that the elements of the array have incompatible types
				SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, "Array elements have incompatible types.");
			}

			ret = tmp;
		}

		setPossibleArrayTypesOf(ret);
	}

	/**
	 * Maps each possible element type to its array type. An empty input gives an empty set.
	 */
	private void setPossibleArrayTypesOf(final Set<SILType> possibleElementTypes)
	{
		final Set<SILType> possibleTypes = new HashSet<SILType>();
		for(final SILType possibleType : possibleElementTypes)
		{
			possibleTypes.add(getSilContext().getTypeInstances().arrayOf(possibleType));
		}

		setPossibleTypes(possibleTypes);
	}
}
