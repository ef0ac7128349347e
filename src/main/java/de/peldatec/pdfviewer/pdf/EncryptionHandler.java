package de.peldatec.pdfviewer.pdf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import de.peldatec.common.util.BufferUtil;
import de.peldatec.common.util.ByteArrays;

/**
 * Handles decryption of encrypted PDF documents
 */
public final class EncryptionHandler {
    
    /**
     * Fill bytes to use if a password is too short
     */
    private final static byte[] paddingBytes = new byte[32];
    
    static {
        // initialize the padding bytes
        for (int i = 0; i < paddingBytes.length; ++i) {
            // The 64 hex digits, read two at a time, fill the 32 padding bytes.
            final String padding = "28BF4E5E4E758A4164004E56FFFA01082E2E00B6D0683E802F0CA9FE6453697A";
            
            paddingBytes[i] = (byte) Integer.parseInt(padding.substring(i * 2, i * 2 + 2), 16);
        }
        
        // The provider is registered once when the class loads, before any RC4 cipher here is
        // requested.
        Security.addProvider(new Rc4SecurityProvider());
    }
    
    /**
     * Encryption dictionary to use for decryption
     */
    private final Map encryptionDict;
    /**
     * Encryption key
     */
    private final byte[] encryptionKey;
    
    /**
     * Creates a new encryption handler for the given encryption dictionary
     * 
     * @param document          document to handler's file is used to calculate encryption keys
     * @param encryptionDict    dictionary to use for encryption
     * @param password          password to decrypt the document
     * @throws PdfException     if an incorrect password was passed in
     */
    public EncryptionHandler(final PdfDocument document, final Map encryptionDict, final String password) throws PdfException {
        this.encryptionDict = encryptionDict;
        
        // only V1 and V2 documents are supported
        if (this.getVersion() != 1 && this.getVersion() != 2) {
            throw new IllegalArgumentException("Encryption algorithm with V=" + this.getVersion() + " is not supported!");
        } else {
            try {
                // check the passwords; note that it could be either the owner password but also the user password,
                // the owner password gives the user password, which is the one that is used in generating an
                // encryption key
                final String userPassword = this.checkOwnerPassword(document, password);

                if (userPassword == null && !this.checkUserPassword(document, password)) {
                    throw new PdfException("Incorrect password!");
                }
                this.encryptionKey = this.computeEncryptionKey(document, userPassword == null ? password : userPassword);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Could not decrypt the document! The error message was:\n" + e);
            }
        }
    }
    
    /**
     * Decrypts the given object.
     * The key for the object is derived from the object and generation numbers.
     * 
     * @param data          data to decrypt
     * @param objectNumber  object number of the object to decrypt
     * @param generation    generation number of the object to decrypt
     * @return              decrypted data
     */
    public final ByteBuffer decryptObject(final ByteBuffer data, final int objectNumber, final int generation) {
        try {
            // construct key for decryption
            final MessageDigest md5 = MessageDigest.getInstance("MD5");

            // The per-object key is the MD5 of the document key, the low three bytes of the object
            // number and the low two of the generation, each least significant first. It is cut to
            // key length + 5, at most 16, so a 5-byte key gives 10 bytes and a 16-byte key gives
            // 16.
            md5.update(this.encryptionKey);
            md5.update((byte) (objectNumber));
            md5.update((byte) (objectNumber >> 8));
            md5.update((byte) (objectNumber >> 16));
            md5.update((byte) (generation));
            md5.update((byte) (generation >> 8));

            // calculate encryption key
            final byte[] keyBytes = ByteArrays.copyOf(md5.digest(), Math.min(16, this.encryptionKey.length + 5));
            // decrypt the data
            final Cipher cipher = Cipher.getInstance("RC4");

            // A new cipher is created per call, so calls never share RC4 state.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "RC4"));

            return ByteBuffer.wrap(cipher.doFinal(BufferUtil.toByteArray(data)));
        } catch (GeneralSecurityException e) {
            // throwUnchecked raises the IOException without a throws clause. The throw keyword is
            // there only for the compiler.
            throw EncryptionHandler.<RuntimeException>throwUnchecked(new IOException("Could not decrypt stream! The error message was:\n" + e));
        }
    }
    
    /**
     * Returns the version tag from the encryption dictionary
     * 
     * @return      V-value of the encryption dictionary
     */
    private int getVersion() {
        // A missing V counts as 0, which the constructor rejects.
        return this.encryptionDict.containsKey("V") ? ((PdfObject) this.encryptionDict.get("V")).getInt() : 0;
    }
    
    /**
     * Returns the revision number
     * 
     * @return  R-value of the encryption dictionary
     */
    private int getRevision() {
        // R is required, and a missing entry throws NullPointerException.
        return ((PdfObject) this.encryptionDict.get("R")).getInt();
    }

