package com.dorrizo.jira.plugins.jjupin.sil.usage;

import com.atlassian.configurable.ObjectConfigurationException;
import com.atlassian.jira.service.JiraServiceContainer;
import com.atlassian.jira.service.ServiceManager;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;
import com.dorrizo.jira.commons.usage.Usage;
import com.dorrizo.jira.plugins.commons.gadget.services.DBSilDescriptor;
import com.dorrizo.jira.plugins.commons.gadget.services.RunGadgetSilScriptServiceImpl;
import com.dorrizo.jira.plugins.commons.rest.io.FileDescriptor;
import com.dorrizo.jira.plugins.jjupin.listener.ListenerSilScript;
import com.dorrizo.jira.plugins.jjupin.listener.ListenerSilScriptService;
import com.dorrizo.jira.plugins.jjupin.listener.ListenerSilScriptServiceImpl;
import com.dorrizo.jira.plugins.jjupin.livevalidator.LiveFieldsAccessor;
import com.dorrizo.jira.plugins.jjupin.livevalidator.LiveFieldsConfiguration;
import com.dorrizo.jira.plugins.jjupin.services.SILService;
import com.dorrizo.jira.plugins.jjupin.utils.SilProgramsHelper;
import com.dorrizo.jira.plugins.jjupin.utils.entry.GadgetSilEntry;
import com.dorrizo.jira.plugins.jjupin.utils.entry.IncludedFileSilEntry;
import com.dorrizo.jira.plugins.jjupin.utils.entry.ListenerSilEntry;
import com.dorrizo.jira.plugins.jjupin.utils.entry.LiveFieldSilEntry;
import com.dorrizo.jira.plugins.jjupin.utils.entry.ServiceSilEntry;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.SILScriptSource;
import com.dorrizo.sil.lang.grammar.ASTCallNode;
import com.dorrizo.sil.lang.grammar.ASTIncludeDeclarationNode;
import com.dorrizo.sil.lang.grammar.ASTValueNode;
import com.dorrizo.sil.lang.grammar.Node;
import com.dorrizo.sil.lang.grammar.SILNode;
import com.dorrizo.sil.lang.grammar.SILParser;
import com.dorrizo.sil.lang.grammar.SimpleNode;
import com.dorrizo.sil.lang.sources.SILFileSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helps computing the usage of a SIL program.<br>
 *
 * THREAD-SAFETY NOTE: All methods except {@code getAllSils()} must be protected by a lock.
 *
 */
public class SilUsageHelper
{
	private static final Log LOG = LogFactory.getLog(SilUsageHelper.class);

	private static volatile SilUsageHelper instance = null;

	private Map<File, Set<Usage>> sils = null;


	/**
	 * Constructor
	 */
	private SilUsageHelper()
	{
		calculateUsage();
	}


    /**
     * Gets the singleton instance of {@link SilUsageHelper}
     *
     * @return The instance of {@link SilUsageHelper}
     */
	public static SilUsageHelper getInstance()
	{
		// The second check inside the lock keeps one instance when two threads both pass the first
		// check.
		if(instance == null)
		{
			synchronized(SilUsageHelper.class) // To avoid race conditions on instance setter
			{
			    if(instance == null)
			    {
			        instance = new SilUsageHelper();
			    }
			}
		}

		return instance;
	}


	/**
	 * Recalculates the usage of all SIL programs
	 */
	public synchronized void refresh()
	{
		// Callers of getAllSils take no lock and can see null until calculateUsage assigns the
		// new map.
		sils = null;
		calculateUsage();
	}


