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
	 * @param fileName
	 *            The file being processed
	 * @param fc
	 *            The actual file channel
	 * @param posStart
	 *            The start position
	 * @param posEnd
	 *            The end position
	 * @param odd
	 *            flag supplied by the caller for this segment
	 * @throws IOException
	 */
	T execute(File fileName, FileChannel fc, long posStart, long posEnd, boolean odd) throws IOException;
}
