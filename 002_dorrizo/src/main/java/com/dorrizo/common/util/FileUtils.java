package com.dorrizo.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class contains various file utility methods<br>
 * <br>This class serves as a convenience facade to all common file operations:
 * <ul>
 * <li> copy operations
 * <li> moving files/directories
 * <li> locking files
 * <li> various getters for file arrays  
 * </ul>
 * This is a completely static helper class whic cannot be instantiated
 */
public class FileUtils {
  
  private final static Log LOG = LogFactory.getLog(FileUtils.class);
  
  /**
   * Shared by both getNewFile overloads so that checking a name and creating it happen as one step
   * between threads of this JVM. Other processes are not held back by this lock.
   */
  private final static Object syncObject = new Object();
  
  /**
   * Default buffer size for stream read-write operations 
   */
  public static final int DEFAULT_BUFFER_SIZE = 4096;
  
  private static final int MAX_DELETION_COUNT = 3;
  
  private static final int DELETION_WAIT = 50;
  
  /**
   * Private constructor to prevent instantiation
   */
  private FileUtils() {}
  
  /**
   * Retrieves file extension portion from the specified file<br>
   * If the <code>file</code> param is <code>null</code> then <code>null</code> is
   * returned as a result.<br>
   * If the file has any extension then the string, which begins after the last dot '.' and ends
   * with the end of file is returned.    
   * @param file The IO file class to retrieve the extension from
   * @return The extension without the preceding dot
   * or <code>null</code> if there is no extension available, or <code>file</code>
   * is <code>null</code>
   */
  public static String getFileExtension(File file) {
    if (file == null) {
      return null;
    }
    String path = file.getName();
    int dotIndex = path.lastIndexOf('.');
    // Index 0 means a leading dot, as in ".profile", which counts as no extension. "a.tar.gz"
    // gives "gz", and "name." gives an empty string.
    if (dotIndex <= 0) {
      return null;
    }
    return path.substring(dotIndex+1);
  }
  
  /**
   * Retrieves new unique file for the specified base directory and base file name. In other words
   * this method ensures that there is no file in basedir called basefile, if excists it returns
   * basefile_i.ext, where FPath is "parentdir/basefile_i.ext"
   * @param base The full path to the base file name with extension
   * @return A new unique {@link File} instance according to the base name
   * @throws IOException 
   * @deprecated Use {@link #getNewFile(String)} methods, as it is more sophisticated
   */
  @Deprecated  
  public static File getNewFile(String base, int maxCount) throws IOException {
    // The plain base name is tried first, so a numbered name is made only when base already
    // exists.
    synchronized (syncObject) {
      File f = new File(base);
      if (!f.exists()) {
        LOG.debug(String.format("File >>%s<< is unique, it will be created", base));
        f.createNewFile();
        return f;  
      }
    }
    StringBuilder buff = new StringBuilder(DEFAULT_BUFFER_SIZE);
    
    String baseName = null;
    String extension = null;
    
    // The extension keeps its dot here. For "dir/report.txt", baseName is "dir/report", extension
    // is ".txt" and the candidates are "dir/report_1.txt", "dir/report_2.txt" and so on.
    int dotndx = base.lastIndexOf('.');    
    if (dotndx != -1) {
      baseName = base.substring(0, dotndx);
      extension = base.substring(dotndx);
    }    
    else {
      baseName = base;
    }
    
    synchronized (syncObject) {
      // Only suffixes 1 to maxCount - 1 are tried. If all are taken, or maxCount is 1 or less, the
      // result is null.
      for (int cnt = 1; cnt < maxCount;cnt++) {
        buff.delete(0, buff.length());
        buff.append(baseName).append("_").append(cnt);
        if (extension != null) {
          buff.append(extension);
        }
        
        String fileName = buff.toString();
        
        LOG.debug(String.format("Generated file name %s - checking existence", fileName));
        
        File f = new File(fileName);
        
        if (!f.exists()) {
          LOG.debug(String.format("File >>%s<< is unique, it will be created", fileName));
          f.createNewFile();
          return f;
        }      
      }
      
      return null;
    }
  }

