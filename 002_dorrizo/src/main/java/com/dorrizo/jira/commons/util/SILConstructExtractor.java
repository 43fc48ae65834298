package com.dorrizo.jira.commons.util;

import com.atlassian.jira.issue.fields.CustomField;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.CustomFieldDescriptorRegistry;
import com.dorrizo.jira.commons.ivm.NullVariableResolver;
import com.dorrizo.sil.lang.ArrayInputParameters;
import com.dorrizo.sil.lang.RoutineResolver;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILInterpreter;
import com.dorrizo.sil.lang.SILScriptSource;
import com.dorrizo.sil.lang.grammar.ASTCallNode;
import com.dorrizo.sil.lang.grammar.ASTDotFieldAccessNode;
import com.dorrizo.sil.lang.grammar.ASTFieldNode;
import com.dorrizo.sil.lang.grammar.ASTIncludeDeclarationNode;
import com.dorrizo.sil.lang.grammar.ASTValueNode;
import com.dorrizo.sil.lang.grammar.Node;
import com.dorrizo.sil.lang.grammar.ParseException;
import com.dorrizo.sil.lang.grammar.SILNode;
import com.dorrizo.sil.lang.grammar.SILParser;
import com.dorrizo.sil.lang.grammar.SimpleNode;
import com.dorrizo.sil.lang.value.SILValue;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility for extracting some SIL constructs from scripts (like: which
 * custom fields and which routines are used by a given script).
 */
public class SILConstructExtractor
{
    private static final Log LOG =
            LogFactory.getLog (SILConstructExtractor.class);
    private SILScriptSource source;
    /**
     * The root stays null until prepareExtract parses. Until then the extraction methods give an
     * empty result or false.
     */
    private SimpleNode rootNode;
    
    public SILConstructExtractor (final SILScriptSource source)
    {
        this.source = source;
    }
    
    /**
     * Parses the source and keeps its syntax tree for the extraction
     * methods. The source is closed afterwards.
     *
     * @return <tt>true</tt> if the parsing done without any problems, false
     *         if it was not possible to parse the source.
     */
    public boolean prepareExtract ()
    {
        SILContext ctx = createContext ();
        try
        {
            final SILParser parser = new SILParser (source.getReader ());
            parser.setContext (ctx);
            
            parser.Parse ();
            // The root is kept even when parse errors follow, so extraction still works on
            // whatever tree the parser built after a false return.
            rootNode = parser.getRootNode ();
            
            if (parser.getErrors () != null &&
                parser.getErrors ().size () > 0)
            {
                LOG.warn (String.format ("We have errors parsing the source " +
                    ">>%s<<, we'll try to recover", source.getProgramName ()));
                int i= 0;
                for (ParseException e : parser.getErrors ())
                {
                    ++i;
                    // Errors are logged numbered from 1.
                    LOG.warn (String.format ("ERROR no %d", i), e);
                }
                return false;
            }
            else
                return true;
        }
        catch (IOException e)
        {
            LOG.error ("IOException, aborted", e);
        }
        catch (final ParseException e)
        {
            LOG.error ("ParseException, aborted", e);
        }
        finally
        {
            // The source is closed on every path, including the IOException and ParseException
            // paths.
            source.close ();
        }
        
        return false;
    }
    
    public Collection<CustomField> extractCustomFields ()
    {
        // Keyed by custom field id, so each field appears once. The order of the returned values
        // is not defined.
        Map<String, CustomField> ret = new HashMap<String, CustomField> ();
        buildCustomFieldList (rootNode, ret);
        
        return ret.values ();
    }
    
    /**
     * Returns the list of internal SIL files used
     * (via the <tt>include</tt> or the
     * <tt>call (&quot;local&quot;, &lt;fileName&gt;)</tt> constructs)
     * by the source code for which this extractor was created.
     *
     * @return the list of internal SIL-s used (includes).
     */
    public Collection<String> extractSILFiles ()
    {
        // A set, so a file included or called several times is listed once.
        Set<String> ret = new HashSet<String> ();
        buildImportAndLocalCallFilesList (rootNode, ret);
        
        return ret;
    }
    
    /**
     * Iterates through the including script's AST looking for a
     * <tt>ASTFieldNode</tt> or <tt>ASTDotFieldAccessNode</tt> (accesses to a
     * custom field dynamic properties are played with the second type of node).
     * If it finds one it checks the name for a match with the custom field
     * identified by id in the <i>cfId</i> parameter. Returns <tt>true</tt>
     * if the search procedure throws at least one result.
     * If <i>cfId</i> designates a not-existing custom field it will return
     * <tt>false</tt>.
     *
     * @param cfId the string representing the id of the custom field which usage
     * by the underlying source should be search for.
     *
     * @return <tt>true</tt> if the underlying source makes usage of the
     * custom field identified by <i>cfId</i>. If <i>cfId</i> identifies
     * no custom field, it returns <tt>false</tt>.
     *
     * @see CustomFieldDescriptorRegistry
     *
     * @deprecated Use method <code>usesCustomField</code>.
     */
    @Deprecated
    public boolean extractCustomFieldUsage (String cfId)
    {
        return usesCustomField (cfId);
    }
    
