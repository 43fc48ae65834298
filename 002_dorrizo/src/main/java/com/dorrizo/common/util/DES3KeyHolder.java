package com.dorrizo.common.util;

import javax.crypto.SecretKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides an abstraction to DES3 key holder.
 * For now we have a simple file based implementation.
 */
public interface DES3KeyHolder {
    /**
     * Gives a reference to the key.
     * <strong>Please do not store it!</strong>
     *
     * @return the DES3 key.
     */
    public SecretKey getKey();

    public static class Factory {

        private static final Log LOG = LogFactory.getLog(Factory.class);

        private static String globalDES3KeyStore;
        private static volatile DES3KeyHolder globalDES3Holder;
        private static final Object syncObject = new Object();

        /**
         * Gives a key holder based on a globally set key store file.
         *
         * @return the holder.
         * @throws CryptoException if there is an error with the key store.
         */
        public static DES3KeyHolder getGlobalFileDES3Holder() throws CryptoException {
            if (globalDES3Holder == null) {
                synchronized (syncObject) {
                    if (globalDES3Holder == null) {
                        if (globalDES3KeyStore == null) {
                            LOG.error("Please call DES3KeyHolder.Factory.setGlobalDES3KeyStore() first!");
                            throw new CryptoException("Please initialize the global DES3 file");
                        }
                        globalDES3Holder = new DES3LocalFileKeyHolder(globalDES3KeyStore);
                    }
                }
            }
            return globalDES3Holder;
        }

        /**
         * Sets the global DES3 file keystore.
         *
         * @param globalDES3KeyStoreFile the file location.
         */
        public static void setGlobalDES3KeyStore(String globalDES3KeyStoreFile) {
            Factory.globalDES3KeyStore = globalDES3KeyStoreFile;
        }
    }
}
