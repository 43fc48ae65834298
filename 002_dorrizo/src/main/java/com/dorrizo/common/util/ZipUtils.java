package com.dorrizo.common.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utilitary methods for using zip files.
 */
public class ZipUtils {
    /**
     * The logger.
     */
    private static final Log LOG = LogFactory.getLog (ZipUtils.class);

    /**
     * The buffer size used for the copy operation.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Non-instantiable.
     */
    private ZipUtils () {
    }

    /**
     * Retrieves the length of an uncompressed entry.
     *
     * @param zipFile The zip file.
     * @param entryName The zip entry.
     *
     * @return The length, or -1 on error.
     *
     * @throws IOException Other I/O problems.
     */
    public static long getEntryLength (File zipFile, String entryName) throws IOException {
        ZipEntry entry = getZipEntry (zipFile, entryName);

        if (entry != null) {
            // ZipEntry.getSize also reports -1 when the size is unknown, the same value this
            // method returns for a missing entry.
            long size = entry.getSize ();

            if (LOG.isDebugEnabled ()) {
                LOG.debug (String.format ("The size of the entry [%s] from the zip file [%s] is: [%d]", entryName, zipFile.getAbsolutePath (), size));
            }

            return size;
        }

        return -1;
    }

    /**
     * Retrieves one (uncompressed) entry from a zip file.
     *
     * @param zipFile The zip file.
     * @param entryName The entry.
     *
     * @return The byte-array representing the uncompressed entry, or null if not found.
     *
     * @throws IOException Other I/O problems.
     */
    public static byte[] getEntry (File zipFile, String entryName) throws IOException {
        byte[] ret;

        ZipEntry entry = getZipEntry (zipFile, entryName);

        if (entry != null) {
            // The zip is opened a second time, because getZipEntry has already closed its own
            // handle.
            try (ZipFile zip = new ZipFile (zipFile);
                 DataInputStream in = new DataInputStream (zip.getInputStream (entry))) {
                // Byte arrays are indexed by int, so entries beyond Integer.MAX_VALUE bytes must
                // go through the stream version.
                if (entry.getSize () > Integer.MAX_VALUE) {
                    LOG.error (String.format ("Cannot read such a large entry [%d bytes] using a byte array. Please use the OutputStream version of this method.", entry.getSize ()));

                    ret = null;
                } else {
                    ret = new byte[(int) entry.getSize ()];

                    // readFully throws EOFException if the entry holds fewer bytes than its
                    // recorded size.
                    in.readFully (ret);
                }
            }
        } else {
            ret = null;
        }

        return ret;
    }

    /**
     * Retrieves one (uncompressed) entry from a zip file.
     *
     * @param zipFile The zip file.
     * @param entryName The entry.
     * @param out The output stream to write to.
     *
     * @throws IOException Other I/O problems.
     */
    public static void getEntry (File zipFile, String entryName, OutputStream out) throws IOException {
        // Logs and returns without throwing; nothing is read or written.
        if (out == null) {
            LOG.error ("Null output stream received");

            return;
        }

        ZipEntry entry = getZipEntry (zipFile, entryName);

        if (entry != null) {
            try (ZipFile zip = new ZipFile (zipFile);
                 InputStream input = new BufferedInputStream (zip.getInputStream (entry))) {
                byte[] buffer = new byte[BUFFER_SIZE];

                int len = -1;

                // Writes only len bytes each round, since a read can fill the buffer partly. out
                // is left open; the caller owns it.
                while((len = input.read (buffer, 0, BUFFER_SIZE)) != -1) {
                    out.write (buffer, 0, len);
                }
            }
        }
    }

    /**
     * Retrieves an entry from a given zip file.
     *
     * @param zipFile The zip file.
     * @param entryName The zip entry.
     *
     * @return The zip entry, or null if not found.
     *
     * @throws IOException Other I/O problems.
     */
    private static ZipEntry getZipEntry (File zipFile, String entryName) throws IOException {
        ZipEntry ret;

        if (zipFile == null) {
            LOG.error ("Null zip file received");

            ret = null;
        } else {
            // Opened only to look the entry up and closed on return, so callers reopen the file to
            // read its data.
            try (ZipFile zip = new ZipFile (zipFile, ZipFile.OPEN_READ)) {
                ret = zip.getEntry (entryName);

                if (ret == null) {
                    LOG.error (String.format ("The zip entry [%s] not found in [%s]", entryName, zipFile.getAbsolutePath ()));
                }
            } catch (IOException ex) {
                LOG.error (String.format ("Exception while trying to get entry [%s] from the zip file [%s]", entryName, zipFile.getAbsolutePath ()));

                // Rethrown after logging, so I/O failures reach the caller, while a null file or
                // missing entry yields null.
                throw ex;
            }
        }

        return ret;
    }
}