  /**
   * Retrieves new unique file for the specified base directory and base file name. In other words
   * this method ensures that there is no file in basedir called basefile, if excists it returns
   * basefile_i.ext, where FPath is "parentdir/basefile_i.ext"
   * @param base The full path to the base file name with extension
   * @return A new unique {@link File} instance according to the base name
   * @throws IOException 
   */
  public static File getNewFile(String base) throws IOException {
    if (base == null) {
      return null;
    }
    
    String baseName = null;
    String extension = null;
    String baseDirName = null; 
    String baseFileName = null;
    
    // Unlike the deprecated overload, the extension here excludes the dot, because the pattern and
    // getTheNameForNewFile add it themselves.
    int dotndx = base.lastIndexOf('.');    
    if (dotndx < base.lastIndexOf(File.separator)) {
      dotndx = -1;
    }
    if (dotndx != -1) {
      baseName = base.substring(0, dotndx);
      extension = base.substring(dotndx+1);
    }    
    else {
      baseName = base;
    }
    
    // For "logs/out.txt": baseDirName is "logs", baseFileName is "out", baseName is "logs/out" and
    // extension is "txt".
    int sepndx = base.lastIndexOf(File.separator);
    if (sepndx != -1) {
      baseDirName = base.substring(0, sepndx);
      if (dotndx != -1) {
        baseFileName = base.substring(sepndx + 1, dotndx);
      }
      else {
        baseFileName = base.substring(sepndx + 1);        
      }
    }
    else {
      // A path with no separator is looked up in the current directory.
      baseDirName = ".";
      if (dotndx != -1) {
        baseFileName = base.substring(0, dotndx);        
      }
      else {
        baseFileName = base;
      }
    }    
    synchronized (syncObject) {
      File baseDir = new File(baseDirName);
      // A missing directory is only logged. listFiles then returns null, which the check below
      // treats as no matches.
      if (!baseDir.exists()) {
        LOG.debug(String.format("Directory >>%s<< does not exist", baseDirName));
      }
      // Matches "out.txt" and "out_<digits>.txt" directly in baseDir. The whole name must match.
      File[] files = getDirectoryFiles(baseDir, Pattern.quote(baseFileName) + "(_\\d+)?"
          + (extension != null ? "\\." + Pattern.quote(extension) : ""));

      // With no matching siblings only base itself is tried. If base exists anyway (for example as
      // a directory), the result is null.
      if (files == null || files.length == 0) {
        File f = new File(base);
        if (!f.exists()) {
          LOG.debug(String.format("File >>%s<< is unique, it will be created", base));
          f.createNewFile();
          return f;  
        }
      }
      else {
        // The suffix is picked from the existing numbers: the first gap, otherwise the highest
        // number plus one.
        String fileName = getTheNameForNewFile(files, baseName, extension);
  
        if (LOG.isDebugEnabled()) {
          LOG.debug(String.format("Generated file name %s ", fileName));        
        }
        
        File f = new File(fileName);
        
        // The directory was listed under the lock, but another process can still create this name
        // first. In that case null is returned.
        if (!f.exists()) {
          LOG.debug(String.format("File >>%s<< is unique, it will be created", fileName));
          f.createNewFile();
          return f;
        }
        else {
          LOG.warn(String.format("File >>%s<< could not be created. Some problem appeared", fileName));
        }      
      }
      
      return null;
    }
    
  }

  /**
   * Copies specified source file name to the given destination file name
   * @param srcFName The source file name to copy from
   * @param dstFName The destination file name to copy to
   * @throws IOException 
   */
  public static void copy(String srcFName, String dstFName) throws IOException {
    copy(new File(srcFName), new File(dstFName), DEFAULT_BUFFER_SIZE);
  }

