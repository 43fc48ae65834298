/*
 * Wraps the publishing of a cache-clear event as a scripting routine that takes no arguments and
 * returns a boolean.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.ClearCacheEvent;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

/**
 * Clears the JIRA caches by publishing a {@link ClearCacheEvent}.
 */
@SuppressWarnings("serial")
public class ClearOfbizCacheRoutine extends AbstractRoutine<MutableBoolean> {

    private static final SILType<MutableBoolean> RET_TYPE = TypeInst.BOOLEAN;

    public ClearOfbizCacheRoutine(String name) {
        super(name, new SILType[0]);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    protected SILValue<MutableBoolean> executeRoutine(SILContext context, List<SILValue> params) {
        // The publisher is looked up on every call; the routine does not check the lookup result
        // for null before publishing.
        EventPublisher publisher = ComponentAccessor.getComponent(EventPublisher.class);
        publisher.publish(ClearCacheEvent.INSTANCE); // clear the cache

        // The result is the factory's no-argument boolean, built without looking at what the event
        // listeners did, so it carries no success information.
        return SILValueFactory.bool();
    }

    @Override
    public SILType<MutableBoolean> getReturnType() {
        return RET_TYPE;
    }

    @Override
    public String getParams() {
        return "()";
    }

}