    /**
     * Iterates through the including script's AST looking for a
     * <tt>ASTFieldNode</tt> or <tt>ASTDotFieldAccessNode</tt> (accesses to a
     * custom field dynamic properties are played with the second type of node).
     * If it finds one it checks the name for a match with the custom field
     * identified by id in the <i>cfId</i> parameter. Returns <tt>true</tt>
     * if the search procedure throws at least one result.
     * If <i>cfId</i> designates a not-existing custom field it will return
     * <tt>false</tt>.
     *
     * @param cfId the string representing the id of the custom field which usage
     * by the underlying source should be search for.
     *
     * @return <tt>true</tt> if the underlying source makes usage of the
     * custom field identified by <i>cfId</i>. If <i>cfId</i> identifies
     * no custom field, it returns <tt>false</tt>.
     *
     * @see CustomFieldDescriptorRegistry
     */
    public boolean usesCustomField (String cfId)
    {
        if (rootNode == null)
            return false;
        
        // The target is resolved before walking the tree. An unknown id returns false without any
        // traversal.
        CustomField targetCf = CustomFieldDescriptorRegistry.getCustomField (cfId);
        if (targetCf == null)
        {
            if (LOG.isDebugEnabled ())
                LOG.debug (String.format ("Unknown cf %s. Cannot search for usages.", cfId));
            
            return false;
        }
        
        CustomFieldIterator cfIterator =
                new CustomFieldIterator (new NodeIterator (rootNode));
        CustomField cf = cfIterator.next ();
        while (cf != null)
        {
            // Fields are matched by id, not by object identity.
            if (targetCf.getId ().equals (cf.getId ()))
                return true;
            
            cf = cfIterator.next ();
        }
        
        return false;
    }
    
    private void buildImportAndLocalCallFilesList (Node node,
                                                   Set<String> accumulator)
    {
        if (node == null)
            return;
        
        // An include node adds its file and its children are not visited.
        if (node instanceof ASTIncludeDeclarationNode)
        {
            ASTIncludeDeclarationNode astNode = (ASTIncludeDeclarationNode) node;
            accumulator.add (astNode.getIncludedFile ());
            
            if (LOG.isDebugEnabled ())
                LOG.debug (String.format ("Source code extractor, checking included file '%s'", astNode.getIncludedFile ()));
            return;
        }
        
        // Nodes below any call node are never visited, whatever the routine name.
        if (node instanceof ASTCallNode)
        {
            ASTCallNode astNode = (ASTCallNode) node;
            // Only a routine named "call" with at least two arguments counts. The first argument
            // is the system and the second is the file name.
            if (astNode.getRoutineName ().equals ("call") &&
                astNode.getNumChildren () > 1)
            {
                SILNode systemNode = astNode.getChild (0);
                SILNode fileNode = astNode.getChild (1);
                
                //  Only constant arguments with non-null values are used,
                //  so no NPE can occur below.
                if (systemNode instanceof ASTValueNode &&
                    fileNode instanceof ASTValueNode &&
                    ((SILValue) fileNode.getValue ()) != null &&
                    ((SILValue) systemNode.getValue ()) != null)
                {
                    String name = systemNode.getValue ().toStringValue ();
                    // An empty system name is treated the same as "local".
                    if (name != null && ("".equals (name) ||
                            "local".equals (name)))
                    {
                        String fname = fileNode.getValue ().toStringValue ();
                        // The file name is trimmed before being stored, and a null name is
                        // skipped.
                        fname = StringUtils.trim (fname);
                        
                        if (fname != null)
                        {
                            accumulator.add (fname);
                            
                            if (LOG.isDebugEnabled ())
                                LOG.debug (String.format ("Source code extractor, checking local call file '%s'", fname));
                        }
                    }
                }
            }
            
            return;
        }
        
        // Recursion depth equals the tree depth.
        for (int i = 0; i < node.jjtGetNumChildren (); ++i)
            buildImportAndLocalCallFilesList (node.jjtGetChild (i), accumulator);
    }
    