  /**
   * Copies specified source file name to the given destination file name and buffer size
   * @param srcFName The source file name to copy from
   * @param dstFName The destination file name to copy to
   * @param buffsize The buffer size used in copy operation
   * @throws IOException 
   */  
  public static void copy(String srcFName, String dstFName, int buffsize) throws IOException {
    copy(new File(srcFName), new File(dstFName), buffsize);
  }
  
  /**
   * Copies specified source file to the given destination file
   * @param src The source file name to copy from
   * @param dst The destination file name to copy to
   * @throws IOException 
   */
  public static void copy(final File src, final File dst) throws IOException {
    copy(src, dst, DEFAULT_BUFFER_SIZE);
  }
  
  /**
   * Copies specified source file to the given destination file using specified buffer
   * @param src The source file name to copy from
   * @param dst The destination file name to copy to
   * @param buffsize The buffer size used in Read-Write operations
   * @throws IOException 
   */
  public static void copy(File src, File dst, int buffsize) throws IOException {
      // Output is closed (and its buffer flushed) before input. If src cannot be opened, dst is
      // neither created nor truncated. FileOutputStream truncates an existing dst.
      try (InputStream is = new BufferedInputStream(new FileInputStream(src),buffsize)) {
          try (OutputStream os = new BufferedOutputStream(new FileOutputStream(dst),buffsize)) {
            copy(is, os, buffsize);
            if (LOG.isDebugEnabled()) {
              LOG.debug(String.format("Copied file >>%s<< into >>%s<<, bufer size = %d", 
                  src.getName(), dst.getName(), buffsize));
            }                        
          }
      }

  }
  
  /**
   * Simply copies all bytes from the specified {@link InputStream} instance to the
   * specified {@link OutputStream} instance.
   * @param is The {@link InputStream} instance
   * @param os The {@link OutputStream} instance
   * @param buffsize The byte buffer size
   * @throws IOException 
   */
  public static void copy(final InputStream is, final OutputStream os, int buffsize)
      throws IOException {
      // buffsize must be positive. A negative size throws, and with an empty buffer read returns 0
      // and never reaches -1. The streams are neither flushed nor closed here; the caller owns
      // them.
      byte[] buffer = new byte[buffsize];
      
      int ncount = -1;
      do {            
        ncount = is.read(buffer);
        if (ncount != -1) {
          os.write(buffer, 0, ncount);
        }
        
      } while (ncount != -1);    
  }

  /**
   * Simply copies all characters from the specified {@link Reader} instance to the
   * specified {@link Writer} instance.
   * @param r The {@link Reader} instance
   * @param w The {@link Writer} instance
   * @param buffsize The characgter buffer size
   * @throws IOException 
   */
  public static void copy(final Reader r, final Writer w, int buffsize) throws IOException {
      // Same rules as the byte version: buffsize must be positive, and the caller closes r and w.
      char[] buffer = new char[buffsize];
      
      int ncount = -1;
      do {            
        ncount = r.read(buffer);
        if (ncount != -1) {
          w.write(buffer, 0, ncount);
        }        
      } while (ncount != -1);    
  }
  
  /**
   * Delegates to {@link #copy(Reader, Writer, int)} specifying
   * default buffer size {@link #DEFAULT_BUFFER_SIZE} for copying operation 
   * @param r The {@link Reader} instance
   * @param w The {@link Writer} instance
   * @throws IOException
   */
  public static void copy(final Reader r, final Writer w) throws IOException {
    copy(r, w, DEFAULT_BUFFER_SIZE);
  }
  
