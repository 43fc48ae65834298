/*
 * Reads a secret key from a file once, at construction, creating the file first if it is missing;
 * getKey then returns that same key.
 */
package com.dorrizo.common.util;

import java.io.File;

import javax.crypto.SecretKey;

class DES3LocalFileKeyHolder implements DES3KeyHolder {
	private SecretKey key;

	DES3LocalFileKeyHolder(String fileName) throws CryptoException {
		File f= new File(fileName);
		if(!f.exists()){
			CryptoUtils.createDESFileKeyStore(f);
		}
		key= CryptoUtils.readDESFileKeyStore(f);
	}

	@Override
	public  SecretKey getKey() {
		return key;
	}

}