    private void buildCustomFieldList (Node node, Map<String, CustomField> accumulator)
    {
        if (node == null)
            return;
        
        // The walk starts from rootNode. The first custom field seen for each id is kept and later
        // occurrences are ignored.
        CustomFieldIterator cfIterator =
                new CustomFieldIterator (new NodeIterator (rootNode));
        CustomField cf = cfIterator.next ();
        while (cf != null)
        {
            if (!accumulator.containsKey (cf.getId ()))
            {
                accumulator.put (cf.getId (), cf);
            }
            cf = cfIterator.next ();
        }
    }
    
    /**
     * Overridable hook. The context has no input parameters, an empty map, a NullVariableResolver
     * and a fresh RoutineResolver, and it is used only by the parser.
     */
    protected SILContext createContext ()
    {
        SILContext context =
                new SILContext (new SILInterpreter (source),
                                new ArrayInputParameters (new String [0]),
                                new HashMap<String, String> ());
        context.setVariableResolver (new NullVariableResolver ());
        context.setRoutineResolver (new RoutineResolver ());
        
        return context;
    }
    
    /**
     * Custom field descriptor search iterator.
     */
    public static class CustomFieldIterator
    {
        /**
         * Wraps a node walk and yields only nodes that resolve to a custom field. The same field
         * can be returned several times.
         */
        private NodeIterator nodeIterator;
        
        public CustomFieldIterator (NodeIterator nodeIterator)
        {
            this.nodeIterator = nodeIterator;
        }
        
        /**
         * Returns null once the underlying node walk is exhausted.
         */
        public CustomField next ()
        {
            Node n = nodeIterator.next ();
            while (n != null)
            {
                CustomField cf = getCustomFieldFromNode (n);
                if (cf != null)
                    return cf;
                n = nodeIterator.next ();
            }
            return null;
        }
        
        private CustomField getCustomFieldFromNode (Node node)
        {
            if (node == null)
                return null;
            
            String name = null;
            if (node instanceof ASTFieldNode)
            {
                ASTFieldNode astNode = (ASTFieldNode) node;
                // A plain field reference uses its field name.
                name = astNode.getFieldName ();
                if (LOG.isDebugEnabled ())
                    LOG.debug (String.format ("Source code extractor, checking field '%s'", name));
            }
            else if (node instanceof ASTDotFieldAccessNode)
            {
                ASTDotFieldAccessNode astNode = (ASTDotFieldAccessNode) node;
                // Dot access uses the raw accessor name, which covers dynamic properties of a
                // custom field.
                name = astNode.getRawAccessorName ();
                if (LOG.isDebugEnabled ())
                    LOG.debug (String.format ("Source code extractor, checking accessed field '%s'", name));
            }
            else
                return null;
            
            // A null result means the name is no known custom field, and next skips the node.
            return CustomFieldDescriptorRegistry.getCustomField (name);
        }
    }
    
    /**
     * Recursive node iterator.
     * Iterates through a node tree.
     * It doesn't care for the depth.
     */
    public static class NodeIterator
    {
        private Node currentNode;
        /**
         * Null means the node itself has not been returned yet. Otherwise it is the index of the
         * next child to descend into.
         */
        private Integer lastChildIndex;
        /**
         * Walks the subtree of the child currently being visited. It is null between children.
         */
        private NodeIterator childIterator;
        
        public NodeIterator (Node currentNode)
        {
            this.currentNode = currentNode;
            lastChildIndex = null;
        }
        
        public boolean hasMore ()
        {
            return lastChildIndex == null ||
                    currentNode.jjtGetNumChildren () > lastChildIndex;
        }
        
        /**
         * Pre-order depth-first walk; null marks the end. For a node with two leaf children, the
         * calls return the node, child 0, child 1, then null.
         */
        public Node next ()
        {
            //  Returns the node itself on the first call.
            if (lastChildIndex == null)
            {
                lastChildIndex = new Integer (0);
                return currentNode;
            }
            else
            {
                //  Continue with the iterator of the current child.
                if (childIterator != null)
                {
                    Node next = childIterator.next ();
                    if (next != null)
                        return next;
                    else
                        childIterator = null;
                }
                
                //  Get the next child and iterate on it.
                if (currentNode.jjtGetNumChildren () > lastChildIndex)
                {
                    Node currentNode = this.currentNode;
                    // Post-increment: the local keeps the index of the child to visit now, and the
                    // field moves on to the next one.
                    Integer lastChildIndex = this.lastChildIndex++;
                    childIterator =
                            new NodeIterator (currentNode.jjtGetChild (lastChildIndex));
                    // Returns the child itself, because a fresh iterator's first call yields its
                    // own node.
                    return childIterator.next ();
                }
                else //  Looks like we've reached the end.
                    return null;
            }
        }
    }
}