    /**
     * Returns the length of the key
     * 
     * @return  Length-value of the encryption dictionary
     */
    private int getKeyLength() {
        // Length is in bits, so 128 gives 16 bytes. Below revision 3 the key is always 5 bytes.
        return this.getRevision() >= 3 ? ((PdfObject) this.encryptionDict.get("Length")).getInt() / 8 : 40 / 8;
    }
    
    /**
     * Makes sure that the given password is not too short by assuring it is not shorter than
     * 32 bytes. Padding bytes are added at the end of the password if necessary.
     * 
     * @param password      password to pad
     * @return              byte array representing the password
     */
    private static byte[] padPassword(final String password) {
        // The password is taken as Latin-1 bytes. A 5-byte password keeps its 5 bytes and takes
        // the first 27 padding bytes.
        final byte[] bytes = password.getBytes(Charset.forName("ISO-8859-1"));
        final byte[] result = new byte[32];
        // longer passwords are cut off after 32 bytes
        final int length = Math.min(bytes.length, result.length);
        
        System.arraycopy(bytes, 0, result, 0, length);
        System.arraycopy(paddingBytes, 0, result, length, result.length - length);
        
        return result;
    }
    
    /**
     * Create the encryption key for the document
     * 
     * @param document          document that is worked upon
     * @param password          password given by the user
     * @return                  encryption key
     */
    private byte[] computeEncryptionKey(final PdfDocument document, final String password) throws NoSuchAlgorithmException {
        // create the padded password
        final byte[] pwd = padPassword(password);
        // create message digest
        final MessageDigest md5 = MessageDigest.getInstance("MD5");

        md5.update(pwd);
        // update hash with values from Owner entry and flags
        md5.update(((PdfObject) this.encryptionDict.get("O")).getBytes());

        // flags are 4 bytes long!
        final int flags = ((PdfObject) this.encryptionDict.get("P")).getInt();

        // P is hashed as 4 bytes, least significant first, so negative flags contribute their
        // two's complement bytes.
        md5.update((byte) (flags));
        md5.update((byte) (flags >> 8));
        md5.update((byte) (flags >> 16));
        md5.update((byte) (flags >> 24));
        // add ID if present
        try {
            // A missing ID or an empty ID array is ignored, and hashing goes on without it.
            final PdfObject id = (PdfObject) ((PdfObject) document.trailer.get("ID")).getArray().get(0);
            md5.update(id.getBytes());
        } catch (Exception e) {
            // not found
        }
        // add further parts if this is revision 4 or above and EncryptMetadata is false
        final int revision = this.getRevision();
        if (revision >= 4 && this.encryptionDict.containsKey("EncryptMetadata") && !((PdfObject) this.encryptionDict.get("EncryptMetadata")).getBoolean()) {
            md5.update(new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff});
        }
        // finish hash computation
        byte[] result = md5.digest();
        
        // for revision 3 and above: do fifty times an MD5 on the first n bytes of the result
        final int keyLength = getKeyLength();
        if (revision >= 3) {
            for (int i = 0; i < 50; i++) {
                // Each round hashes only the first keyLength bytes of the previous digest.
                md5.update(result, 0, keyLength);
                result = md5.digest();
            }
        }

