/*
 * Keeps a process-wide registry that maps names to file trees, held in a lazily created singleton;
 * the REST response classes look trees up here by name. The constructor registers one tree under
 * "config". Its roots are the email template directory plus sil.properties in the SIL home
 * directory and sil.aliases in the directory from getKeplerHomeDirectory, and either file is
 * created empty when it is absent. Other trees are added and dropped at run time through addTree
 * and removeTree. Every static accessor goes through getInstance, so the first call to any of them
 * builds the instance.
 */
package com.dorrizo.jira.plugins.commons.rest.io;

import com.dorrizo.jira.commons.jira.kconfig.SILGeneralConfiguration;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;
import com.dorrizo.jira.commons.threading.tree.FileContentTree;
import com.dorrizo.jira.commons.threading.tree.FileTreeDataNode;
import com.dorrizo.sil.config.SilConfigurationProvider;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TreeManager {
	private static final Log LOG = LogFactory.getLog(TreeManager.class);

	/**
	 * Declared volatile so that a thread which reads a non-null reference outside the lock also
	 * sees a fully built map.
	 */
	private static volatile TreeManager instance;

	/**
	 * Unknown names give null from get, which callers turn into a "No such tree" error.
	 */
	private Map<String, FileTree> trees = new HashMap<String, FileTree>();

	private TreeManager() {
		List<FileTreeDataNode> emailRoots = new LinkedList<FileTreeDataNode>();

		// The template directory is added as a directory node without the existence check that the
		// two files below get.
		emailRoots.add(new FileTreeDataNode(SILGeneralConfiguration
				.getEmailTemplateDir(), true));

		FileTreeDataNode silProps = createRootFileNode(new File(
				SilConfigurationProvider.getSilHomeDirectory(), "sil.properties"));
		// A file that neither exists nor can be created gives null and is left out of the roots.
		if (silProps != null) {
			emailRoots.add(silProps);
		}

		FileTreeDataNode silAliases = createRootFileNode(new File(
				JiraEnvUtils.getKeplerHomeDirectory(), "sil.aliases"));
		if (silAliases != null) {
			emailRoots.add(silAliases);
		}

		FileContentTree emailsTree = new FileContentTree(null, emailRoots);

		trees.put("config", new FileTreeAdapter(emailsTree));
	}

	/**
	 * Returns a node for the file, creating the file empty first when it is missing; a null file,
	 * a false result from createNewFile or an IOException gives null, and only the IOException is
	 * logged.
	 */
	private FileTreeDataNode createRootFileNode(File file) {
		if (file == null) {
			return null;
		}

		if (!file.exists()) {
			try {
				if (!file.createNewFile()) {
					return null;
				}
				return new FileTreeDataNode(file, file.isDirectory());
			} catch (IOException e) {
				LOG.warn(String.format("Could not create file >>%s<<",
						file.getAbsolutePath()));
				return null;
			}
		} else {
			return new FileTreeDataNode(file, file.isDirectory());
		}
	}

	/**
	 * The first null check keeps later calls lock-free; the second, inside the lock, stops two
	 * threads that both saw null from each building an instance.
	 */
	private static TreeManager getInstance() {
		if (instance == null) {
			synchronized (TreeManager.class) {
				if (instance == null) {
					instance = new TreeManager();
				}
			}
		}

		return instance;
	}

	/**
	 * For example "mail" gives
	 * "/com/dorrizo/jira/plugins/jjupin/ui/rest/admin/mail.properties".
	 */
	public static String getPropertiesFilename(String name) {
		return String.format(
				"/com/dorrizo/jira/plugins/jjupin/ui/rest/admin/%s.properties",
				name);
	}

	public static FileTree getTree(String name) {
		return getInstance().trees.get(name);
	}

	public static void addTree(String name, FileTree tree) {
		// put replaces any tree already registered under the same name, including "config".
		getInstance().trees.put(name, tree);
	}

	public static void removeTree(String name) {
		getInstance().trees.remove(name);
	}
}