	/**
	 * Calculates the usage of all the SIL programs
	 */
	protected synchronized void calculateUsage()
	{
		// sils must be set before the add*Info calls below, because they put entries into this
		// map. A null result becomes an empty map for the same reason.
		sils = SilProgramsHelper.getAllSils();
		if(sils == null)
		{
			sils = new HashMap<File, Set<Usage>>();
		}

		// Add Gadget info

		RunGadgetSilScriptServiceImpl rgssrv = new RunGadgetSilScriptServiceImpl();
		// Doing an empty search will retrieve all scripts
		Set<DBSilDescriptor> scripts = rgssrv.getAllScripts("");
		for(DBSilDescriptor script : scripts)
		{
			// A file used in several contexts collects all of its usages in one set, because every
			// source is keyed by the same File.
			addScriptInfo(script);
		}

		// Inspect all SIL Services
		ServiceManager sm = JiraManagers.getServiceManager();
		if(sm != null)
		{
			for(JiraServiceContainer jsc : sm.getServices())
			{
				// Only services whose class is SILService are inspected. A service that fails to
				// be read is logged and skipped, so the rest are still processed.
				if(jsc.getServiceClass().equals(SILService.class.getName()))
				{
					try
					{
						addServiceInfo(jsc);
					}
					catch(ObjectConfigurationException e)
					{
						String msg = String.format("Could not inspect service >>%s<<. Ignoring.", jsc.getName());
						LOG.error(msg, e);
					}
				}
			}
		}
		else
		{
			LOG.warn("Could not find a ServiceManager. Skipping service programs.");
		}

		// Add Listener info

		ListenerSilScriptService lsnrSrvc = new ListenerSilScriptServiceImpl();
		for(ListenerSilScript script : lsnrSrvc.getAllScripts())
		{
			addListenerScriptInfo(script);
		}

		// Add Live Fields Config info

		List<LiveFieldsConfiguration> configs = LiveFieldsAccessor.getInstance().getAllConfigurations();
		for(LiveFieldsConfiguration lfConfig : configs)
		{
			addLiveFieldsConfigInfo(lfConfig);
		}
	}


	/**
	 * Calculates the roots of the SIL system
	 *
	 * @return The root directories for the sils
	 */
	public synchronized Set<File> calculateRoots()
	{
		return findRoots(sils.keySet());
	}


	/**
	 * Gets the usage for the specified SIL program
	 *
	 * @param f The file for the SIL program
	 *
	 * @return A set of {@link Usage} for that SIL program, null if the instance has not been initialized
	 */
	public synchronized Set<Usage> getSilUsage(File f)
	{
		if(sils == null)
		{
			return null;
		}

		return sils.get(f);
	}


	/**
	 * Gets the usage for the specified SIL program
	 *
	 * @param path The path to the SIL program
	 *
	 * @return A set of {@link Usage} for that SIL program, null if the instance has not been initialized
	 */
	public synchronized Set<Usage> getSilUsage(String path)
	{
		if(sils == null)
		{
			return null;
		}

		return sils.get(new File(path));
	}


	/**
	 * Returns all the SIL programs with their usage context. Keys are files and values are
	 * the usage contexts of that SIL program.
	 *
	 * THREAD-SAFETY NOTE: Not protected by any lock
	 *
	 * @return all the SIL programs with their usage context, indexed by file.
	 */
	public Map<File, Set<Usage>> getAllSils()
	{
		// Returns the field itself, not a copy.
		return sils;
	}


	/**
	 * Returns the usage for a "bare file" which is included (via 'include') from a SIL or SOIL program.
	 *
	 * @param file The file to search.
	 *
	 * @return The usage for the included file
	 */
	public synchronized Set<Usage> getIncludedSilUsage(File file)
	{
		Set<Usage> entries = new HashSet<Usage>();

		if(sils == null)
		{
			LOG.debug("No directly used files or not initialized.");
			return entries;
		}

		// For each directly used file, find out if they include a reference to the specified file

		for(File directlyUsedFile : sils.keySet())
		{
			// The program is parsed again on every call. Only files named directly in it are
			// checked; their own includes are not followed. A program that fails to parse gives
			// null and is skipped.
			List<File> includedFiles = getIncludedFiles(directlyUsedFile);
			if(includedFiles != null && includedFiles.contains(file))
			{
				entries.add(new IncludedFileSilEntry(directlyUsedFile));
			}
		}

		return entries;
	}


	/**
	 * Looks in the SIL program for files of included SIL programs.<br>
	 *
	 * In SIL, that means finding the files in the {@code include} tags and {@code call('', <file>)} calls.
	 *
	 * @param currentFile The file of the SIL program to parse
	 *
	 * @return The list of resolved included files, or null if the program could not be parsed.
	 */
	private List<File> getIncludedFiles(File currentFile)
	{
		if(currentFile == null)
		{
			return null;
		}

		if(LOG.isDebugEnabled())
		{
			LOG.debug(String.format("Searching for included files in %s", currentFile.getAbsolutePath()));
		}

		SILScriptSource source = new SILFileSource(currentFile, SilConfigurationProvider.getCharset());

		try
		{
			SILParser parser = new SILParser(source.getReader());
			parser.Parse();
			SimpleNode rootNode = parser.getRootNode();

			// Needs better error handling here

			if(parser.getErrors() != null && parser.getErrors().size() > 0)
			{
				if(LOG.isDebugEnabled())
				{
					LOG.debug(String.format("There were errors parsing file >>%s<<. No usage calculated.", currentFile.getAbsolutePath()));
				}
				return null;
			}

			if(rootNode == null)
			{
				LOG.warn("Root node is null ?!");
				return null;
			}

			List<String> filesInScript = new ArrayList<String>();

			findFilesInTree(rootNode, filesInScript);

			return resolveFileNames(filesInScript);
		}
		catch(Exception e)
		{
			LOG.error("Exception, aborted", e);
		}
		finally
		{
			// The source is closed on every path, including the early returns and exceptions.
			source.close();
		}

		return null;
	}


