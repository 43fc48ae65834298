package com.dorrizo.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Interface used to implement an operation on a segment of a file
 * 
 */
public interface FileOperation<T> {
	/**
	 * Encapsulate an operation over a certain segment from the file
	 * 
	 * @param file
	 *            The file being processed
	 * @param fc
	 *            The actual file channel
	 * @param posStart
	 *            The start position
	 * @param size
	 *            The size of the segment
	 * @param shared
	 *            whether the segment's lock is shared
	 * @throws IOException
	 */
	T execute(File file, FileChannel fc, long posStart, long size, boolean shared) throws IOException;
}
