/*
 * Gives a field's SIL type and converts its values between Jira and SIL forms.
 */
package com.dorrizo.jira.commons.ivm;

import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.value.SILValue;

public interface FieldDescriptor<J, S>
{
    SILType<S> getType();

    J toJiraValue(SILValue<S> silList);

    SILValue<S> toSILValue(J collection);
}