        // return the encryption key
        return ByteArrays.copyOf(result, keyLength);
    }
    
    /**
     * Compute user hash for comparison with calculated user hash.
     * The calculated user hash has 16 bytes but the stored value has 32 bytes
     * with the last 16 bytes arbitrary padding bytes.
     * 
     * @param   document        document we use for algorithm
     * @param   key             encryption key computed from the password to check
     * @return                  the hash computed as specified in the PDF reference
     */
    private byte[] computeUserHash(final PdfDocument document, final byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // create message digest
        final MessageDigest md5 = MessageDigest.getInstance("MD5");
        // add padding bytes
        md5.update(paddingBytes);
        // add ID if present
        try {
            // A missing ID or an empty ID array is ignored, and hashing goes on without it.
            final PdfObject ids = (PdfObject) document.trailer.get("ID");
            final PdfObject id = (PdfObject) ids.getArray().get(0);

            md5.update(id.getBytes());
        } catch (Exception e) {
            // not found
        }

        // execute first step of RC4 encryption
        byte[] result = md5.digest();
        // create RC4 cipher with encryption key
        final SecretKeySpec skeySpec = new SecretKeySpec(key, "RC4");
        // This hash is only used from revision 3 on. It is one RC4 pass with the key, then passes
        // with the key XOR'd by 1 to 19.
        final Cipher cipher = Cipher.getInstance("RC4");
        // encrypt with encryption key
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        result = cipher.doFinal(result);

        // execute next 19 steps of RC4 encryption
        final byte[] subkey = new byte[key.length];
        for (int i = 1; i <= 19; i++) {
            // modify encryption key by XOR it with the value i
            for (int j = 0, len = subkey.length; j < len; ++j) {
                // Each key byte is XOR'd with the round number.
                subkey[j] = (byte) (key[j] ^ i);
            }
            // execute RC4 encryption
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(subkey, "RC4"));
            result = cipher.doFinal(result);
        }
        
        // fill up to 32 bytes by repeating the first 16 bytes of the result
        final byte[] bytes = new byte[32];

        // Only the first 16 bytes are ever compared, so the repeated half is filler.
        System.arraycopy(result, 0, bytes, 0, 16);
        System.arraycopy(result, 0, bytes, 16, 16);
        
        return bytes;
    }
    
    /**
     * Checks the given password as a user password
     * 
     * @param document          document we use for algorithm
     * @param password          user password to check
     * @return                  true if the user password is correct, false otherwise
     */
    private boolean checkUserPassword(final PdfDocument document, final String password) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // compare given padded password and stored value
        final byte[] user = ((PdfObject) this.encryptionDict.get("U")).getBytes();
        // the key computed from the password to check
        final byte[] key = this.computeEncryptionKey(document, password);
        
        boolean result;
        // Below revision 3, all 32 bytes of U must match the RC4-encrypted padding bytes.
        if (getRevision() < 3) {
            // old algorithm: compute the RC4 encryption using the given password
            final SecretKeySpec skeySpec = new SecretKeySpec(key, "RC4");
            final Cipher cipher = Cipher.getInstance("RC4");

            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            
            final byte[] ciphertxt = cipher.doFinal(paddingBytes);

            result = Arrays.equals(user, ciphertxt);
        } else {
            // for authentication only the first 16 bytes of the user hash have to be compared
            result = Arrays.equals(ByteArrays.copyOf(user, 16), ByteArrays.copyOf(this.computeUserHash(document, key), 16));
        }
        
        return result;
    }
    
    /**
     * Checks the given password as owner password
     * 
     * @param document          document we use for algorithm
     * @param password          owner password to check
     * @return                  the padded user password if the owner password is correct, null otherwise
     */
    private String checkOwnerPassword(final PdfDocument document, final String password) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // the key I look for is the one from which the owner password corresponds to the given key;
        // I describe the steps to find out the key here
        
        // create the padded password
        final byte[] pwd = padPassword(password);
        // create message digest
        MessageDigest md5 = MessageDigest.getInstance("MD5");

        md5.update(pwd);
        // check password
        byte[] result = md5.digest();
        
        // for revision 3 and above: compute the MD5 fifty times again, but on the complete result this time
        if (this.getRevision() >= 3) {
            for (int i = 0; i < 50; i++) {
                md5.update(result);
                result = md5.digest();
            }
        }
        
        // the first n bytes of the result are taken as key, where n is the key length
        final byte[] key = ByteArrays.copyOf(result, getKeyLength());
        // compute the initially used key to encode the owner password
        final byte[] owner = ((PdfObject) this.encryptionDict.get("O")).getBytes();

        // for older versions a simple RC4 encryption using the key is sufficient
        if (this.getRevision() < 3) {
            // The recovered bytes are the padded user password. They are turned back into a Latin-1
            // String and checked as a user password.
            SecretKeySpec skeySpec = new SecretKeySpec(key, "RC4");
            Cipher cipher = Cipher.getInstance("RC4");

            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            result = cipher.doFinal(owner);
        } // revision 3 and above requires 20 rounds of RC4 encryptions where the key is XOR'd with the value
        // of the iteration counter i
        else {
            byte[] subkey = new byte[key.length];

            result = owner;
            // The key XOR'd with 19 is applied first and the plain key (i = 0) last. RC4
            // decryption equals encryption, so only this order matters.
            for (int i = 19; i >= 0; --i) {
                for (int j = 0, len = subkey.length; j < len; ++j) {
                    subkey[j] = (byte) (key[j] ^ i);
                }

                SecretKeySpec skeySpec = new SecretKeySpec(subkey, "RC4");
                final Cipher cipher = Cipher.getInstance("RC4");

                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                result = cipher.doFinal(result);
            }
        }
        
        // result is the padded user password
        final String userPassword = new String(result, Charset.forName("ISO-8859-1"));

        return checkUserPassword(document, userPassword) ? userPassword : null;
    }

    /**
     * Throws the given exception without requiring it to be declared
     * 
     * @param thrown    exception to throw
     * @return          never returns normally
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(final Throwable thrown) throws T {
        // The generic cast is unchecked after erasure, so a checked exception leaves undeclared.
        // This method never returns.
        throw (T) thrown;
    }
}
