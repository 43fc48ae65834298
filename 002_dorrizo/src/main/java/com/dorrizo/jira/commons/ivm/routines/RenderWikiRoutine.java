/*
 * Renders a wiki markup string with the wiki renderer, as a script routine that takes one string.
 * A null argument yields the default string value without touching the renderer. Rendering uses
 * the issue stored in the context's meta information under "issue" as its render context. A
 * missing renderer is a script error rather than a silent fallback.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RenderWikiRoutine extends AbstractRoutine<MutableString>{

	private static final Log LOG = LogFactory.getLog(RenderWikiRoutine.class);

	private static SILType[] types = new SILType[1];

	static{
		types[0] = TypeInst.STRING;
	}


	public RenderWikiRoutine(String name){
		super(name,types,false);
	}


	@Override
	protected SILValue<MutableString> executeRoutine(SILContext context,
			List<SILValue> params) {

		// Null is checked on the script value itself, before it is turned into a Java string.
		SILValue in = params.get(0);

		if (in.isNull()){
			return SILValueFactory.string();
		}

		String input = in.toStringValue();

		// The renderer is looked up on every call, not cached.
		final JiraRendererPlugin renderer =	ComponentAccessor.getRendererManager().getRendererForType("atlassian-wiki-renderer");

		if (renderer == null){
			String message = "Could not load the Wiki Renderer.";
			LOG.error(message);
			// Thrown rather than returning the raw input, so the script fails visibly.
			throw new SILException(message);
		}

		// The meta information entry is cast to Issue; a value of any other type there fails with
		// a ClassCastException.
		final String output = renderer.render(
				input,
				new IssueRenderContext((Issue) context.getMetaInformation("issue"))
				);

		return SILValueFactory.string(output);

	}

	@Override
	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}

	@Override
	public String getParams() {
		return "(wiki)";
	}

}
