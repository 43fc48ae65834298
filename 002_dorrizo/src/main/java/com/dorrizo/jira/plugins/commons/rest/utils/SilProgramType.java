/*
 * Deprecated set of SIL program kinds, each paired with a string key. The first three keys are
 * fully qualified class names, and the rest are short tags.
 */
package com.dorrizo.jira.plugins.commons.rest.utils;

@Deprecated
public enum SilProgramType
{
    SIL_CONDITION("com.dorrizo.jira.plugins.jjupin.sil.SilCondition"),
    SIL_VALIDATOR("com.dorrizo.jira.plugins.jjupin.sil.SilValidator"),    
    SIL_POST_FUNCTION("com.dorrizo.jira.plugins.jjupin.sil.SilPostFunction"),
    SIL_GADGET("gedget"),
    SIL_SERVICE("service"),
    SIL_LISTENER("listener"),
    SIL_LIVE_FIELDS_CONFIG("lfconfig"),
    SIL_INCLUDED_FILE("included"),
    CF_CONFIG("cfconfig")    
    ;
    
    private SilProgramType(String key)
    {
        this.key = key;
    }
    
    private String key;
}