	/**
	 * Resolves the paths to files in a SIL program
	 *
	 * @param filesInScript The files found in the script
	 */
	private List<File> resolveFileNames(List<String> filesInScript)
	{
		List<File> ret = new ArrayList<File>();

		for(String fname : filesInScript)
		{
			if(fname == null)
			{
				continue;
			}

			// An absolute path that exists is used as is. Otherwise the name is tried relative to
			// the SIL home. Names that resolve in neither way are dropped.
			File f = new File(fname);
			if(f.isAbsolute() && f.exists())
			{
				ret.add(f);
				continue;
			}


			f = new File(JiraEnvUtils.getActualSilHome(), fname);
			if(f.isAbsolute() && f.exists())
			{
				ret.add(f);
				continue;
			}

			if(LOG.isDebugEnabled())
			{
				LOG.debug(String.format("Could not resolve file %s", fname));
			}
		}

		return ret;
	}


	/**
	 * Scans the tree for some nodes that represent call to files, to dependencies between scripts.
	 *
	 * @param node The current node.
	 * @param accumulator Where files are accumulated
	 */
	private void findFilesInTree(Node node, List<String> accumulator)
	{
		if(node instanceof ASTIncludeDeclarationNode)
		{
			ASTIncludeDeclarationNode astNode = (ASTIncludeDeclarationNode) node;

			accumulator.add(astNode.getIncludedFile());

			if(LOG.isDebugEnabled())
			{
				LOG.debug(String.format("Found included file '%s'", astNode.getIncludedFile()));
			}
			// Children of an include declaration are not scanned.
			return;
		}
		else if(node instanceof ASTCallNode)
		{
			ASTCallNode astNode = (ASTCallNode) node;
		    if(astNode.getRoutineName().equals("call")
		    		&& astNode.getNumChildren() > 1)
		    {
		    	SILNode systemNode = astNode.getChild(0);
		    	SILNode fileNode = astNode.getChild(1);

		    	if(systemNode instanceof ASTValueNode
		    			&& fileNode instanceof ASTValueNode
		    			&& fileNode.getValue() != null && systemNode.getValue() != null)
		    	{
		    		String systemName = systemNode.getValue().toStringValue();

		    		// Only calls into the local system, given as "" or "local", name a file in
		    		// this installation. The file is the second argument.
		    		if(systemName != null && ("".equals(systemName) || "local".equals(systemName)))
		    		{
		    			String fname = fileNode.getValue().toStringValue();
		    			fname = StringUtils.trim(fname);
		    			if(fname != null)
		    			{
		    				accumulator.add(fname);
		    				if(LOG.isDebugEnabled())
		    				{
		    					LOG.debug(String.format("Found local call to file '%s'", fname));
		    				}
		    			}
		    		}
		    	}
		    }
		    else if(astNode.getRoutineName().equals("lfWatch") && astNode.getNumChildren() > 2)
		    {
		    	// The file parameter position differs per routine: index 2 for lfWatch, 1 for
		    	// lfInstantHook and 0 for lfExecuteJS. These values are not trimmed, unlike the
		    	// call() file name.
		    	String fname = extractFileParameter(astNode, 2);
		    	if(fname != null)
		    	{
		    		accumulator.add(fname);
		    		if(LOG.isDebugEnabled())
		    		{
		    			LOG.debug(String.format("Found lfWatch with file '%s'", fname));
		    		}
		    	}
		    }
		    else if(astNode.getRoutineName().equals("lfExecuteJS") && astNode.getNumChildren() > 0)
		    {
		    	String fname = extractFileParameter(astNode, 0);
		    	if(fname != null)
		    	{
		    		accumulator.add(fname);
		    		if(LOG.isDebugEnabled())
		    		{
		    			LOG.debug(String.format("Found lfExecuteJS with file '%s'", fname));
		    		}
		    	}
		    }
		    else if(astNode.getRoutineName().equals("lfInstantHook") && astNode.getNumChildren() > 1)
		    {
		    	String fname = extractFileParameter(astNode, 1);
		    	if(fname != null)
		    	{
		    		accumulator.add(fname);
		    		if(LOG.isDebugEnabled())
		    		{
		    			LOG.debug(String.format("Found lfInstantHook with file '%s'", fname));
		    		}
		    	}
		    }
		}

		// Every other node, including matched calls, is searched recursively.
		for(int i = 0 ; i < node.jjtGetNumChildren() ; i++)
		{
			findFilesInTree(node.jjtGetChild(i), accumulator);
		}
	}


