package com.dorrizo.common.template.loader;

import com.dorrizo.common.template.BinaryTemplateResource;
import com.dorrizo.common.template.NullTemplateResource;
import com.dorrizo.common.template.Template;
import com.dorrizo.common.template.TemplateBuilder;
import com.dorrizo.common.template.TextTemplateResource;
import com.dorrizo.common.template.install.TemplateAction;
import com.dorrizo.common.util.ClazzHelper;
import com.dorrizo.common.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads templates from a simple text file.
 *
 * <P>
 *     The file is split into tokens on spaces, tabs and colons; empty lines and lines starting with
 *     {@code #} or {@code //} are skipped.
 * </P>
 *
 * <P>The file is organised in two kinds of definitions: action chains and templates.</P>
 *
 * <h2>Action Chains</h2>
 *
 * <P>Action Chains are ordered sequences of actions, given by their class names.</P>
 *
 * <P>Example:</P>
 * <code>
 *     action-chain content
 *          com.dorrizo.common.template.install.ReplaceVariablesAction
 *          com.dorrizo.common.template.install.WriteTextFileAction
 *      end
 * </code>
 *
 * <h2>Templates</h2>
 *
 * <P>
 *     The template definition is started with the keyword {@code template}, followed by its key.
 * </P>
 *
 * <P>
 *     The definition of the template is ended with the keyword {@code end}. The other sections of the
 *     definition of the template are the following:
 * <ul>
 *     <li><b>Description:</b> any token that is not a keyword.</li>
 *     <li><b>Inputs:</b> {@code template-inputs}, the input names, {@code end}.</li>
 *     <li><b>Resources:</b> {@code template-resource}, then the type ({@code text}, {@code binary} or {@code null}), key and value, {@code end}.</li>
 *     <li><b>Parameters:</b> {@code template-parameters}, then {@code name} or {@code name=value} entries, {@code end}.</li>
 * </ul>
 * </P>
 *
 * <P>Example:</P>
 * <code>
 *     template complex
 *         description
 *
 *         template-inputs
 *             var-1
 *             var-2
 *         end
 *
 *         template-resource
 *             text resourcekey value
 *         end
 *
 *         template-parameters
 *             param1
 *             param2=param2_value
 *         end
 *
 *    end
 * </code>
 */
public class DefaultTemplateLoader implements TemplateLoader {
    private static final Log LOG = LogFactory.getLog(DefaultTemplateLoader.class);

    /**
     * Status while parsing the whole file
     */
    private static final int
            INITIAL = 0,
            ACTION_NAME = 1,
            ACTION_DEF = 2, //defining actions
            TEMPLATE_NAME = 3,
            TEMPLATE_DEF = 4, //template description or inputs or end
            TEMPLATE_DEF_INPUTS = 5,
            TEMPLATE_DEF_RESOURCE = 6,
            TEMPLATE_DEF_RESOURCE_KEY = 7,
            TEMPLATE_DEF_RESOURCE_VALUE = 8,
            TEMPLATE_DEF_PARAMS = 9;

    /**
     * Templates are kept in file order. actionChains maps each chain name to its actions in
     * declaration order.
     */
    private List<Template> templates;
    private Map<String, List<TemplateAction>> actionChains = new HashMap<>();
    /**
     * Non-null only between a chain's name and its end token.
     */
    private String currentActionChain;

    /**
     * Template Builder to e used as a conduit for information.
     */
    private TemplateBuilder templateBuilder;

    /**
     * The type of a resource being defined
     */
    private String currentResourceType;
    /**
     * The key of the resource being defined
     */
    private String currentResourceKey;
    /**
     * The value of the resource being defined
     */
    private String currentResourceValue;

    /**
     * Every new TemplateAction or new TemplateResource instance will
     * have this Class Loader.
     */
    private Class<?> loaderClazz;


    /**
     * Keywords of the definition file
     */
    private static final String
            T_END = "end",
            T_ACTION_CHAIN = "action-chain",
            T_TEMPLATE = "template",
            T_TEMPLATE_INPUTS = "template-inputs",
            T_TEMPLATE_PARAMS = "template-parameters",
            T_TEMPLATE_RESOURCE = "template-resource",
            T_TEMPLATE_RESOURCE_TEXT = "text",
            T_TEMPLATE_RESOURCE_BINARY = "binary",
            T_TEMPLATE_RESOURCE_NULL = "null";


    /**
     * Default constructor
     *
     * @param in reader containing the template definitions
     * @param loaderClazz the class whose class loader is used for actions and resources
     * @throws IOException if it fails to read the contents from the reader
     */
    public DefaultTemplateLoader(Reader in, Class<?> loaderClazz) throws IOException {
        // templates must exist before parse, which appends to it. Parsing runs in the constructor,
        // so a loader is either fully populated or construction throws.
        templates = new ArrayList<>();
        this.loaderClazz = loaderClazz;
        parse(in);
    }

    /**
     * Returns the list of templates that travelled through here.
     *
     * @return the list of templates
     */
    @Override
    public List<Template> getTemplates() {
        // Returns the internal list itself, so changes made by callers are seen by this loader.
        return templates;
    }

    @Override
    public Map<String, List<TemplateAction>> getActionsChains() {
        return actionChains;
    }

    /**
     * Parses the content of the template file from the reader.
     *
     * @param in the reader with the file content, eg. a stream of a resource
     * @throws IOException if it fails to read the contents from the reader
     */
    private void parse(Reader in) throws IOException {
        // A state machine: each handler takes one token and returns the next status.
        List<String> tokens = readContentAndTokenize(in);
        int status = INITIAL;
        for (String token : tokens) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Processing token: %s, status %d", token, status));
            }
            switch (status) {
                case INITIAL:
                    status = beginDefinition(token);
                    break;
                case ACTION_NAME:
                    status = startActionChainDef(token);
                    break;
                case ACTION_DEF:
                    status = defineActionChain(token);
                    break;
                case TEMPLATE_NAME:
                    status = startTemplateDef(token);
                    break;
                case TEMPLATE_DEF:
                    status = inputsOrResourceOrParamsDef(token);
                    break;
                case TEMPLATE_DEF_INPUTS:
                    status = addTemplateInput(token);
                    break;
                case TEMPLATE_DEF_RESOURCE:
                    status = addTemplateResourceDef(token);
                    break;
                case TEMPLATE_DEF_RESOURCE_KEY:
                    status = addTemplateResourceKey(token);
                    break;
                case TEMPLATE_DEF_RESOURCE_VALUE:
                    status = addTemplateResourceValue(token);
                    break;
                case TEMPLATE_DEF_PARAMS:
                    status = addTemplateParam(token);
                    break;
            }
        }

        // Any status other than INITIAL means a block was left open. Example: the file ends after
        // "template x" with no matching end.
        if (status != INITIAL) {
            String msg = String.format("Invalid syntax, incomplete definition (missing an '%s'", T_END);
            LOG.error(msg);
            throw new TemplateParseException(msg);
        }
    }

    private int addTemplateParam(String token) {
        if (T_END.equals(token)) {
            //back to the template definition
            return TEMPLATE_DEF;
        }
        // The tokenizer splits on spaces and colons, so names and values can contain neither.
        if (token.contains("=")) {
            // Limit -1 keeps trailing empty strings, so "a=" gives ["a", ""] and tt[1] exists.
            // "a=b=c" keeps only "b" as the value.
            String[] tt = token.split("[=]", -1);
            templateBuilder.addParam(tt[0], tt[1]);
        } else {
            //empty string to value
            templateBuilder.addParam(token, "");
        }
        return TEMPLATE_DEF_PARAMS;
    }

    private int beginDefinition(String token) {
        switch (token) {
            case T_ACTION_CHAIN:
                return ACTION_NAME;
            case T_TEMPLATE:
                return TEMPLATE_NAME;
            default:
                String msg = String.format("Invalid syntax, I was expecting '%s' or '%s' but got '%s'", T_ACTION_CHAIN, T_TEMPLATE, token);
                LOG.error(msg);
                throw new TemplateParseException(msg);
        }

    }

    private int startActionChainDef(String token) {
        // These keywords cannot name a chain. Any other token starts one.
        if (token.equals(T_END) || token.equals(T_TEMPLATE) || token.equals(T_ACTION_CHAIN) || token.equals(T_TEMPLATE_INPUTS) || token.equals(T_TEMPLATE_RESOURCE)) {
            String msg = String.format("Unexpected token '%s', instead of the action name", token);
            LOG.error(msg);
            throw new TemplateParseException(msg);
        }
        currentActionChain = token;
        // A second chain with the same name replaces the earlier list.
        actionChains.put(currentActionChain, new ArrayList<>());
        return ACTION_DEF;
    }

    private int defineActionChain(String token) {
        // Inside a chain, every token other than these keywords and end is taken as an action
        // class name.
        if (token.equals(T_TEMPLATE) || token.equals(T_ACTION_CHAIN) || token.equals(T_TEMPLATE_INPUTS) || token.equals(T_TEMPLATE_RESOURCE)) {
            String msg = String.format("Unexpected token '%s', instead of '%s' or a class name", token, T_END);
            LOG.error(msg);
            throw new TemplateParseException(msg);
        }
        if (T_END.equals(token)) {
            currentActionChain = null;
            //this means back to the root of the file.
            return INITIAL;
        }
        // Actions are instantiated during parsing, so an unloadable class aborts the whole load.
        TemplateAction action = getClassInstance(token);
        actionChains.get(currentActionChain).add(action);
        return ACTION_DEF;
    }

    private TemplateAction getClassInstance(String token) {
        try {
            // The first attempt uses the class loader of the class given to the constructor.
            return ClazzHelper.createInstance(token, TemplateAction.class, loaderClazz.getClassLoader());
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Failed when tried to register class %s with the class loader %s", token, loaderClazz.getClassLoader()));
            }
            LOG.debug("Trying to register it with the current class loader");
            // The fallback sets the calling thread's context class loader to this class's loader.
            // The previous loader is restored once the attempt is over.
            ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            try {
                // If this also fails, the exception propagates out of parse and the constructor.
                return ClazzHelper.createInstance(token, TemplateAction.class, Thread.currentThread().getContextClassLoader());
            } finally {
                Thread.currentThread().setContextClassLoader(previousLoader);
            }
        }
    }

    private int startTemplateDef(String token) {
        if (token.equals(T_END) || token.equals(T_TEMPLATE) || token.equals(T_ACTION_CHAIN) || token.equals(T_TEMPLATE_INPUTS) || token.equals(T_TEMPLATE_RESOURCE)) {
            String msg = String.format("Unexpected token '%s', instead of the template name", token);
            LOG.error(msg);
            throw new TemplateParseException(msg);
        }
        // A fresh builder per template. The previous one was built and cleared at its end token.
        templateBuilder = new TemplateBuilder();
        templateBuilder.addKey(token);
        return TEMPLATE_DEF;
    }

    private int inputsOrResourceOrParamsDef(String token) {
        switch (token) {
            case T_TEMPLATE_INPUTS:
                return TEMPLATE_DEF_INPUTS;
            case T_TEMPLATE_RESOURCE:
                return TEMPLATE_DEF_RESOURCE;
            case T_TEMPLATE_PARAMS:
                return TEMPLATE_DEF_PARAMS;
            case T_END:
                // A template becomes visible only at its closing end. Templates left open fail the
                // check after the token loop.
                templates.add(templateBuilder.build());
                templateBuilder = null;
                return INITIAL;
            default:
                //any other token is understood as a description keyword
                templateBuilder.addDescription(token);
                return TEMPLATE_DEF;
        }
    }

    private int addTemplateInput(String token) {
        if (T_END.equals(token)) {
            return TEMPLATE_DEF;
        }
        templateBuilder.addInput(token);
        return TEMPLATE_DEF_INPUTS;
    }

    /**
     * A resource is written as three tokens: type, key and value, e.g. "text resourcekey value". A
     * later triple in the same block overwrites the stored values, so end adds only the last one.
     */
    private int addTemplateResourceDef(String token) {
        switch (token) {
            case T_TEMPLATE_RESOURCE_BINARY:
            case T_TEMPLATE_RESOURCE_TEXT:
            case T_TEMPLATE_RESOURCE_NULL:
                currentResourceType = token;
                return TEMPLATE_DEF_RESOURCE_KEY;
            case T_END:
                if (currentResourceType == null) {
                    String msg = String.format("Invalid syntax, no resource defined before '%s'", T_END);
                    LOG.error(msg);
                    throw new TemplateParseException(msg);
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Resource key %s, value %s (type:%s)", currentResourceKey, currentResourceValue, currentResourceType));
                }
                //add a template resource to the builder
                switch (currentResourceType) {
                    case T_TEMPLATE_RESOURCE_TEXT:
                        templateBuilder.addResource(new TextTemplateResource(currentResourceKey, currentResourceValue, loaderClazz));
                        break;
                    case T_TEMPLATE_RESOURCE_BINARY:
                        templateBuilder.addResource(new BinaryTemplateResource(currentResourceKey, currentResourceValue, loaderClazz));
                        break;
                    case T_TEMPLATE_RESOURCE_NULL:
                        templateBuilder.addResource(new NullTemplateResource(currentResourceKey, currentResourceValue));
                        break;
                }
                // Cleared so the next template-resource block does not inherit these values.
                currentResourceType = null;
                currentResourceKey = null;
                currentResourceValue = null;
                return TEMPLATE_DEF;
            default:
                String msg = String.format("Invalid syntax, I was expecting '%s', '%s' or %s but got '%s'", T_TEMPLATE_RESOURCE_TEXT, T_TEMPLATE_RESOURCE_NULL, T_END, token);
                LOG.error(msg);
                throw new TemplateParseException(msg);
        }
    }

    /**
     * Key and value accept any token, including keywords.
     */
    private int addTemplateResourceKey(String token) {
        currentResourceKey = token;
        return TEMPLATE_DEF_RESOURCE_VALUE;
    }

    private int addTemplateResourceValue(String token) {
        currentResourceValue = token;
        return TEMPLATE_DEF_RESOURCE;
    }


    /**
     * Reads the contents of the template file, skips empty and comment lines and splits the
     * trimmed lines into tokens on colons, tabs and spaces.
     *
     * @param in the stream with the contents
     * @return the list of tokens read from the file
     * @throws IOException if it fails to read the contents from the reader
     */
    private List<String> readContentAndTokenize(Reader in) throws IOException {
        List<String> tokens = new ArrayList<>(1024);
        BufferedReader reader = new BufferedReader(in);
        String line = null;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            // Comment markers are recognised only at the start of a trimmed line. A "#" later in a
            // line is read as part of a token.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) {
                //skip empty and comment lines
                continue;
            }
            // Example: "template:x" yields "template" and "x". Runs of separators yield empty
            // pieces.
            String[] toks = line.split("[:\t ]");
            //accept multiple tokens in the line and multiple spaces between tokens
            for (String t : toks) {
                // Only pieces for which StringUtils.trim returns non-null are kept.
                String v = StringUtils.trim(t);
                if (v != null) {
                    tokens.add(v);
                }
            }
        }
        return tokens;
    }

}
