/*
 * Installs templates by running, for each template resource, the action chain that the loader
 * registers for that resource's type. Templates and chains are fetched from the loader on first
 * use and cached, while getAllTemplates asks the loader directly on each call. A shared property
 * map filled with setContextProperty is combined with each call's inputs into an ActionContext. An
 * unknown template, a missing required input or a type without a chain is logged and thrown as
 * TemplateException.
 */
package com.dorrizo.common.template;

import com.dorrizo.common.template.install.ActionContext;
import com.dorrizo.common.template.install.TemplateAction;
import com.dorrizo.common.template.loader.DefaultTemplateLoader;
import com.dorrizo.common.template.loader.TemplateLoader;
import com.dorrizo.common.util.ResourceUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TemplateInstaller {

	private static final Log LOG = LogFactory.getLog(TemplateInstaller.class);

	private TemplateLoader loader;
	private Map<String, Object> context;
	private Map<String, Template> templates;
	private Map<String, List<TemplateAction>> chains;

	public TemplateInstaller(TemplateLoader loader) {
		this.loader = loader;
		this.context = new HashMap<String, Object>();
	}

	public TemplateInstaller(Reader in, Class<?> loaderClass) throws IOException {
		this(new DefaultTemplateLoader(in, loaderClass));
	}

	/**
	 * Starts with a null loader and then builds a DefaultTemplateLoader from the named resource;
	 * the reader is closed as soon as that constructor returns.
	 */
	public TemplateInstaller(String resource, Class<?> loaderClass) throws IOException {
		this((TemplateLoader) null);
		try (Reader r = new InputStreamReader(ResourceUtils.getAsInputStream(resource, loaderClass))) {
			this.loader = new DefaultTemplateLoader(r, loaderClass);
		}
	}

	public void setContextProperty(String name, Object ctxObj) {
		context.put(name, ctxObj);
	}

	/**
	 * Input checks run before any action, so a missing input stops the install with nothing done.
	 * Resources are then handled in the template's order, and a type without a chain stops the
	 * install after the earlier resources have been processed.
	 */
	public void install(String templateKey, Map<String, String> inputs) {
		Template t = findTemplate(templateKey);
		if (t != null) {
			verifyInputs(t, inputs);
			ActionContext ctx = new ActionContext(inputs, context);
			for (TemplateResource tresource : t.getResources()) {
				List<TemplateAction> rchain = getActionsChain(tresource.getType());
				doActionsOnChain(tresource, rchain, ctx);
			}
		} else {
			String msg = String.format("Template >>%s<< does not exist.", templateKey);
			LOG.error(msg);
			throw new TemplateException(msg);
		}
	}

	public Template findTemplate(String templateKey) {
		ensureIsLoaded();
		return templates.get(templateKey);
	}

	public void verifyInputs(Template t, Map<String, String> inputs) {
		for (String s : t.getRequiredInputs()) {
			if (!inputs.containsKey(s)) {
				String msg = String.format("Mandatory property '%s' is missing for template '%s'", s, t.getKey());
				LOG.error(msg);
				throw new TemplateException(msg);
			}
		}
	}

	public List<Template> getAllTemplates() {
		return loader.getTemplates();
	}

	/**
	 * Installs in the loader's order and stops at the first template that throws, leaving the
	 * earlier templates already processed.
	 */
	public void installAll(Map<String, String> inputs) {
		List<Template> templates = getAllTemplates();
		for (Template template : templates) {
			install(template.getKey(), inputs);
		}
	}

	/**
	 * Runs the actions in list order until one returns true, which claims the resource and skips
	 * the remaining actions; if none returns true, every action runs.
	 */
	protected void doActionsOnChain(TemplateResource tresource, List<TemplateAction> chain, ActionContext ctx) {
		for (TemplateAction action : chain) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Running action : %s, on resource %s", action.getClass().getName(), tresource.getName()));
			}
			if (action.execute(tresource, ctx)) {
				break;
			}
		}
	}

	private List<TemplateAction> getActionsChain(String type) {
		ensureIsLoaded();
		List<TemplateAction> ret = chains.get(type);
		if (ret == null) {
			String msg = String.format("Template resource type >>%s<< does not have a handler.", type);
			LOG.error(msg);
			throw new TemplateException(msg);
		}
		return ret;
	}

	/**
	 * A null template list from the loader gives an empty map, and a null chain map gives an empty
	 * one, so lookups then fail with "does not exist" or "does not have a handler". Templates
	 * sharing a key overwrite each other, and the last one wins.
	 */
	private void ensureIsLoaded() {
		if (templates == null) {
			List<Template> tmpls = loader.getTemplates();
			this.templates = new HashMap<String, Template>();
			if (tmpls != null) {
				for (Template t : tmpls) {
					templates.put(t.getKey(), t);
				}
			}
		}
		if (chains == null) {
			chains = loader.getActionsChains();
			if (chains == null) {
				chains = new HashMap<String, List<TemplateAction>>();
			}
		}
	}

}