	private String extractFileParameter(ASTCallNode node, int paramIndex)
	{
		SILNode fileNode = node.getChild(paramIndex);

		if(fileNode == null)
		{
			return null;
		}

    	if(fileNode instanceof ASTValueNode && fileNode.getValue() != null)
    	{
    		return fileNode.getValue().toStringValue();
    	}

    	return null;
	}


	/**
	 * Adds usage information for a Listener script
	 *
	 * @param script The Listener script.
	 */
	private void addListenerScriptInfo(ListenerSilScript script)
	{
		if(script == null)
		{
			return;
		}

		// Like the other add*Info methods, this records a usage only when the file exists on disk.
		File f = new File(script.getPath());
		if(f.exists())
		{
			Set<Usage> entries = sils.get(f);
			if(entries == null)
			{
				entries = new HashSet<Usage>();
				sils.put(f, entries);
			}

			entries.add(new ListenerSilEntry(script));
		}
	}


	/**
	 * Adds usage information for the specified Gadget SIL script
	 *
	 * @param script The descriptor of the SIL script.
	 */
	private void addScriptInfo(DBSilDescriptor script)
	{
		File f = new File(script.getExecScriptPath());
		if(f.exists())
		{
			Set<Usage> entries = sils.get(f);
			if(entries == null)
			{
				entries = new HashSet<Usage>();
				sils.put(f, entries);
			}

			entries.add(new GadgetSilEntry(script));
		}
	}


	/**
	 * Adds usage information for the specified SIL Service
	 *
	 * @param service The SIL Service.
	 */
	private void addServiceInfo(JiraServiceContainer service) throws ObjectConfigurationException
	{
		String path = "";
		// The property is read only from a usable service. Otherwise the path stays empty.
		if(service.isUsable())
		{
			path = service.getProperty("SIL Script");
		}

		if(StringUtils.trim(path) == null)
		{
			LOG.error(String.format("Service >>%s<< has no file set ?!?", service.getName()));
			return;
		}

		File f = new File(path);
		if(f.exists())
		{
			Set<Usage> entries = sils.get(f);
			if(entries == null)
			{
				entries = new HashSet<Usage>();
				sils.put(f, entries);
			}

			entries.add(new ServiceSilEntry(service));
		}
	}


	/**
	 * Adds usage information for the specified Live Fields Configuration
	 *
	 * @param lfConfig The Live Fields Configuration.
	 */
	private void addLiveFieldsConfigInfo(LiveFieldsConfiguration lfConfig)
	{
		File f = new File(lfConfig.getSilScriptPath());
		if(f.exists())
		{
			Set<Usage> entries = sils.get(f);
			if(entries == null)
			{
				entries = new HashSet<Usage>();
				sils.put(f, entries);
			}

			entries.add(new LiveFieldSilEntry(lfConfig));
		}
	}


	/**
	 * Recurses through the specified file descriptors and collects into a Set
	 * the Files corresponding to SIL programs
	 *
	 * @param roots The current roots beeing processed
	 * @param allSilFiles Accumulates all the files
	 */
	private void collectAllSilFiles(List<FileDescriptor> roots, Set<File> allSilFiles)
	{
		if(roots == null)
		{
			return;
		}

		for(FileDescriptor fd : roots)
		{
			File f = fd.getFile();

			if(f != null && !fd.isDirectory())
			{
				// Only files ending in .sil are collected. Children are visited whether or not the
				// descriptor is marked as a directory.
				if(f.getName().endsWith(".sil"))
				{
					allSilFiles.add(f);
				}
			}

			if(fd.getChildren() != null && fd.getChildren().size() > 0)
			{
				collectAllSilFiles(fd.getChildren(), allSilFiles);
			}
		}
	}


