package com.dorrizo.jira.plugins.jjupin.ui.rest.admin;

import com.atlassian.configurable.ObjectConfigurationException;
import com.atlassian.jira.service.JiraServiceContainer;
import com.atlassian.jira.service.ServiceManager;
import com.dorrizo.common.util.FileUtils;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;
import com.dorrizo.jira.commons.usage.Usage;
import com.dorrizo.jira.plugins.commons.gadget.services.DBSilDescriptor;
import com.dorrizo.jira.plugins.commons.gadget.services.RunGadgetSilScriptServiceImpl;
import com.dorrizo.jira.plugins.commons.rest.io.AbstractFileTree;
import com.dorrizo.jira.plugins.commons.rest.io.FileDescriptor;
import com.dorrizo.jira.plugins.commons.rest.io.SilFileTree;
import com.dorrizo.jira.plugins.commons.rest.io.StandardFileDescriptor;
import com.dorrizo.jira.plugins.commons.rest.io.TreeException;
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
 * FileTree implementation for SIL files.
 */
public class DefaultSilFileTree extends AbstractFileTree implements SilFileTree {

	/**
	 * Logger shared by all instances of this tree.
	 */
	private static final Log LOG = LogFactory.getLog(DefaultSilFileTree.class);

	/**
	 * Key is a script file that something uses directly, value its usages. Only files that existed
	 * on disk when added get a key.
	 */
	private Map<File, Set<Usage>> sils;
	/**
	 * Cache of expanded paths per file, used by commonDir. findRoots resets it on every call.
	 */
	private Map<File, File[]> fileRoots;
	/**
	 * Filesystem roots (like C:\) found among the script folders. Once one is present, every later
	 * path under it is absorbed into it.
	 */
	private Set<String> systemRoots;

	/**
	 * Get the sil programs info from the SilProgramsHelper call, then add
	 * listener and run programs and run gadget programs.
	 */
	@Override
	synchronized protected void addKnownRoots() {

		// Null is replaced by an empty map because the add* methods below put into sils.
		sils = SilProgramsHelper.getAllSils();
		if (sils == null) {
			sils = new HashMap<File, Set<Usage>>();
		}

		Set<DBSilDescriptor> scripts = (new RunGadgetSilScriptServiceImpl())
				.getAllScripts("");
		for (DBSilDescriptor script : scripts) {
			addScriptInfo(script);
		}

		ServiceManager sm = JiraManagers.getServiceManager();
		if (sm != null) {
			for (JiraServiceContainer jsc : sm.getServices()) {
				// Only services whose class is SILService carry a SIL script.
				if (jsc.getServiceClass().equals(SILService.class.getName())) { // SIL
																				// scheduled
																				// service...
					try {
						// A service that fails inspection is logged and skipped, so the remaining
						// services are still scanned.
						addServiceInfo(jsc);
					} catch (ObjectConfigurationException e) {
						String msg = String
								.format("Could not inspect service >>%s<<. Ignoring.",
										jsc.getName());
						LOG.error(msg, e);
					}
				}
			}
		} else {
			LOG.warn("Could not find a ServiceManager. Skipping service programs.");
		}

		ListenerSilScriptService lsnrSrvc = new ListenerSilScriptServiceImpl();
		for (ListenerSilScript script : lsnrSrvc.getAllScripts()) {
			addListenerScriptInfo(script);
		}
		
		List<LiveFieldsConfiguration> configs = LiveFieldsAccessor.getInstance().getAllConfigurations();
		for (LiveFieldsConfiguration lfConfig : configs) {
			addLiveFieldsConfigInfo(lfConfig);
		}

		// Must run after all add* calls, since the roots are computed from sils.keySet().
		roots.addAll(calculateRoots());

		/*
		 * Make safety sure that the SIL programs home dir is always somewhere
		 * in the tree
		 */
		File silHome = SilConfigurationProvider.getSilHomeDirectory();
		// If any root already contains the SIL home, nothing more is added. Otherwise the home
		// becomes an extra root.
		for (FileDescriptor root : roots) {
			if (containsFile(root, silHome)) {
				return;
			}
		}

		/*
		 * SIL programs home dir is not in the tree. Add an explicit root for it
		 */
		roots.add(new StandardFileDescriptor(silHome, silHome.getName()));
	}

	@Override
	synchronized public Set<Usage> getSilUsage(File f) {
		// Null before the map is built. rename and delete then treat every file as not in use.
		if (sils == null) {
			return null;
		}
		return sils.get(f);
	}

	@Override
	synchronized public Map<File, Set<Usage>> getAllSils() {
		if (sils == null) {
			refresh();
		}
		return sils;
	}