  /**
   * Recursively moves all content of <code>sourceDir</code> into <code>destDir</code>
   * and deletes the source directories afterwards
   * @param sourceDir The directory to move the content from
   * @param destDir The directory to move the content to
   * @throws IOException
   */
  public static void moveDirectoryContent(final File sourceDir, final File destDir) throws IOException {
    // mkdir creates only the last level, so destDir's parent must already exist.
    if (!destDir.exists()) {
      destDir.mkdir();
    }
       
    // sourceDir must be an existing, readable directory, because listFiles returns null otherwise.
    File[] children = sourceDir.listFiles();
      
      for (File sourceChild : children) {
          String name = sourceChild.getName();
          File destChild = new File(destDir, name);
          // Depth first, so each subdirectory is emptied before its own delete at the end of the
          // recursive call.
          if (sourceChild.isDirectory()) {
              moveDirectoryContent(sourceChild, destChild);
          } else {
            // Files are copied and then deleted rather than renamed. The delete result is not
            // checked.
            copy(sourceChild, destChild);
            sourceChild.delete();        
          }
      }
      // Deleting a non-empty directory fails, so sourceDir is removed only if every child was
      // deleted.
      sourceDir.delete();
  }

  /**
   * Deletes the file given by parent and file name without forcing.
   * Delegates to {@link #delete(File, boolean)} with the second parameter set to <code>false</code>
   * @param parent The parent name of the file to delete
   * @param fileName The file name to delete (without the parent portion)
   * @return <code>false</code> if deletion failed, <code>true</code> otherwise
   */  
  public static boolean delete(String parent, String fileName) {
    return delete(new File(parent, fileName), false);
  }


  /**
   * Deletes the file with the specified file name without forcing.
   * Delegates to {@link #delete(File, boolean)} with the second parameter set to <code>false</code>
   * @param fileName The file name to delete
   * @return <code>false</code> if deletion failed, <code>true</code> otherwise
   */
  public static boolean delete(String fileName) {
    return delete(new File(fileName), false);
  }


  /**
   * Delegates to {@link #delete(File, boolean)} with the second parameter set to <code>false</code>
   * @param f The file to delete
   * @return The boolean {@link File#delete()} and {@link File#deleteOnExit()} semantics.
   * @see #delete(File, boolean)  
   */
  public static boolean delete(File f) {
    return delete(f, false);
  }
 