	/**
	 * Finds the common sub-structure of the directories containing a set of bare files
	 *
	 * @param bareFiles The set of bare files to process
	 *
	 * @return The common sub-structure(s)
	 */
	private Set<File> findRoots(Set<File> bareFiles)
	{
		// Roots are computed over the parent directories of the programs, not over the program
		// files.
		Set<File> files = fromCollectionOfSils(bareFiles);
		HashMap<File, File[]> fileRoots = new HashMap<File, File[]>();
		HashSet<String> systemRoots = new HashSet<String>();
		Set<File> parents = new HashSet<File>();

		for(File f : files)
		{
			if(f != null)
			{
				parents = reducePaths(parents, f, fileRoots, systemRoots);
			}
		}

		return parents;
	}


	private String extractRootName(String root)
	{
		return root.replace("/", "\\");
	}


	private Set<File> fromCollectionOfSils(Set<File> bareFiles)
	{
		Set<File> ret = new HashSet<File>();

		for(File f : bareFiles)
		{
			if(f == null || f.getParentFile() == null)
			{
				continue;
			}

			ret.add(f.getParentFile());
		}

		return ret;
	}


	/**
	 * Folds directory f into the current set of roots and returns a new set. The set passed in is
	 * never modified, because it is iterated while the copy changes.
	 */
	private Set<File> reducePaths(Set<File> parents, File f, HashMap<File, File[]> fileRoots, HashSet<String> systemRoots)
	{
		int noMatchCounter = 0;
		Set<File> pCopy = new HashSet<File>();
		pCopy.addAll(parents);


		String path = f.getAbsolutePath();
		// A directory with no parent is a file system root. It replaces every root below it, and
		// later directories under it are skipped.
		if(f.getParent() == null)
		{
			systemRoots.add(path);

			// Remove parents having this as a prefix
			for(File parent : parents)
			{
				if(parent.getAbsolutePath().startsWith(path))
				{
					pCopy.remove(parent);
				}
			}

			pCopy.add(f);
			return pCopy;
		}

		// Test if f has systemRoot as a prefix
		for(String sysRoot : systemRoots)
		{
			// This is a plain string prefix test on absolute paths.
			if(path.startsWith(sysRoot))
			{
				return pCopy;
			}
		}

		for(File parent : parents)
		{
			File commonDir = commonDir(parent, f, fileRoots);
			if(commonDir == null)
			{
				// File does not have common roots with this one
				noMatchCounter++;
				continue;
			}

			// f is at or below an existing root, so the set stays as it is. Replacements already
			// made for earlier parents in this loop are kept.
			if(parent.equals(commonDir))
			{
				LOG.debug(String.format("[1] Reduce paths for file = %s. Temp parents: %s", f.getAbsolutePath(), pCopy));
				return pCopy;
			}
			else
			{
				// Widen this root to the shared ancestor. If several parents widen to the same
				// directory, the set holds it once.
				pCopy.remove(parent);
				pCopy.add(commonDir);
			}
		}

		// If this root did not have any match, it is a new root of the structures
		if(noMatchCounter == parents.size())
		{
			pCopy.add(f);
		}

		LOG.debug(String.format("[2] Reduce paths for file = %s. Temp parents: %s", f.getAbsolutePath(), pCopy));
		return pCopy;
	}


	private File commonDir(File file1, File file2, HashMap<File, File[]> fileRoots)
	{
		File[] file1Expanded = expand(file1, fileRoots);
		File[] file2Expanded = expand(file2, fileRoots);

		int minIndex = Math.min(file1Expanded.length, file2Expanded.length);

		int i;
		for(i = 0 ; i < minIndex ; i++)
		{
			if(!file1Expanded[i].equals(file2Expanded[i]))
			{
				break;
			}
		}

		// Only a common directory below the file system root counts
		return i > 1 ? file1Expanded[i - 1] : null;
	}


	private File[] expand(File f, HashMap<File, File[]> fileRoots)
	{
		// Expansions are cached per file for one findRoots run, since each directory is compared
		// against every root.
		if(fileRoots.containsKey(f))
		{
			return fileRoots.get(f);
		}

		List<File> ret = new LinkedList<File>();
		File pt = f;

		// Builds the path from the file system root down to f
		while(pt != null)
		{
			// Inserting at the head makes index 0 the file system root. For example, /a/b gives
			// [/, /a, /a/b].
			ret.add(0, pt);
			pt = pt.getParentFile();
		}

		File[] r = ret.toArray(new File[ret.size()]);

		fileRoots.put(f, r);

		return r;
	}


	private Set<String> toStringSet(Set<File> files)
	{
		Set<String> ret = new HashSet<String>();

		for(File f : files)
		{
			ret.add(f.getAbsolutePath());
		}

		return ret;
	}
}