	@Override
	synchronized public FileDescriptor rename(String path, String newName) {
		FileDescriptor fd = getTree(path);
		// A folder may only be renamed while it has no child descriptors. A file may not be
		// renamed while it has a direct usage; use through include is not checked here.
		if (fd.isDirectory() && fd.getChildren().size() != 0) {
			String msg = String.format(
					"Cannot rename >>%s<<. Folder is not empty.", path);
			LOG.error(msg);
			throw new TreeException(msg);
		}
		if (!fd.isDirectory() && fd.getFile() != null
				&& getSilUsage(fd.getFile()) != null) {
			String msg = String.format(
					"Cannot rename >>%s<<. File is in use.", path);
			LOG.error(msg);
			throw new TreeException(msg);
		}

		return super.rename(fd, newName);
	}

	@Override
	synchronized public boolean delete(FileDescriptor fd) {
		// This folder check reads the directory on disk, not the tree's child descriptors as
		// rename does.
		if (fd.isDirectory() && fd.getFile() != null
				&& fd.getFile().listFiles().length != 0) {
			String msg = String.format(
					"Folder >>%s<< is not empty. Cannot delete.",
					fd.getCsName());
			LOG.error(msg);
			throw new TreeException(msg);
		}
		if (!fd.isDirectory() && fd.getFile() != null
				&& getSilUsage(fd.getFile()) != null) {
			String msg = String.format(
					"File >>%s<< is in use. Can only delete unused SIL scripts.",
					fd.getCsName());
			LOG.error(msg);
			throw new TreeException(msg);
		}
		return super.delete(fd);
	}

