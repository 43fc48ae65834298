package com.dorrizo.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The set of crypto utils, including: <ul>
 * <li>{@link #encryptMD5(InputStream, OutputStream, String)} and {@link #decryptMD5(InputStream, OutputStream, String)} <b>are insecure</b>.
 * Use them only if you <b>know</b> what you are doing!
 * <li>{@link #encryptDES(InputStream, OutputStream, DES3KeyHolder)} and {@link #decryptDES(InputStream, OutputStream, DES3KeyHolder)} implement
 * symmetric encryption with the DES3 algorithm.
 * <li>{@link #generatePrivateAndPublicKeys(Algorithm, OutputStream, OutputStream)}, {@link #encrypt(Algorithm, InputStream, byte[])},
 * {@link #decrypt(Algorithm, InputStream, byte[]) }
 * provide asymmetric encryption.
 * </ul>
 */
public class CryptoUtils {

    private static final Log LOG = LogFactory.getLog(CryptoUtils.class);
    private static final int DEFAULT_BUFFER_SIZE = 1024;

    private static byte[] PBE_SALT = {0, 0, 0, 0, 0, 0, 0, 0};
    private static final int PBE_DES_COUNTER = 20;
    private static final String PBE_DES_KEY_SPEC = "PBEWithMD5AndDES";
    private static final int PBE_DES_SIZE = 128;
    private static final char PBE_DES_PADDING_CHAR = ' ';

    static final String DES3 = "DESede";
    static final String DES3_KEY_SPEC = "DESede";

    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Encrypts the data from InputStream with MD5 using the password.
     * Please note that this is not recommended at all to be used.
     *
     * @param is        - InputStream
     * @param os        - OutputStream
     * @param password  - String
     */
    public static void encryptMD5(InputStream is, OutputStream os, String password) throws CryptoException {
        CipherOutputStream cos = null;
        try {
            char[] passwordBytes = password.toCharArray();
            PBEParameterSpec pbeParamSpec = new PBEParameterSpec(PBE_SALT, PBE_DES_COUNTER);
            char[] desKeyData = new char[PBE_DES_SIZE];
            if (passwordBytes.length > PBE_DES_SIZE) {
                throw packException("PBE_MD5 password too long (encrypt)", null);
            }
            System.arraycopy(passwordBytes, 0, desKeyData, 0, passwordBytes.length);

            Arrays.fill(desKeyData, Math.max(0, passwordBytes.length - 1), desKeyData.length, PBE_DES_PADDING_CHAR);
            PBEKeySpec pbeKeySpec = new PBEKeySpec(desKeyData);
            SecretKeyFactory keyFac = SecretKeyFactory.getInstance(PBE_DES_KEY_SPEC);
            SecretKey key = keyFac.generateSecret(pbeKeySpec);

            Cipher cipher = Cipher.getInstance(PBE_DES_KEY_SPEC);


            cipher.init(Cipher.ENCRYPT_MODE, key, pbeParamSpec);

            cos = new CipherOutputStream(os, cipher);

            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int ncount;
            do {
                ncount = is.read(buffer);
                if (ncount != -1) {
                    cos.write(buffer, 0, ncount);
                }
            } while (ncount != -1);
        } catch (IOException ex) {
            LOG.error("I/O error while performing PBE_MD5 encrypt", ex);
            throw packException("PBE_MD5 I/O Error (encrypt)", ex);
        } catch (InvalidKeyException ex) {
            LOG.error("Key error while performing PBE_MD5 encrypt", ex);
            throw packException("PBE_MD5 Key Error (encrypt)", ex);
        } catch (NoSuchAlgorithmException ex) {
            LOG.error("Algorithm error while performing PBE_MD5 encrypt", ex);
            throw packException("PBE_MD5 Algorithm Error (encrypt)", ex);
        } catch (NoSuchPaddingException ex) {
            LOG.error("Padding error while performing PBE_MD5 encrypt", ex);
            throw packException("PBE_MD5 Padding Error (encrypt)", ex);
        } catch (InvalidKeySpecException ex) {
            LOG.error("PBE_MD5 Key generation error while performing PBE_MD5 encrypt", ex);
            throw packException("PBE_MD5 Key generation Error (encrypt)", ex);
        } catch (InvalidAlgorithmParameterException ex) {
            LOG.error("PBE_MD5 Key param error while performing PBE_MD5 encrypt", ex);
            throw packException("PBE_MD5 Key param Error (encrypt)", ex);
        } finally {
            FileUtils.close(cos);
        }
    }

    /**
     * Encrypts the text using MD5.
     *
     * @return encrypted text converted to byte [].
     */
    public static byte[] encryptMD5(String input, String charset, String password) throws CryptoException {
        ByteArrayInputStream is = null;
        ByteArrayOutputStream os = null;
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Encrypting (MD5) stream with charset :" + charset);
            }
            is = new ByteArrayInputStream(input.getBytes(charset));
            os = new ByteArrayOutputStream();
            encryptMD5(is, os, password);
            return os.toByteArray();
        } catch (UnsupportedEncodingException e) {
            LOG.error("Bad charset", e);
            throw packException("Input encoding error", e);
        } finally {
            FileUtils.close(is);
            FileUtils.close(os);
        }
    }

    /**
     * Encrypts plain text with MD5 using default UTF-8 charset.
     */
    public static byte[] encryptMD5(String input, String password) throws CryptoException {
        return encryptMD5(input, DEFAULT_CHARSET, password);
    }

    /**
     * Decrypts the data from InputStream with MD5 using the password.
     * Please note that this is not recommended at all to be used.
     *
     * @param is       - InputStream
     * @param os       - OutputStream
     * @param password - String
     */
    public static void decryptMD5(InputStream is, OutputStream os, String password) throws CryptoException {
        CipherInputStream cin = null;
        try {
            char[] passwordBytes = password.toCharArray();
            PBEParameterSpec pbeParamSpec = new PBEParameterSpec(PBE_SALT, PBE_DES_COUNTER);
            char[] desKeyData = new char[PBE_DES_SIZE];
            if (passwordBytes.length > PBE_DES_SIZE) {
                throw packException("PBE_MD5 password too long (decrypt)", null);
            }
            System.arraycopy(passwordBytes, 0, desKeyData, 0, passwordBytes.length);
            Arrays.fill(desKeyData, Math.max(0, passwordBytes.length - 1), desKeyData.length, PBE_DES_PADDING_CHAR);
            PBEKeySpec pbeKeySpec = new PBEKeySpec(desKeyData);
            SecretKeyFactory keyFac = SecretKeyFactory.getInstance(PBE_DES_KEY_SPEC);
            SecretKey key = keyFac.generateSecret(pbeKeySpec);

            Cipher cipher = Cipher.getInstance(PBE_DES_KEY_SPEC);
            cipher.init(Cipher.DECRYPT_MODE, key, pbeParamSpec);
            cin = new CipherInputStream(is, cipher);

            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int ncount;
            do {
                ncount = cin.read(buffer);
                if (ncount != -1) {
                    os.write(buffer, 0, ncount);
                }
            } while (ncount != -1);
        } catch (IOException ex) {
            throw packException("PBE_MD5 I/O Error (decrypt)", ex);
        } catch (InvalidKeyException ex) {
            throw packException("PBE_MD5 Key Error (decrypt)", ex);
        } catch (NoSuchAlgorithmException ex) {
            throw packException("PBE_MD5 Algorithm Error (decrypt)", ex);
        } catch (NoSuchPaddingException ex) {
            throw packException("PBE_MD5 Padding Error (decrypt)", ex);
        } catch (InvalidKeySpecException ex) {
            throw packException("PBE_MD5 Key generation Error (decrypt)", ex);
        } catch (InvalidAlgorithmParameterException ex) {
            throw packException("PBE_MD5 Key param Error (decrypt)", ex);
        } finally {
            try {
                if (cin != null) {
                    cin.close();
                }
            } catch (Exception ex) {
                LOG.error("Cannot close input stream");
            }
        }
    }

    /**
     * Decrypts the text using MD5.
     *
     * @return the decrypted plain text already converted with the given charset.
     */
    public static String decryptMD5(byte[] input, String charset, String password) throws CryptoException {
        ByteArrayInputStream is = null;
        ByteArrayOutputStream os = null;
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Decrypting (MD5) stream with charset :" + charset);
            }
            is = new ByteArrayInputStream(input);
            os = new ByteArrayOutputStream();
            decryptMD5(is, os, password);
            return os.toString(charset);
        } catch (UnsupportedEncodingException e) {
            LOG.error("Bad charset", e);
            throw packException("Output encoding error", e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
                LOG.error("Cannot close input stream");
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception ex) {
                LOG.error("Cannot close output stream");
            }
        }
    }

    /**
     * Decrypts plaintext from byte [] using MD5 and the given password.
     * Uses default UTF-8 charset to decrypt to plaintext.
     */
    public static String decryptMD5(byte[] input, String password) throws CryptoException {
        return decryptMD5(input, DEFAULT_CHARSET, password);
    }

    /**
     * Encrypts data from input stream using DES3 and writes it to the output stream.
     */
    public static void encryptDES(InputStream is, OutputStream os, DES3KeyHolder holder) throws CryptoException {
        CipherOutputStream cos = null;
        try {
            Cipher cipher = Cipher.getInstance(DES3);
            cipher.init(Cipher.ENCRYPT_MODE, holder.getKey());
            cos = new CipherOutputStream(os, cipher);

            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int ncount;
            do {
                ncount = is.read(buffer);
                if (ncount != -1) {
                    cos.write(buffer, 0, ncount);
                }
            } while (ncount != -1);
        } catch (IOException e) {
            throw packException("Could not encrypt; I/O problem", e);
        } catch (InvalidKeyException e) {
            throw packException("Could not encrypt; DES3 invalid key", e);
        } catch (NoSuchAlgorithmException e) {
            throw packException("Could not encrypt; DES3 not supported", e);
        } catch (NoSuchPaddingException e) {
            throw packException("Could not encrypt; DES3 padding", e);
        } finally {
            try {
                if (cos != null) {
                    cos.close();
                }
            } catch (Exception ex) {
                LOG.error("Cannot close output stream");
            }
        }
    }

    /**
     * Encrypts the text using DES3.
     *
     * @return encrypted text converted to byte [].
     */
    public static byte[] encryptDES(String input, String charset, DES3KeyHolder holder) throws CryptoException {
        ByteArrayInputStream is = null;
        ByteArrayOutputStream os = null;
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Encrypting (DES3) stream with charset :" + charset);
            }
            is = new ByteArrayInputStream(input.getBytes(charset));
            os = new ByteArrayOutputStream();
            encryptDES(is, os, holder);
            return os.toByteArray();
        } catch (UnsupportedEncodingException e) {
            LOG.error("Bad charset", e);
            throw packException("Input encoding error", e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
                LOG.error("Cannot close output stream");
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception ex) {
                LOG.error("Cannot close output stream");
            }
        }
    }

    /**
     * Encrypts plain text with DES3 using default UTF-8 charset.
     */
    public static byte[] encryptDES(String input, DES3KeyHolder holder) throws CryptoException {
        return encryptDES(input, DEFAULT_CHARSET, holder);
    }

    /**
     * Decrypts data from input stream using DES3 and writes it to the output stream.
     */
    public static void decryptDES(InputStream is, OutputStream os, DES3KeyHolder holder) throws CryptoException {
        CipherInputStream cin = null;
        try {
            Cipher cipher = Cipher.getInstance(DES3);
            cipher.init(Cipher.DECRYPT_MODE, holder.getKey());
            cin = new CipherInputStream(is, cipher);

            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int ncount;
            do {
                ncount = cin.read(buffer);
                if (ncount != -1) {
                    os.write(buffer, 0, ncount);
                }
            } while (ncount != -1);
        } catch (IOException e) {
            throw packException("Could not decrypt; I/O problem", e);
        } catch (InvalidKeyException e) {
            throw packException("Could not decrypt; DES3 invalid key", e);
        } catch (NoSuchAlgorithmException e) {
            throw packException("Could not decrypt; DES3 not supported", e);
        } catch (NoSuchPaddingException e) {
            throw packException("Could not decrypt; DES3 padding", e);
        } finally {
            try {
                if (cin != null) {
                    cin.close();
                }
            } catch (Exception ex) {
                LOG.error("Cannot close input stream");
            }
        }
    }

    /**
     * Decrypts the text using DES3.
     *
     * @return the decrypted plain text already converted with the given charset.
     */
    public static String decryptDES(byte[] input, String charset, DES3KeyHolder holder) throws CryptoException {
        ByteArrayInputStream is = null;
        ByteArrayOutputStream os = null;
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Decrypting (DES) stream with charset :" + charset);
            }
            is = new ByteArrayInputStream(input);
            os = new ByteArrayOutputStream();
            decryptDES(is, os, holder);
            return os.toString(charset);
        } catch (UnsupportedEncodingException e) {
            LOG.error("Bad charset", e);
            throw packException("Output encoding error", e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
                LOG.error("Cannot close input stream");
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception ex) {
                LOG.error("Cannot close output stream");
            }
        }
    }

    /**
     * Decrypts plaintext from byte [] using DES3 and the given key holder.
     * Uses default UTF-8 charset to decrypt to plaintext.
     */
    public static String decryptDES(byte[] input, DES3KeyHolder holder) throws CryptoException {
        return decryptDES(input, DEFAULT_CHARSET, holder);
    }

    /**
     * Creates a file to use as DES3 key store.
     *
     * @param keyStore the file of the key store.
     */
    static void createDESFileKeyStore(File keyStore) throws CryptoException {
        if (keyStore.exists()) {
            LOG.debug("Cannot create key store, it already exists!");
            return;
        }
        LOG.info("Creating key store >>" + keyStore.getAbsolutePath() + "<<");
        FileOutputStream out = null;
        try {
            // Generate a new DES3 key and extract its raw bytes.
            KeyGenerator keyGen = KeyGenerator.getInstance(DES3);
            SecretKey key = keyGen.generateKey();
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES3_KEY_SPEC);
            DESedeKeySpec keySpec = (DESedeKeySpec) keyFactory.getKeySpec(key, DESedeKeySpec.class);
            byte[] rawKey = keySpec.getKey();
            // Write the raw key into a file.
            out = new FileOutputStream(keyStore);
            out.write(rawKey);
            LOG.info("DES3 Key store created at >>" + keyStore.getAbsolutePath() + "<<. Please make a copy and store it in a dry place.");
        } catch (IOException ioException) {
            throw packException("Could not create key store; I/O problem", ioException);
        } catch (InvalidKeySpecException spec) {
            throw packException("Could not create key store; Key problem", spec);
        } catch (NoSuchAlgorithmException e) {
            throw packException("Could not create key store; DES3 not supported by the provider", e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
                LOG.error("Cannot close output stream");
            }
        }
    }

    /**
     * It reads the DES3 key from a file storage.
     *
     * @param keyStore the file of the key store.
     * @return SecretKey created out of the raw key.
     */
    static SecretKey readDESFileKeyStore(File keyStore) throws CryptoException {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(keyStore));
            byte[] rawkey = new byte[(int) keyStore.length()];
            in.readFully(rawkey);
            DESedeKeySpec keySpec = new DESedeKeySpec(rawkey);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES3_KEY_SPEC);
            return keyFactory.generateSecret(keySpec);
        } catch (IOException e) {
            throw packException("Could not read key store; I/O problem", e);
        } catch (InvalidKeyException e) {
            throw packException("Could not read key store; Invalid DES3 key", e);
        } catch (InvalidKeySpecException e) {
            throw packException("Could not read key store; Invalid DES3 key spec", e);
        } catch (NoSuchAlgorithmException e) {
            throw packException("Could not read key store; DES3 not supported by the provider", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
                LOG.error("Cannot close input stream");
            }
        }
    }

    private static CryptoException packException(String msg, Exception ex) {
        if (msg == null) {
            msg = "Crypto exception";
        }
        LOG.error(msg, ex);
        return new CryptoException(msg, ex);
    }

    public enum Algorithm {

        RSA("RSA", 1024, 117),
        RSA_512("RSA", 512, 53),
        RSA_768("RSA", 768, 85),
        RSA_1024("RSA", 1024, 117),
        RSA_2048("RSA", 2048, 245);

        private int cipherLength;
        private String name;
        private int blockSize;

        Algorithm(String name, int cipherLength, int blockSize) {
            this.name = name;
            this.cipherLength = cipherLength;
            this.blockSize = blockSize;
        }

        public String getName() {
            return name;
        }

        public int getCipherLength() {
            return cipherLength;
        }

        public int getBlockSize() {
            return blockSize;
        }
    }

    /**
     * Generates a public and private key using the desire cipher algorithm.
     *
     * @param algo         the algo to use.
     * @param privateKeyOS the output stream to the private key to be used for encryption.
     * @param publicKeyOS  the output stream to the public key to be used for decryption.
     * @throws CryptoException if an error occurred.
     */
    public static void generatePrivateAndPublicKeys(Algorithm algo, OutputStream privateKeyOS, OutputStream publicKeyOS) throws CryptoException {
        KeyPair pair = generateKeys(algo);
        writePublicPrivateKey(privateKeyOS, pair.getPrivate().getEncoded());
        writePublicPrivateKey(publicKeyOS, pair.getPublic().getEncoded());
    }

    /**
     * Encrypts data with the given private encoded key.
     *
     * @param algo the algorithm to use.
     * @param data the bytes to encrypt.
     * @return the encrypted bytes.
     */
    public static byte[] encrypt(Algorithm algo, InputStream privateKeyIS, byte[] data) throws CryptoException {
        Cipher c = encryptInitCipher(algo, privateKeyIS);
        return encrypt(c, data, algo.getBlockSize());
    }

    /**
     * Initializes the crypto with the private key.
     *
     * @param algo         the algorithm to use
     * @param privateKeyIS the private key.
     * @return an initialized Cypher object.
     * @throws CryptoException if there is an error.
     */
    public static Cipher encryptInitCipher(Algorithm algo, InputStream privateKeyIS) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance(algo.getName());
            cipher.init(Cipher.ENCRYPT_MODE, readPrivateKey(algo, privateKeyIS));
            return cipher;
        } catch (InvalidKeyException | NoSuchPaddingException | NoSuchAlgorithmException e) {
            throw packException(String.format("Exception while using %s", algo.toString()), e);
        }
    }


    public static byte[] encrypt(Cipher cipher, byte[] data, int blockSz) throws CryptoException {
        try {
            List<byte[]> ret = new ArrayList<>();
            for (int i = 0; i < (data.length / blockSz) + 1; i++) {
                int offset = blockSz * i;
                int readLen = blockSz;
                if (offset + readLen > data.length) {
                    readLen = data.length - offset;
                }
                if (readLen > 0) {
                    ret.add(cipher.doFinal(data, offset, readLen));
                }
            }
            return transformToArray(ret);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw packException("Exception encrypting data", e);
        }
    }

    /**
     * Decrypts bytes using the desired algo.
     *
     * @param algo        the algorithm to use
     * @param publicKeyIS the public key input stream.
     * @param data        the data to decrypt.
     * @return the decrypted data
     */
    public static byte[] decrypt(Algorithm algo, InputStream publicKeyIS, byte[] data) throws CryptoException {
        Cipher c = decryptInitCipher(algo, publicKeyIS);
        return decrypt(c, data, algo.getCipherLength() / 8);
    }

    /**
     * Initializes the crypto with the public key.
     *
     * @param algo        the algorithm to use
     * @param publicKeyIS the public key.
     * @return an initialized Cypher object.
     * @throws CryptoException if there is an error.
     */
    public static Cipher decryptInitCipher(Algorithm algo, InputStream publicKeyIS) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance(algo.getName());
            cipher.init(Cipher.DECRYPT_MODE, readPublicKey(algo, publicKeyIS));
            return cipher;
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw packException(String.format("Exception while using %s", algo.toString()), e);
        }
    }

    public static byte[] decrypt(Cipher cipher, byte[] data, int blockSz) throws CryptoException {
        try {
            List<byte[]> ret = new ArrayList<>();
            for (int i = 0; i < (data.length / blockSz) + 1; i++) {
                int offset = blockSz * i;
                int readLen = blockSz;
                if (offset + readLen > data.length) {
                    readLen = data.length - offset;
                }
                if (readLen > 0) {
                    ret.add(cipher.doFinal(data, offset, readLen));
                }
            }
            return transformToArray(ret);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw packException("Exception while decrypting", e);
        }
    }

    /**
     * Joins an array of an arrays of bytes to a flat array of bytes.
     *
     * @param a the source array.
     * @return the destination array.
     */
    private static byte[] transformToArray(List<byte[]> a) {
        int n = 0;
        for (byte[] arr : a) {
            n += arr.length;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Allocating an array of %d bytes", n));
        }
        byte[] ret = new byte[n];
        n = 0;
        for (byte[] arr : a) {
            System.arraycopy(arr, 0, ret, n, arr.length);
            n += arr.length;
        }
        return ret;
    }

    /**
     * Generates public/private key.
     *
     * @param algo the algo to use.
     * @return the key pair.
     * @throws CryptoException if there is an error, e.g. algorithm not supported.
     */
    private static KeyPair generateKeys(Algorithm algo) throws CryptoException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algo.getName());
            if (algo.getCipherLength() > 0) {
                generator.initialize(algo.getCipherLength());
            }
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw packException(String.format("Exception while using %s", algo.toString()), e);
        }
    }

    /**
     * Writes the key to the output stream. Uses first 4 bytes to store the length of the key.
     *
     * @param os      the destination.
     * @param encoded the key to write.
     * @throws CryptoException if there was an I/O problem.
     */
    public static void writePublicPrivateKey(OutputStream os, byte[] encoded) throws CryptoException {
        int len = encoded.length;
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Will write %d + 4 bytes", encoded.length));
        }
        byte[] lenb = new byte[4];
        lenb[0] = (byte) ((len & ~0xffffff) >>> 24);
        lenb[1] = (byte) ((len & 0x00ff0000) >>> 16);
        lenb[2] = (byte) ((len & 0x0000ff00) >>> 8);
        lenb[3] = (byte) (len & 0x000000ff);
        try {
            os.write(lenb);
            os.write(encoded);
        } catch (IOException e) {
            throw packException("I/O Exception while writting", e);
        }
    }

    /**
     * Reads the key. It reads the first 4 bytes to determine the size of the key and then reads the key itself.
     *
     * @param is the input stream.
     * @return a byte array holding the key.
     * @throws CryptoException if there was an I/O exception.
     */
    public static byte[] readPublicPrivateKey(InputStream is) throws CryptoException {
        try {
            byte[] lenb = new byte[4];
            int off = 0;
            int nread;
            while (off < lenb.length && (nread = is.read(lenb, off, lenb.length - off)) > 0) {
                off += nread;
            }
            if (off != lenb.length) {
                throw packException("I/O Exception while reading key size", null);
            }
            int len = (lenb[0] << 24) & ~0xffffff | (lenb[1] << 16) & 0x00ff0000 | (lenb[2] << 8) & 0x0000ff00 | (lenb[3]) & 0x000000ff;
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Will read %d bytes (recomposed length)", len));
            }

            byte[] bytes = new byte[len];
            off = 0;
            while (off < len && (nread = is.read(bytes, off, len - off)) > 0) {
                off += nread;
            }
            if (off != len) {
                throw packException("I/O Exception while reading key", null);
            }
            return bytes;
        } catch (IOException e) {
            throw packException("I/O Exception while reading", e);
        }
    }

    /**
     * Converts the input stream to a private key.
     *
     * @param algo the algorithm to use
     * @param is   the input stream
     * @return the PrivateKey.
     * @throws CryptoException if there is an exception
     */
    private static PrivateKey readPrivateKey(Algorithm algo, InputStream is) throws CryptoException {
        try {
            byte[] keydata = readPublicPrivateKey(is);
            PKCS8EncodedKeySpec encodedPrivateKey = new PKCS8EncodedKeySpec(keydata);
            KeyFactory factory = KeyFactory.getInstance(algo.getName());
            return factory.generatePrivate(encodedPrivateKey);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            throw packException(String.format("Exception while using %s", algo.toString()), e);
        }
    }

    /**
     * Converts the input stream to a PublicKey
     *
     * @param algo the algorithm to use
     * @param is   the input stream to the key.
     * @return the public key.
     * @throws CryptoException if there is an error.
     */
    private static PublicKey readPublicKey(Algorithm algo, InputStream is) throws CryptoException {
        try {
            byte[] keydata = readPublicPrivateKey(is);
            X509EncodedKeySpec encodedPublicKey = new X509EncodedKeySpec(keydata);
            KeyFactory factory = KeyFactory.getInstance(algo.getName());
            return factory.generatePublic(encodedPublicKey);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            throw packException(String.format("Exception while using %s", algo.toString()), e);
        }
    }
}
