/*
 * Keeps a lazily built tree of FileDescriptor roots over disk folders and offers create, delete,
 * rename, save and lookup by '/'-separated client paths that start with a root's client name.
 * refresh fills the roots first from the subclass's addKnownRoots, then from an optional
 * properties resource. Every change checks that the parent is a generated node, so static folders
 * stay read-only. After each change it calls expireChildren on the parent it touched, so the next
 * listing is read again from disk. All public methods synchronize on the instance.
 */
package com.dorrizo.jira.plugins.commons.rest.io;

import com.dorrizo.common.util.FileUtils;
import com.dorrizo.common.util.ResourceUtils;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;
import com.dorrizo.sil.config.SilConfigurationProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractFileTree implements FileTree {
	private static final Log LOG = LogFactory.getLog(AbstractFileTree.class);
	private static final String FILTER_INCLUDE = "include";

	/**
	 * Null until the first getTree or refresh; refresh replaces the whole list.
	 */
	protected List<FileDescriptor> roots;
	/**
	 * Resource name read through ResourceUtils relative to this class; null means only
	 * addKnownRoots supplies roots.
	 */
	protected String propertiesFile;

	protected static final char LIN_PS = 47; // '/'

	/**
	 * The Java literal holds two backslashes, which as a regular expression match one backslash
	 * character.
	 */
	protected static final String WIN_PS_S = "\\\\"; // this is regexp

	public AbstractFileTree() {}

	public AbstractFileTree(String propertiesFile) {
		this.propertiesFile = propertiesFile;
	}

	/**
	 * Construct the roots list.
	 */
	protected abstract void addKnownRoots();

	@Override
	public synchronized FileDescriptor makeFile(final String path) {
		return makeFile(path, null);
	}
	
	@Override
	public synchronized FileDescriptor makeFile(final String path, final String text) {
		// split the path into the parent folders and the file name
		int index = path.lastIndexOf(LIN_PS_S);
		
		if (index == -1) {
			String msg = "You are not allowed to create files in the root folder";
			LOG.error(msg);
			throw new TreeException(msg);
		}
		
		final String folders = path.substring(0, index);
		final String filename = path.substring(index + 1);
		
		FileDescriptor fd = makeDirs(folders);
		
		if (!fd.isGenerated()) {
			String msg = "Cannot create files in static folder";
			LOG.error(msg);
			throw new TreeException(msg);
		}
		
		File f = new File(fd.getFile(), filename);
		try {
			// createNewFile returns false for an existing name, so an existing file is never
			// overwritten here.
			if (!f.createNewFile()) {
				String msg = String.format("A file with the name >>%s<< already exists in the selected directory", f.getName());
				throw new TreeException(msg);
			}
		} catch (IOException e) {
			throw new TreeException(e);
		}
		
		fd.expireChildren();
		if (text != null) {
			// The timestamp -1 skips the staleness check in saveFile, since the file was only just
			// created.
			return saveFile(path, text, -1);
		}
		return getTree(path);
	}

	protected static final String LIN_PS_S = String.valueOf(LIN_PS);

	// replaces back-slash separators with '/'
	protected String normalizePath(String path) {
		return path.replaceAll(WIN_PS_S, LIN_PS_S);
	}

	@Override
	public synchronized FileDescriptor makeDirs(String path) {
		// For "silprograms/a/b" with only "silprograms" existing, the remaining part is "a/b"
		// after the matched prefix and its '/'.
		FileDescriptor fd = getWhileExists(path);
		if (path.equals(fd.getCsPath())) {
			return fd;
		}
		
		String remaining = path.substring(fd.getCsPath().length() + 1);
		return makeDirs(fd, remaining);
	}

	@Override
	public synchronized FileDescriptor makeDirs(FileDescriptor start, String remaining) {
		if (!start.isGenerated()) {
			String msg = "Cannot create directories in static folder";
			LOG.error(msg);
			throw new TreeException(msg);
		}
		
		// Each segment is created with mkdirs, which also accepts a folder that already exists,
		// and becomes the start of the next segment.
		String[] nodes = remaining.split(LIN_PS_S);
		FileDescriptor fd = start;
		for (String node : nodes) {
			if (!fd.isDirectory()) {
				String msg = String.format(">>%s<< is a file. Cannot create sub-directory >>%s<<", fd.getCsName(), node);
				LOG.error(msg);
				throw new TreeException(msg);
			}
			
			File f = new File(fd.getFile(), node);
			f.mkdirs();
			
			// Expiring first lets getChild see the folder just created.
			fd.expireChildren();
			fd = fd.getChild(f);
		}
		
		return fd;
	}

	@Override
	public synchronized boolean delete(final String path) {
		if (StringUtils.trim(path) == null) {
			String msg = "Cannot delete all the folders";
			LOG.error(msg);
			throw new TreeException(msg);
		}
		
		FileDescriptor rootPath = getTree(path);
		
		// Only roots have no parent.
		if (rootPath.getParent() == null) {
			String msg = "Cannot delete a root folder";
			LOG.error(msg);
			throw new TreeException(msg);
		}
		
		if (!rootPath.getParent().isGenerated()) {
			String msg = "Cannot delete from static folder";
			LOG.error(msg);
			throw new TreeException(msg);
		}
		
		return delete(rootPath);
	}

	@Override
	public synchronized boolean delete(FileDescriptor fd) {
		if (fd == null) {
			return true;
		}
		
		if (fd.getParent() == null) {
			LOG.warn("You cannot delete a root folder");
			return false;
		}
		
		if (fd.getParent() != null) {
			// The parent's cache is dropped before any check, so its next listing comes from disk
			// whether the delete succeeds or not.
			fd.getParent().expireChildren();
		}
		
		// Deletion is never recursive: only a non-empty folder raises an exception, while other
		// failures return false.
		if (fd.isDirectory() && fd.getChildren().size() != 0) {
			String msg = "Cannot delete! Folder not empty.";
			LOG.error(msg);
			throw new TreeException(msg);
		}

		if (fd.getFile() != null && FileUtils.delete(fd.getFile())) {
			return true;
		}
		LOG.warn(String.format("Could not delete >>%s<<", fd.getCsName()));
		return false;
	}

	@Override
	public synchronized FileDescriptor rename(String path, String newName) {
		FileDescriptor fd = getTree(path);
		return rename(fd, newName);
	}


	@Override
	public synchronized FileDescriptor saveFile(String path, String text, long timestamp) {
		return saveFile(getTree(path), text, timestamp);
	}

	@Override
	public synchronized FileDescriptor saveFile(FileDescriptor fd, String text, long timestamp) {
		// The timestamp acts as an optimistic lock: a client that read the file at 1000 cannot
		// save once someone else's save has moved lastModified to 2000. A value of zero or less
		// skips the check.
		if (timestamp > 0 && (fd.getFile() == null || fd.getFile().lastModified() != timestamp)) {
			String msg = "The version you are trying to modify is obsolete. " +
					"Refresh and try again.";
			LOG.error(msg);
			throw new TreeException(msg);
		}
		
		BufferedWriter writer = null;
		try {
			// The whole file is replaced with the text, encoded in the configured SIL charset.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fd.getFile()), SilConfigurationProvider.getCharset()));
			Reader reader = new StringReader(text);
			FileUtils.copy(reader, writer);
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
			throw new TreeException(e.getMessage(), e);
		} finally {
			FileUtils.close(writer);
		}
		
		return fd;
	}
	
	@Override
	public synchronized FileDescriptor getNodeByFile(File f) {
		// The prefix-guided search prunes branches whose path cannot contain the file; the
		// depth-first search compares every node when that finds nothing.
		List<FileDescriptor> roots = getTree();
		FileDescriptor ret = getNodeByMatchingPath(roots, f);
		if (ret != null) {
			return ret;
		}
		// fall back to a full search
		return getNodeByFile(roots, f);
	}

	@Override
	public synchronized FileDescriptor getTree(final String path) {
		FileDescriptor fd = getWhileExists(path);
		// Only an exact match counts; a path whose deeper part is missing raises TreeException
		// instead of returning an ancestor.
		if (fd != null && path.equals(fd.getCsPath())) {
			return fd;
		}
		String msg = String.format("%s does not exist.", path);
		LOG.error(msg);
		throw new TreeException(msg);
	}

	@Override
	public synchronized List<FileDescriptor> getTree() {
		if (roots == null) {
			synchronized (this) {
				if (roots == null) {
					refresh();
				}
			}
		}

		return roots;
	}

	@Override
	public synchronized void refresh() {
		// The build time is measured only for the debug log.
		long now = System.currentTimeMillis();
		roots = new ArrayList<FileDescriptor>();
		addKnownRoots();
		LOG.debug(String.format("Build tree finished in %d millis.",
				(System.currentTimeMillis() - now)));
		
		if (propertiesFile == null) {
			return;
		}
		final Properties p;
		try {
			p = ResourceUtils.getAsProperties(propertiesFile, AbstractFileTree.class);
		} catch (IOException io) { // no file found
			// A missing or unreadable resource leaves just the known roots, with no error.
			return;
		}
		
		// Indices are read from 0 up to the first missing root.N.name, so with root.0 and root.2
		// defined only root.0 is loaded.
		for (int i = 0; ; i++) {
			String rootName = p.getProperty(String.format("root.%d.name", i));
			if (rootName == null) {
				break;
			}
			String rootPath = p.getProperty(String.format("root.%d.path", i));
			// A root without a path becomes a static node holding its include filters; a root with
			// a path is backed by that folder after the placeholders are replaced.
			if (rootPath == null) {
				Set<String> includes = getFilters(p, i, FILTER_INCLUDE);
				
				roots.add(new StandardFileDescriptor(rootName, includes));
			} else {
				File root = new File(translatePath(rootPath));
				roots.add(new StandardFileDescriptor(root, rootName));
			}
		}
	}

	/**
	 * Checks the root itself, then its direct children, then descends only into children whose
	 * absolute path is a prefix of the file's.
	 */
	protected boolean containsFile(FileDescriptor root, File f) {
		if (root.getFile() != null && root.getFile().getAbsolutePath().equals(f.getAbsolutePath())) {
			return true;
		}
		// first try quickly - only direct children, then deep in children
		for (FileDescriptor fd : root.getChildren()) {
			if (fd.getFile() != null && fd.getFile().getAbsolutePath().equals(f.getAbsolutePath())) {
				return true;
			}
		}
		for (FileDescriptor fd : root.getChildren()) {
			if (fd.getFile() != null && f.getAbsolutePath().startsWith(fd.getFile().getAbsolutePath())) {
				if (containsFile(fd, f)) {
					return true;
				}
			}
		}
		return false;
	}
	
	protected FileDescriptor rename(FileDescriptor fd, String newName) {
		if (fd.getParent() == null) {
			String msg = "Cannot rename a root folder";
			LOG.error(msg);
			throw new TreeException(msg);
		}
		
		if (fd.getParent() != null && !fd.getParent().isGenerated()) {
			String msg = "Cannot rename in static folder";
			LOG.error(msg);
			throw new TreeException(msg);
		}
		
		if (fd.getFile() == null) {
			String msg = "Cannot rename a static folder";
			LOG.error(msg);
			throw new TreeException(msg);
		}
		
		File newFile = new File(fd.getFile().getParent(), newName);
		if (!fd.getFile().renameTo(newFile)) {
			String msg = String.format("Could not rename file >>%s<< to >>%s<<.", fd.getCsName(), newName);
			LOG.error(msg);
			throw new TreeException(msg);
		}
		// The parent is expired and asked again so the returned descriptor points at the renamed
		// file.
		fd.getParent().expireChildren();
		return fd.getChild(newFile);
	}

	private Set<String> getFilters(Properties p, int rootIndex, String filter) {
		Set<String> ret = new HashSet<String>();
		for (int i = 0; ; i++) {
			// Filters come from keys root.N.include.M, read from M = 0 up to the first gap.
			String flt = p.getProperty(String.format("root.%d.%s.%d", rootIndex, filter, i));
			if (flt == null) {
				break;
			}
			ret.add(translatePath(flt));
		}
		return ret;
	}

	private String translatePath(String path) {
		// Each token is replaced wherever it occurs, so "sil.home/lib" becomes the SIL home's
		// absolute path followed by "/lib".
		String translated = path.replace("jira.home", JiraEnvUtils.getJiraHomeDirectory().getAbsolutePath());
		translated = translated.replace("catalina.home", JiraEnvUtils.getCatalinaHomeDirectory().getAbsolutePath());
		translated = translated.replace("kepler.home", JiraEnvUtils.getKeplerHomeDirectory().getAbsolutePath());
		translated = translated.replace("sil.home", SilConfigurationProvider.getSilHomeDirectory().getAbsolutePath());
		return translated;
	}

	private FileDescriptor getNodeByName(List<FileDescriptor> fileDescriptors,
			                             String node) {
		
		for (FileDescriptor fd : fileDescriptors) {
			// The first descriptor with that client name wins.
			if (fd.getCsName().equals(node)) {
				return fd;
			}
		}
		
		return null;
	}

	/**
	 * returns the deepest file descriptor matching the path if it finds one, null otherwise.
	 */
	private FileDescriptor getWhileExists(String path) {
		if (path == null) {
			return null;
		}
		
		// Root names may contain '/': for root "a/b" and path "a/b/c", "a" misses among the roots,
		// so the next token is joined to make "a/b". That lookup hits the root, and "c" is then
		// sought among its children.
		String[] nodes = path.split(LIN_PS_S);
		List<FileDescriptor> children = getTree();
		
		int level = 0;
		FileDescriptor lastNodeMatched = null;
		FileDescriptor current = null;
		
		// start with the first token on the path
		StringBuilder sb = new StringBuilder(nodes[0]);
		
		do {
			current = getNodeByName(current != null ? current.getChildren() : children, nodes[level]);
			level++;
			if (current != null) {
				lastNodeMatched = current;
			} else {
				if (level < nodes.length) {
					sb.append(LIN_PS_S).append(nodes[level]);
					nodes[level] = sb.toString();
				}
			}
		} while (level < nodes.length);
		
		return lastNodeMatched;
	}

	private FileDescriptor getNodeByFile(List<FileDescriptor> children, File f) {
		if (children == null) {
			return null;
		}
		for (FileDescriptor fd : children) {
			// File.equals compares the abstract paths, so the same file reached through a
			// different path string does not match.
			if (fd.getFile() != null && fd.getFile().equals(f)) {
				return fd;
			}
			FileDescriptor ret = getNodeByFile(fd.getChildren(), f);
			if (ret != null) {
				return ret;
			}
		}
		return null;
	}

	/**
	 * Looks for the node of the file, descending only into nodes whose path is a prefix of the file's path.
	 */
	private FileDescriptor getNodeByMatchingPath(List<FileDescriptor> roots, File f) {
		if (roots == null) {
			return null;
		}
		for (FileDescriptor fd : roots) {
			if (fd.getFile() != null) {
				if (fd.getFile().getAbsolutePath().equals(f.getAbsolutePath())) {
					return fd;
				}
				if (f.getAbsolutePath().startsWith(fd.getFile().getAbsolutePath())) {
					// match but not fully, we have to look deeper in children
					FileDescriptor ret = getNodeByMatchingPath(fd.getChildren(), f);
					if (ret != null) {
						return ret;
					}
				}
			}
		}
		return null;
	}
}