	/**
	 * Do clean up. Retrieve and delete all .sil files on disk that are not in
	 * the SILPrograms table
	 * (inherited javadoc)
	 * 
	 * @see com.dorrizo.jira.plugins.commons.rest.io.SilFileTree#doCleanUp
	 *      ()
	 */
	@Override
	synchronized public void doCleanUp() {
		// Without the map every .sil file would look unused, so nothing is deleted.
		if (sils == null) { // should never happen!
			return;
		}

		// Candidates are only files under the directories that hold registered scripts, plus
		// nothing else.
		List<FileDescriptor> allRoots = calculateRoots();
		Set<File> silFiles = new HashSet<File>();
		collectAllSilFiles(allRoots, silFiles);

		/* silFiles now has all .sil files on disk inside the tree */
		silFiles.removeAll(sils.keySet());

		/* silFiles now has all .sil files on disk inside the tree that are not in sils map */
		for (File f : silFiles) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Deleting file >>%s<<", f.getPath()));
			}
			if (!FileUtils.delete(f)) {
				LOG.warn(String
						.format("Could not delete >>%s<<. File will be deleted on exit.",
								f.getAbsolutePath()));
			}
		}

		// Rebuilds the tree so deleted files disappear from it.
		refresh();
	}

	/**
	 * Get sil usage including files included in the scripts directly used.
	 * (inherited javadoc)
	 * 
	 * @see com.dorrizo.jira.plugins.commons.rest.io.SilFileTree#getIncludedSilUsage
	 *      (java.io.File)
	 */
	@Override
	synchronized public Set<Usage> getIncludedSilUsage(File file) {
		/*
		 * Computed on demand: every directly used file is parsed on each call.
		 */
		Set<Usage> entries = new HashSet<Usage>();

		// The result is never null. Only one level is followed: files included by an included file
		// are not searched.
		if (sils == null) {
			LOG.debug("No directly used files or not initialized.");
			return entries;
		}

		for (File directlyUsedFile : sils.keySet()) { // iterate over only the
														// directly used files
			List<File> includedFiles = getIncludedFiles(directlyUsedFile);
			// Null means the script could not be parsed, so it contributes no usages.
			if (includedFiles != null && includedFiles.contains(file)) {
				entries.add(new IncludedFileSilEntry(directlyUsedFile));
			}
		}

		return entries;

	}

	/**
	 * Fetch the names of all files included in the given file. If the file is
	 * not found, has syntax errors or an unknown situation happens occurs, null
	 * is returned.
	 */
	private List<File> getIncludedFiles(File currentFile) {
		if (currentFile == null) {
			return null;
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Searching for included files in %s",
					currentFile.getAbsolutePath()));
		}

		SILScriptSource source = new SILFileSource(currentFile,
				SilConfigurationProvider.getCharset());
		try {
			SILParser parser = new SILParser(source.getReader());
			parser.Parse();

			SimpleNode rootNode = parser.getRootNode();

			// Any parse error discards the whole file, even if includes were already found.
			if (parser.getErrors() != null && parser.getErrors().size() > 0) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(String
							.format("There were errors parsing file >>%s<<. No usage calculated.",
									currentFile.getAbsolutePath()));
				}
				return null;
			}

			if (rootNode == null) { // should not happen...
				LOG.warn("Root node is null ?!");
				return null;
			}

			List<String> filesInScript = new ArrayList<String>();
			findFilesInTree(rootNode, filesInScript);
			return resolveFileNames(filesInScript);

		} catch (Exception e) {
			LOG.error("Exception, aborted", e);
			return null;
		} finally {
			// Runs on every exit, including the early null returns.
			source.close();
		}
	}

	/**
	 * An absolute path that exists is kept as is. Otherwise the name is resolved against the SIL
	 * home, e.g. "lib/util.sil" becomes <silHome>/lib/util.sil. Names that resolve to no existing
	 * file are dropped.
	 */
	private List<File> resolveFileNames(List<String> filesInScript) {
		List<File> ret = new ArrayList<File>();
		for (String fname : filesInScript) {
			if (fname == null) {
				continue;
			}

			File f = new File(fname);
			if (f.isAbsolute() && f.exists()) {
				ret.add(f);
				continue;
			}

			// try home dir
			f = new File(JiraEnvUtils.getActualSilHome(), fname);
			if (f.isAbsolute() && f.exists()) {
				ret.add(f);
				continue;
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Could not resolve file %s", fname));
			}
		}

		return ret;
	}

	/**
	 * Searh the AST for included fie declarations. If ever find one, add the
	 * included file name to the accumulator list. If it finds another kind of
	 * node, it keeps digging recursively.
	 */
	private void findFilesInTree(Node node, List<String> accumulator) {
		// The children of an include node are not searched.
		if (node instanceof ASTIncludeDeclarationNode) {
			ASTIncludeDeclarationNode astNode = (ASTIncludeDeclarationNode) node;
			accumulator.add(astNode.getIncludedFile());

			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Found included file '%s'",
						astNode.getIncludedFile()));
			}

			return;
		}

		// Call nodes still fall through to the recursion below, so calls nested in their arguments
		// are found too.
		if (node instanceof ASTCallNode) {
			ASTCallNode astNode = (ASTCallNode) node;
			if (astNode.getRoutineName().equals("call")
					&& astNode.getNumChildren() > 1) {
				SILNode systemNode = astNode.getChild(0);
				SILNode fileNode = astNode.getChild(1);

				// Only literal arguments count. A file name built at run time is not found.
				if (systemNode instanceof ASTValueNode
						&& fileNode instanceof ASTValueNode
						&& fileNode.getValue() != null
						&& systemNode.getValue() != null) {
					String systemName = systemNode.getValue().toStringValue();

					// Only calls whose system argument is "" or "local" refer to a local file.
					if (systemName != null
							&& ("".equals(systemName) || "local"
									.equals(systemName))) {
						String fname = fileNode.getValue().toStringValue();
						fname = StringUtils.trim(fname);
						if (fname != null) {
							accumulator.add(fname);

							if (LOG.isDebugEnabled()) {
								LOG.debug(String.format(
										"Found local call to file '%s'", fname));
							}
						}
					}
				}

			} else if (astNode.getRoutineName().equals("lfWatch")
					&& astNode.getNumChildren() > 2) { // lfWatch(<LIVE FIELD
														// NAME>, <WATCHED
														// FIELDS>,
														// <SILFILE2EXECUTE>,
														// [<OPTIONS>])
				String fname = extractFileParameter(astNode, 2);
				if (fname != null) {
					accumulator.add(fname);
					if (LOG.isDebugEnabled()) {
						LOG.debug(String
								.format("Found lfWatch with file '%s'", fname));
					}
				}
			} else if (astNode.getRoutineName().equals("lfExecuteJS")
					&& astNode.getNumChildren() > 0) { // lfExecuteJS(<SILFILE>,
														// [<SILFILE2>]+)
				String fname = extractFileParameter(astNode, 0);
				if (fname != null) {
					accumulator.add(fname);
					if (LOG.isDebugEnabled()) {
						LOG.debug(String.format(
								"Found lfExecuteJS with file '%s'", fname));
					}
				}
			} else if (astNode.getRoutineName().equals("lfInstantHook")
					&& astNode.getNumChildren() > 1) { // lfInstantHook(<LIVE
														// FIELD NAME>,
														// <SILFILE2EXECUTE>,
														// [<OPTIONS>])
				String fname = extractFileParameter(astNode, 1);
				if (fname != null) {
					accumulator.add(fname);
					if (LOG.isDebugEnabled()) {
						LOG.debug(String.format(
								"Found lfInstantHook with file '%s'", fname));
					}
				}
			}
		}

		/* recursive call... */
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			findFilesInTree(node.jjtGetChild(i), accumulator);
		}

	}

	/**
	 * Returns null unless the argument at paramIndex is a literal value.
	 */
	private String extractFileParameter(ASTCallNode node, int paramIndex) {
		SILNode fileNode = node.getChild(paramIndex);
		if (fileNode == null) {
			return null;
		}
		if (fileNode instanceof ASTValueNode && fileNode.getValue() != null) {
			return fileNode.getValue().toString();
		}

		return null;
	}

	/**
	 * Add listener SIL programs to the list
	 */
	private void addListenerScriptInfo(ListenerSilScript script) {
		// As in the other add* methods, a usage whose file does not exist leaves no entry in sils.
		if (script == null) {
			return;
		}

		File f = new File(script.getPath());
		if (f.exists()) {
			Set<Usage> entries = sils.get(f);
			if (entries == null) {
				entries = new HashSet<Usage>();
				sils.put(f, entries);
			}

			entries.add(new ListenerSilEntry(script));
		}
	}

	/**
	 * Add sil SIL programs that can be run via the run gadget
	 */
	private void addScriptInfo(DBSilDescriptor script) {
		File f = new File(script.getExecScriptPath());
		if (f.exists()) {
			Set<Usage> entries = sils.get(f);
			if (entries == null) {
				entries = new HashSet<Usage>();
				sils.put(f, entries);
			}

			entries.add(new GadgetSilEntry(script));
		}
	}

	/**
	 * Add sil services
	 */
	private void addServiceInfo(JiraServiceContainer service)
			throws ObjectConfigurationException {
		// An unusable service keeps the empty path and is reported as having no file.
		String path = "";
		if ( service.isUsable() ) {
			path = service.getProperty("SIL Script");
		}
		if (StringUtils.trim(path) == null) {
			// this is a one broken service indeed!
			LOG.error(String.format("Service >>%s<< has no file set ?!?",
					service.getName()));
			return;
		}
		File f = new File(path);
		if (f.exists()) {
			Set<Usage> entries = sils.get(f);
			if (entries == null) {
				entries = new HashSet<Usage>();
				sils.put(f, entries);
			}

			entries.add(new ServiceSilEntry(service));
		}
	}
	
	/**
	 * Add sil lf config
	 */
	private void addLiveFieldsConfigInfo(LiveFieldsConfiguration lfConfig) {
		File f = new File(lfConfig.getSilScriptPath());
		if (f.exists()) {
			Set<Usage> entries = sils.get(f);
			if (entries == null) {
				entries = new HashSet<Usage>();
				sils.put(f, entries);
			}

			entries.add(new LiveFieldSilEntry(lfConfig));
		}
	}

	/**
	 * Put all files in a tree into the given set. Recursive method.
	 * 
	 * @param roots
	 *            the roos to scan for for files
	 * @param allSilFiles
	 *            the set to fill with SIL files under the roots
	 */
	private void collectAllSilFiles(List<FileDescriptor> roots,
			Set<File> allSilFiles) {
		if (roots == null) {
			return;
		}

		for (FileDescriptor fd : roots) {
			File f = fd.getFile();
			if (f != null && !fd.isDirectory()
					&& f.getName().endsWith(".sil")) {
				allSilFiles.add(f);
			}

			if (fd.getChildren() != null && fd.getChildren().size() > 0) {
				collectAllSilFiles(fd.getChildren(), allSilFiles);
			}
		}
	}

	/**
	 * Calculate the file tree roots after the scanned directories with sil
	 * scripts
	 */
	private List<FileDescriptor> calculateRoots() {
		// Via findRoots this also resets fileRoots and systemRoots.
		List<FileDescriptor> rootsList = new ArrayList<FileDescriptor>();
		Set<String> rootsStr = findRoots(sils.keySet()); // sils keySet are just
															// File objects.
		for (String root : rootsStr) {
			File rootFile = new File(root);
			rootsList.add(new StandardFileDescriptor(rootFile,
					extractRootName(root)));
		}

		return rootsList;
	}

	/**
	 * <p>
	 * Extract SIL programs' roots from the set of defined scripts. Given all
	 * registered SIL files, find the highest-level parents, i.e. the parents
	 * that will act to bind all others.
	 * </p>
	 * <p>
	 * Example: given the following SIL programs:
	 * <ul>
	 * <li>Alpha/script.sil</li>
	 * <li>Bravo/script.sil</li>
	 * <li>Alpha/Delta/script.sil</li>
	 * <li>Alpha/Gamma/script.sil</li>
	 * </ul>
	 * this method will answer:
	 * <ul>
	 * <li>Alpha/</li>
	 * <li>Bravo/</li>
	 * </ul>
	 * </p>
	 * 
	 * @param bareFiles
	 *            the set of all SIL script files that have been loaded
	 * @return the set of top-level paths in which SILs are stored
	 */
	private Set<String> findRoots(Set<File> bareFiles) {
		// Roots are reduced from the scripts' parent directories, not from the files themselves.
		Set<File> files = fromCollectionOfSils(bareFiles);
		fileRoots = new HashMap<File, File[]>();
		systemRoots = new HashSet<String>();
		Set<File> parents = new HashSet<File>();
		for (File f : files) {
			if (f != null) {
				parents = reducePaths(parents, f);
			}
		}

		return toStringSet(parents);
	}

	/**
	 * Display name only, e.g. "/opt/sil" becomes "\opt\sil".
	 */
	private String extractRootName(String root) {
		return root.replace("/", "\\");
	}

	private Set<File> fromCollectionOfSils(Set<File> bareFiles) {
		Set<File> ret = new HashSet<File>();
		for (File f : bareFiles) {
			// Files without a parent directory give no root.
			if (f == null || f.getParentFile() == null) {
				continue;
			}

			ret.add(f.getParentFile());
		}

		return ret;
	}

	/**
	 * Returns a new set and leaves parents unchanged.
	 */
	private Set<File> reducePaths(Set<File> parents, File f) {
		int noMatchCounter = 0;
		Set<File> pCopy = new HashSet<File>();
		pCopy.addAll(parents);
		String path = f.getAbsolutePath();

		// A filesystem root replaces every parent under it and is remembered in systemRoots.
		if (f.getParent() == null) { // this is root, like C:\
			systemRoots.add(path);
			for (File parent : parents) {
				if (parent.getAbsolutePath().startsWith(path)) {
					pCopy.remove(parent);
				}
			}
			pCopy.add(f);
			return pCopy;
		}

		for (String sysRoot : systemRoots) {
			if (path.startsWith(sysRoot)) {
				return pCopy;
			}
		}

		// If f lies inside a parent, the set is returned unchanged. Otherwise a parent sharing
		// more than the filesystem root with f is replaced by their common directory. Example:
		// parents {/a/b}, f = /a/c gives {/a}.
		for (File parent : parents) {
			File commonDir = commonDir(parent, f);
			if (commonDir == null) {
				noMatchCounter++;
				continue;
			}

			if (parent.equals(commonDir)) {
				LOG.debug(String.format(
						"[1] Reduce paths for file = %s. Temp parents: %s",
						f.getAbsolutePath(), pCopy));
				return pCopy;
			}

			pCopy.remove(parent);
			pCopy.add(commonDir);
		}

		// Also true for an empty set, so the first directory always becomes a root.
		if (noMatchCounter == parents.size()) {
			pCopy.add(f);
		}

		LOG.debug(String.format(
				"[2] Reduce paths for file = %s. Temp parents: %s",
				f.getAbsolutePath(), pCopy));
		return pCopy;
	}

	/**
	 * Returns the deepest shared ancestor, or null when only the filesystem root is shared.
	 */
	private File commonDir(File file1, File file2) {
		File[] file1Expanded = expand(file1);
		File[] file2Expanded = expand(file2);
		int i, minIndex = Math.min(file1Expanded.length, file2Expanded.length);
		for (i = 0; i < minIndex; i++) {
			if (!file1Expanded[i].equals(file2Expanded[i])) {
				break;
			}
		}

		// i > 1 requires a match below the filesystem root. Example: /a/b and /a/c give i = 2, so
		// /a. /x and /y give i = 1, so null.
		return (i > 1 ? file1Expanded[i - 1] : null);
	}

	/**
	 * Lists ancestors from the filesystem root down to f, e.g. /a/b gives [/, /a, /a/b].
	 */
	private File[] expand(File f) {
		if (fileRoots.containsKey(f)) {
			return fileRoots.get(f);
		}

		List<File> ret = new LinkedList<File>();
		File pt = f;
		while (pt != null) {
			ret.add(0, pt);
			pt = pt.getParentFile();
		}

		File[] r = ret.toArray(new File[ret.size()]);
		fileRoots.put(f, r);
		return r;
	}

	private Set<String> toStringSet(Set<File> files) {
		Set<String> ret = new HashSet<String>();
		for (File f : files) {
			ret.add(f.getAbsolutePath());
		}
		return ret;
	}

}