    /**
     * Tries deleting the file using {@link File#delete()} method. If there are still
     * opened streams on the file, and <code>force</code> parameter is <code>true</code> it will
     * GC the runtime and sleep for {@link FileUtils#DELETION_WAIT} milliseconds, then tries again,
     * up to {@link FileUtils#MAX_DELETION_COUNT} times.
     * If all passes fail, then sets {@link File#deleteOnExit} method on f
     * @param f The file to delete     
     * @param force Force deletion option where GC is called and sleep of {@link FileUtils#DELETION_WAIT}
     * ms follows after file is closed, but no dispose of streams was performed
     * @return The boolean {@link File#delete()} semanics
     */  
  public static boolean delete(File f, boolean force) {
      // The retry path runs only when the first delete failed, the file still exists and force is
      // set. Otherwise the result is just whether the file is gone, so a file that never existed
      // gives true.
      if (!f.delete() && f.exists() && force) {
        // Check if the streams were closed. GC and timeout required. Otherwise cannot delete
        LOG.warn(String.format("File >>%s<< :streams were not closed. Forcing delete.", f.getName()));
        boolean deleted = false;
        int cnt = 0; 
        do {
          // A GC may finalize unreachable, unclosed streams and so release the handles that block
          // deletion. System.gc is only a hint.
          System.gc();
          try {
            // At most 3 tries of 50 ms each, about 150 ms plus GC time, before giving up.
            Thread.sleep(DELETION_WAIT);
          }
          catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            break;
          }
          deleted = f.delete();
          cnt++;
        } while ((!deleted) && cnt < MAX_DELETION_COUNT);
          
        if (!deleted) {
          LOG.warn(String.format("File >>%s<<:could not delete. Will be deleted on exit", f.getName()));
          // Deletion is deferred to JVM exit only after all retries failed. The caller still gets
          // false.
          f.deleteOnExit();
          return false;
        }
        else {
          return true;
        }
      }
      else {
        return !f.exists();
      }    
  }
  
  /**
   * Moves the specified source file to the destination file using the {@link File#renameTo(File)}
   * If rename does not succeeded then delegates to {@link #copy(File, File, int)} and then 
   * deletes the source file
   * @param f The source file
   * @param dest The destination file
   * @return The {@link File#renameTo} semantics
   * @throws IOException 
   */
  
  public static boolean move(final File f, final File dest) throws IOException {
    File rdest = null;
    // When dest is a directory, the file keeps its name inside it.
    if (dest.isDirectory()) {
      rdest = new File(dest, f.getName());
    }
    else {
      rdest = dest; 
    }
    // renameTo can fail, for example across file systems or when the target exists, depending on
    // the platform.
    boolean ret = f.renameTo(rdest);
    if (!ret) {
      // Need to copy/delete
      copy(f, rdest, DEFAULT_BUFFER_SIZE);
      return delete(f);
    }
    else {
      return true;
    }
  }

  /**
   * Moves the specified source file name to the given destination file name
   * @see #move(File, File)
   * @param fileName The source file name
   * @param destName The destination file name
   * @return The {@link File#renameTo} semantics
   * @throws IOException 
   */  
  public static boolean move(String fileName, String destName) throws IOException {
    return move(new File(fileName), new File(destName));
  }
  
  /**
   * A simple utility method to close AutoCloseable class. If the parameter is <code>null</code> then
   * method simply returns.
   * @param ac The autocloseable class. It can be <code>null</code>
   */
  public static void close(AutoCloseable ac) {
    // Any exception from close is swallowed.
    try {
      if (ac != null) {
        ac.close();
      }
    }
    catch (Exception e) {}
  }

  
  /**
   * Appends to the full name: "a.txt" with "bak" or ".bak" becomes "a.txt.bak", in the same
   * directory.
   */
  public static boolean addSuffix(File f, String suffix) throws IOException {
    StringBuilder sb = new StringBuilder();
    sb.append(f.getName());
    if (!suffix.startsWith(".")) {
      sb.append(".");
    }
    sb.append(suffix);
    return move(f, new File(f.getParentFile(), sb.toString()));
  }

  /**
   * Drops only the last extension: "a.tar.gz" becomes "a.tar". A name without a dot is left in
   * place, and the result is true.
   */
  public static boolean removeSuffix(File f) throws IOException {
    String fName = f.getName();
    
    int pos = -1;
    
    if ((pos = fName.lastIndexOf('.')) == -1) {
      LOG.debug("There is no dot in the file name, cannot drop the suffix");
      return true;
    }
    fName = fName.substring(0, pos);
    return move(f, new File(f.getParentFile(), fName));
  }
  
  /**
   * Replaces the last extension: "a.txt" with "log" becomes "a.log". A name without a dot gets the
   * suffix appended: "README" becomes "README.log".
   */
  public static boolean changeSuffix(File f, String suffix) throws IOException {
    String fName = f.getName();
    
    int pos = -1;
    
    if ((pos = fName.lastIndexOf('.')) == -1) {
      LOG.debug("There is no dot in the file name, cannot drop the suffix");
    }
    else {
      fName = fName.substring(0, pos);
    }
    StringBuilder sb = new StringBuilder();
    sb.append(fName);
    
    if (!suffix.startsWith(".")) {
      sb.append(".");
    }
    sb.append(suffix);
    
    return move(f, new File(f.getParentFile(), sb.toString()));
  }

  /**
   * Locks the specified file using {@link FileChannel#lock} method using the  
   * position and length in the parameter list and then
   * executes the operation on the file  
   * @param f The file to perform operation on
   * @param fileMode The mode to open the specified f file
   * @param operation The operation to execute
   * @param position The position to start locking and reading from
   * @param size The length of the file part to lock (must be positive)
   * @param shared If <code>true</code> then lock will be shared, i.e other threads
   * can read the same region of the file
   * @param <T> The generic parameter defining the type of result returned from the
   * <code>operation</code>
   * @return The <T> type object, containing the result of the file operation invocation
   * @throws IOException 
   */
  private static<T> T execFileOperation(File f, String fileMode, FileOperation<T> operation, long position, long size, boolean shared) throws IOException {
    // Both lock kinds need a matching channel. A shared lock needs a readable channel ("r"), and
    // an exclusive lock needs a writable one ("rws"). Mode "r" throws if the file is missing, and
    // "rws" creates it.
    FileLock lock = null;
    RandomAccessFile raf = null;
    try {
      raf = new RandomAccessFile(f, fileMode);            
      FileChannel channel = raf.getChannel();            
      // A position of -1 means the whole file. The range 0 to Long.MAX_VALUE also covers bytes
      // appended later.
      if (position != -1) {
        // lock blocks until it is granted. File locks belong to the whole JVM, not a thread, so an
        // overlapping lock already held in this JVM throws OverlappingFileLockException.
        lock = channel.lock(position, size, shared);        
      }
      else {
        lock = channel.lock(0, Long.MAX_VALUE, shared);
      }
      // The operation runs while the lock is held. For whole-file calls it receives position -1
      // and size 0 unchanged.
      return operation.execute(f, channel, position, size, shared);
  
    }
    finally {
      // The lock is released before the file is closed, and failures in close are ignored so they
      // cannot hide the operation's own exception.
      if (lock != null) {
        if (lock.isValid()) {
          lock.release();
        }          
      }
      if (raf != null) {
        try {
          raf.close();
        }
        catch (IOException ignored) {}
      }          
    }
  }
  
  /**
   * Locks the specified file using {@link FileChannel#lock} method using the  
   * position and length in the parameter list in shared mode and then
   * executes the operation on the file  
   * using {@link #execFileOperation(File, String, FileOperation, long, long, boolean)}
   * method with <code>r</code> mode, so other threads can still read from the
   * same location
   * @param f The file to perform operation on     
   * @param operation The operation to execute
   * @param position The position to start locking and reading from
   * @param size The length of the file part to lock (must be positive)   
   * @param <T> The generic parameter defining the type of result returned from the
   * <code>operation</code>
   * @return The result returned from the operation
   * @throws IOException 
   */  
  public static<T> T execSharedOperation(File f, FileOperation<T> operation, long position, long size) throws IOException {
    return execFileOperation(f, "r", operation, position, size, true);
  }

  /**
   * Locks the specified file using {@link FileChannel#lock} method for the whole file
   * shared, allowing other threads to read from the file
   * executes operation defined by <code>operation</code> parameter  
   * @param f The file to perform operation on     
   * @param operation The operation to execute   
   * @param <T> The generic parameter defining the type of result returned from the
   * <code>operation</code>
   * @return The result returned from the operation
   * @throws IOException
   */
  public static<T> T execSharedOperation(File f, FileOperation<T> operation) throws IOException {
    return execFileOperation(f, "r", operation, -1, 0, true);
  }
  
  /**
   * Locks the file, using the {@link FileChannel#lock(long, long, boolean)} method for the range 
   * from <code>position</code>,
   * to the <code>size</code> in <b>non-shared</b> mode, i.e USING FileChanel lock, and and opens 
   * the file in <b>rws</b> mode, i.e. disables and lockouts
   * all other threads until the operation is executed
   * @param f The file to perform operation on     
   * @param operation The operation to execute
   * @param position The position to start locking and reading from
   * @param size The length of the file part to lock (must be positive)   
   * @param <T> The generic parameter defining the type of result returned from the
   * <code>operation</code>
   * @return The result returned from the operation
   * @throws IOException
   */
  public static<T> T execExclusiveOperation(File f, FileOperation<T> operation, long position, long size) throws IOException {
    return execFileOperation(f, "rws", operation, position, size, false);
  }
  
  /**
   * Locks the file, using the {@link FileChannel#lock(long, long, boolean)} method for the whole file <br>
   * Opens the file in <b>rws</b> mode using {@link RandomAccessFile} and executes  
   * <code>operation</code> in non shared mode <br>
   * In fact executes {@link #execFileOperation(File, String, FileOperation, long, long, boolean)}
   * with shared property set to <code>false</code>
   * @param f The file to perform operation on     
   * @param operation The operation to execute   
   * @param <T> The generic parameter defining the type of result returned from the
   * <code>operation</code>
   * @return The result returned from the operation
   * @throws IOException
   */  
  public static<T> T execExclusiveOperation(File f, FileOperation<T> operation) throws IOException {
    return execFileOperation(f, "rws", operation, -1, 0, false);
  }
  
  /**
   * Returns the {@link File} sub array, which contains all distinct <b>directories</b>
   * in <code>directory</code> parameter, which match <code>fileRegexpPattern</code> 
   * Note: Only first level directories will be returned
   * @param directory The directory to list sub directories of
   * @param fileRegexPattern The regular expression filter applied to the directory names
   * @return The array of {@link File}s which match the <code>fileRegexpPattern</code>
   */
  public static File[] getDirectoryDirectories(File directory, final String fileRegexPattern) {
    // matches requires the whole name to fit the pattern, not just a part of it. listFiles returns
    // null when directory is not a directory.
    final Pattern pattern = Pattern.compile(fileRegexPattern);
      FileFilter filter = new FileFilter() {
        @Override
        public boolean accept(File file) {
          if (!file.isDirectory()) { 
            return false;
          }
          Matcher m = pattern.matcher(file.getName());
          return m.matches();
        }
      };
      return directory.listFiles(filter);  
  }
  
  /**
   * Returns the {@link File} sub array of only the first level 
   * {@link File#isDirectory()} subdirectories <br> 
   * Delegates to {@link #getDirectoryDirectories(File, String)} with regexp parameter <code>.*</code>
   * @param directory The directory to list files
   * @return The array of {@link File}s which are directories and belong to the 
   * specified <code>directory</code>
   * @see #getDirectoryDirectories(File, String)
   * @see #getDirectoryFiles(File)
   */
  public static File[] getDirectoryDirectories(File directory) {
    return getDirectoryDirectories(directory, ".*");
  }
  
  /**
   * Returns the {@link File} sub array, which contains all distinct <b>files</b>
   * in <code>directory</code> parameter, which match <code>fileRegexpPattern</code> 
   * Note: Only first level files will be returned
   * @param directory The directory to list sub files of
   * @param fileRegexPattern The regular expression filter applied to the file names
   * @return The array of {@link File}s which match the <code>fileRegexpPattern</code>
   */
  public static File[] getDirectoryFiles(File directory, final String fileRegexPattern) {
    // Same rules as getDirectoryDirectories, but only entries that are not directories pass.
    final Pattern pattern = Pattern.compile(fileRegexPattern);
    FileFilter filter = new FileFilter() {
      @Override
      public boolean accept(File file) {
        if (file.isDirectory()) { 
          return false;
        }
        Matcher m = pattern.matcher(file.getName());
        return m.matches();
      }
    };
    return directory.listFiles(filter);
  }
  
  /**
   * Returns the {@link File} sub array, which contains all distinct <b>files</b>
   * in <code>directory</code> parameter<br>
   * Delegates to {@link #getDirectoryFiles(File, String)} with regexp parameter <code>.*</code>
   * @param directory The directory to list files
   * @return The array of {@link File}s which are not directories and belong to the 
   * specified <code>directory</code>
   * @see #getDirectoryFiles(File, String)
   * @see #getDirectoryDirectories(File)
   */
  public static File[] getDirectoryFiles(File directory) {
    return getDirectoryFiles(directory, ".*");
  }
  
  /**
   * Returns all files in the <code>directory</code> matching the <code>filePattern</code>
   * This method protect the patterns against . and * patterns.
   * @param directory The directory to get files from
   * @param filePattern The file pattern. May be in standard regex form
   * @return The array of {@link File}s in specified <code>directory</code>
   * matching  the <code>filePattern</code> pattern
   */
  public static File[] getDirectoryFilesForMask(File directory, String filePattern) {
    // Only '*' and '.' are translated: "*.log" becomes ".*\.log". Any other regex characters keep
    // their regex meaning.
    StringBuilder buff = new StringBuilder();
    for (char c : filePattern.toCharArray()) {
      switch (c) {
        case '*' : buff.append(".*");break;
        case '.' : buff.append("\\.");break;
        default: buff.append(c);
      }
    }
    return getDirectoryFiles(directory, buff.toString());
  }
  
  /**
   * Distinguishes the files in path and returns the sub array containing the first level
   * {@link File#isDirectory()} files <b>directories</b>
   * @param directory The directory to list 
   * @return The array of {@link File}s containing the directory files from <code>directory</code>
   */
  public static File[] getSubDirectories(File directory) {
    FileFilter filter = new FileFilter() {
      @Override
      public boolean accept(File file) {
        return file.isDirectory();
      }
    };
    return directory.listFiles(filter);
  }

  /**
   * Builds the name for a new file from the numeric suffixes of the existing files:
   * the first gap in the sorted suffixes is used, otherwise the highest suffix plus one
   * @param files The existing files
   * @param baseName The base name including the directory
   * @param extension The extension without the dot, may be <code>null</code>
   * @return The generated file name
   */
  private static String getTheNameForNewFile(File[] files, String baseName, String extension) {
    List<Integer> counts = new ArrayList<>();
    
    for (File f : files) {
      String fileName = f.getName();

      // Of all "_<digits>." or trailing "_<digits>" matches, the loop keeps only the last one. A
      // name without one, such as the unnumbered base file, counts as 0.
      Pattern p = Pattern.compile("_(\\d+)(\\.|$)");
      Matcher m = p.matcher(fileName);
      
      int indStart = -1, indEnd = -1;
      
      while (m.find()) {
        indStart = m.start(1) - 1;
        indEnd = m.end(1) + 1;
      }

      int count = 0;
      
      if (indStart > -1 && indEnd > -1) {
        String countStr = fileName.substring(indStart + 1, indEnd - 1);
        if (countStr != null && countStr.equals("")) {
          countStr = "0";
        }
        try {
          // Digits beyond the int range throw, and that file then counts as 0.
          count = Integer.valueOf(countStr);
        }
        catch (NumberFormatException nfe) {}
      }
      counts.add(count);      
    }
    
    Collections.sort(counts);
    
    int countToAdd = 1;
    
    boolean found = false;
    
    // The search starts from 0 in sorted order. [0,1,3] gives 2, [0,1,2] gives 3, [2,3] gives 1,
    // and duplicates (difference 0) are skipped.
    for (int i = 0; i < counts.size(); i++) {
      int prev = (i == 0) ? 0 : counts.get(i-1);
      if (counts.get(i) - prev >  1) {
        countToAdd = prev + 1; found = true; break;
      }
    }
    
    if (!found) {
      if (counts.size() > 0) {
        countToAdd = counts.get(counts.size() -  1) + 1;
      }
    }
    
    StringBuilder buff = new StringBuilder(DEFAULT_BUFFER_SIZE);
    
    // baseName already holds the directory, so the result is a path, not just a file name.
    buff.append(baseName);
    buff.append("_").append(countToAdd);
    if (extension != null) {
      buff.append(".").append(extension);
    }
    return buff.toString();
  }
  
}
