/*
 * Encrypts and decrypts strings with AES, using a key built from a key file under the C2I_HOME
 * directory. C2I_HOME comes from the environment variable, or from the system property when that
 * is empty. The single instance is created during static initialization, and its constructor reads
 * the file and derives the key. encrypt and decrypt share one Cipher, reinitialise it on every
 * call under the instance lock, and pass ciphertext as Base64 text.
 */
package com.obsarel.db.security;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureEncryptionUtil {

	private static final String ALGO = "AES";
	
	private static final String DEF_SECURE_STRING = "CHANGE_ME_SECURE_STRING"; //default
	private byte[] keyValue;

	private SecretKey secretKey;
	static Cipher cipher;

	// must be initialized before the instance so the constructor sees it
	private static String C2I_HOME = System.getenv("C2I_HOME");
	
	private static SecureEncryptionUtil instance = new SecureEncryptionUtil();
	
	private Logger logger = LoggerFactory.getLogger(SecureEncryptionUtil.class);
	
	
	/**
	 * The property is checked only while the cached value is empty or null.
	 */
	private static String getC2IHome() {
		if (StringUtils.isEmpty(C2I_HOME)) {
			C2I_HOME = System.getProperty("C2I_HOME");
		}
		return C2I_HOME;
	}
	
	private SecureEncryptionUtil() {
		
		try {
			
			// When no home is found the parent is null, and the path is used on its own.
			File sf = new File(getC2IHome(),"/.db/.key");
			String secureString = DEF_SECURE_STRING;
			String ds = "test";
			if(sf.exists()){
				BufferedReader br = new BufferedReader(new FileReader(sf));
				String line = null;
				int i = 0;
				// Only two lines are read: the first gives the secure string from its fifth
				// character on, the second the digest string from its sixth. A shorter line throws
				// and lands in the catch, so secretKey stays null.
				while((line=br.readLine())!=null){
					if(i == 0){
					secureString = line.substring(4);
					}else if(i == 1){
					 ds = line.substring(5);
					}else{
						break;
					}
					i++;
				}
				br.close();
			}else{
				logger.info("INVALID KEY FILE");
			}
			cipher = Cipher.getInstance(ALGO);
			secretKey = generateKey(secureString,ds);
		} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				logger.error("ERROR WHILE FINDING DB SEC.");
		}catch(Exception e){
			e.printStackTrace();
			logger.error("ERROR WHILE FINDING DB SEC.");
		}
		
		
	}

	public static SecureEncryptionUtil getInstance() {
		return instance;
	}
	
	public synchronized String encrypt(String plainText) throws Exception {
		// Uses the platform default charset, as does decrypt when it rebuilds the text.
		byte[] plainTextByte = plainText.getBytes(); 
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);	
		byte[] encryptedByte = cipher.doFinal(plainTextByte); 
		String encryptedText = new String(Base64.encodeBase64(encryptedByte));  	
		return encryptedText;
	}
	
	public synchronized String decrypt(String encryptedText) throws Exception {
		byte[] encryptedTextByte = Base64.decodeBase64(encryptedText.getBytes()); 
		cipher.init(Cipher.DECRYPT_MODE, secretKey);	
		byte[] decryptedByte = cipher.doFinal(encryptedTextByte); 
		String decryptedText = new String(decryptedByte);  	
		return decryptedText;
	}

	/**
	 * The key is computed once. The digest string is hashed first, then the UTF-8 secure string,
	 * and the 20-byte SHA-1 result is cut to 16 bytes.
	 */
	private SecretKey generateKey(String secureString, String digestString) throws Exception {
		if (keyValue == null) {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(digestString.getBytes());
			byte[] key = digest.digest(secureString.getBytes("UTF-8"));
			keyValue = Arrays.copyOf(key, 16); // use only first 128 bit

			System.out.println(keyValue.length);
		}
		SecretKey key = new SecretKeySpec(keyValue, ALGO);
		return key;
	}
	
	/**
	 * Prints the Base64 ciphertext of each argument on its own line.
	 */
	public static void main(String args[])throws Exception{
		for(String arg : args){
			System.out.println(getInstance().encrypt(arg));
		}
	}

}
