/*
 * Generates, stores, loads and uses RSA keys, carrying keys and ciphertext as Base64 text. Public
 * keys are the Base64 of their X.509 encoding and private keys the Base64 of their PKCS#8
 * encoding; getKeyString produces these and getPublicKey and getPrivateKey parse them back. Every
 * encrypt and decrypt overload re-initialises the one shared cipher with its own key and mode,
 * runs doFinal, and returns null after printing any caught failure. The String overloads take a
 * key file path, not key text, and the InputStream overloads read the same text from a stream.
 */
package com.fenrezo.csr.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RSAUtil {
	/**
	 * RSA with PKCS#1 v1.5 padding. For the 1024-bit keys made here, one doFinal accepts at most
	 * 117 bytes of plaintext (128 minus 11), and longer input raises IllegalBlockSizeException,
	 * which the encrypt methods turn into null.
	 */
	private static Cipher cipher = null;
	
	static {
		try {
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		} catch (NoSuchAlgorithmException e) {
			System.out.println(e.getMessage() + e);
		} catch (NoSuchPaddingException e) {
			System.out.println(e.getMessage() + e);
		}
	}
	/**
	 * 生成密钥对，写入 filePath 下的 publickeystore 与 privatekeystore 文件
	 * @param filePath
	 * @return
	 */
	public static Map<String, String> generateKeyPair(String filePath) {
		// Writes the two key strings to files named publickeystore and privatekeystore under
		// filePath and returns the same strings keyed by those names. Any failure returns null.
		Map<String, String> map = null;
		try {
			KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
			// A 1024-bit modulus gives 128-byte ciphertext blocks, which decrypt must receive
			// whole.
			keyPairGen.initialize(1024);

			KeyPair keyPair = keyPairGen.generateKeyPair();

			RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
			RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();

			String publicKeyString = getKeyString(publicKey);
			String privateKeyString = getKeyString(privateKey);

			FileWriter pubfw = new FileWriter(filePath + "/publickeystore");
			FileWriter prifw = new FileWriter(filePath + "/privatekeystore");
			BufferedWriter pubbw = new BufferedWriter(pubfw);
			BufferedWriter pribw = new BufferedWriter(prifw);
			pubbw.write(publicKeyString);
			pribw.write(privateKeyString);

			pubbw.flush();
			pubbw.close();
			pubfw.close();

			pribw.flush();
			pribw.close();
			prifw.close();

			// The map is built only after both writers are flushed and closed, so a non-null
			// result means both writes completed.
			map = new HashMap<String, String>();

			map.put("publickeystore", publicKeyString);
			map.put("privatekeystore", privateKeyString);
		} catch (Exception e) {
			System.out.println(e.getMessage() + e);
		}
		return map;
	}
	/**
	 * 从字符串中加载公钥
	 * @param key 公钥数据字符串
	 * @throws Exception 加载公钥时产生的异常
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static PublicKey getPublicKey(String key) throws Exception {
		byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
		// Expects the text getKeyString made from a public key; private-key text fails in
		// generatePublic and throws.
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey publicKey = keyFactory.generatePublic(keySpec);
		return publicKey;
	}
	/**
	 * 从字符串中加载私钥
	 * @param key 私钥数据字符串
	 * @throws Exception 加载私钥时产生的异常
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static PrivateKey getPrivateKey(String key) throws Exception {
		byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
		return privateKey;
	}
	/**
	 * 密钥的 Base64 字符串
	 * @param key
	 * @return
	 * @throws Exception
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static String getKeyString(Key key) throws Exception {
		// Base64.DEFAULT wraps the text into lines, so stored key files span several lines.
		return Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);
	}
	/**
	 * 用公钥加密，返回 Base64 字符串
	 * @param publicKey
	 * @param str
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static String encrypt(PublicKey publicKey, String str) {
		try {
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			// str.getBytes() uses the platform default charset, and decrypt rebuilds the string
			// with new String in that charset, so both ends must share it.
			return Base64.encodeToString(cipher.doFinal(str.getBytes()),Base64.DEFAULT);
		} catch (InvalidKeyException e) {
			System.out.println(e.getMessage() + e);
		} catch (IllegalBlockSizeException e) {
			System.out.println(e.getMessage() + e);
		} catch (BadPaddingException e) {
			System.out.println(e.getMessage() + e);
		}
		return null;
	}
	
	/**
	 * 用公钥文件中的公钥加密
	 * @param publickeystore
	 * @param str
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static String encrypt(String publickeystore, String str) {
		try {

			FileReader fr = new FileReader(publickeystore);
			BufferedReader br = new BufferedReader(fr);
			String publicKeyString = "";
			String s = null;
			// Lines are joined with no separator, which removes the line breaks that getKeyString
			// put into the stored key.
			while ((s = br.readLine()) != null) {
				publicKeyString += s;
			}
			br.close();
			fr.close();
			
			// A missing file or a malformed key falls to the final catch and yields null.
			cipher.init(Cipher.ENCRYPT_MODE, getPublicKey(publicKeyString));
			return Base64.encodeToString(cipher.doFinal(str.getBytes()),Base64.DEFAULT);

		} catch (InvalidKeyException e) {
			System.out.println(e.getMessage() + e);
		} catch (IllegalBlockSizeException e) {
			System.out.println(e.getMessage() + e);
		} catch (BadPaddingException e) {
			System.out.println(e.getMessage() + e);
		} catch (Exception e) {
			System.out.println(e.getMessage() + e);
		}
		return null;
	}
	/**
	 * 用输入流中的公钥加密
	 * @param in
	 * @param str
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static String encrypt(InputStream in, String str) {
		try {

			
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String publicKeyString = "";
			String s = null;
			while ((s = br.readLine()) != null) {
				publicKeyString += s;
			}
			// Closing the reader also closes the caller's stream, so the stream cannot be read
			// again afterwards.
			br.close();
			
			cipher.init(Cipher.ENCRYPT_MODE, getPublicKey(publicKeyString));
			return Base64.encodeToString(cipher.doFinal(str.getBytes()),Base64.DEFAULT);

		} catch (InvalidKeyException e) {
			System.out.println(e.getMessage() + e);
		} catch (IllegalBlockSizeException e) {
			System.out.println(e.getMessage() + e);
		} catch (BadPaddingException e) {
			System.out.println(e.getMessage() + e);
		} catch (Exception e) {
			System.out.println(e.getMessage() + e);
		}
		return null;
	}
	/**
	 * 用私钥解密 Base64 密文
	 * @param privateKey
	 * @param enStr
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static String decrypt(PrivateKey privateKey, String enStr) {
		try {
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			// enStr must be the Base64 of one ciphertext block. A wrong key or a damaged block
			// ends in BadPaddingException or IllegalBlockSizeException and null. Malformed Base64
			// throws IllegalArgumentException, which this overload does not catch.
			byte[] deBytes = cipher.doFinal(Base64.decode(enStr, Base64.DEFAULT));
			return new String(deBytes);
		} catch (InvalidKeyException e) {
			System.out.println(e.getMessage() + e);
		} catch (IllegalBlockSizeException e) {
			System.out.println(e.getMessage() + e);
		} catch (BadPaddingException e) {
			System.out.println(e.getMessage() + e);
		}
		return null;
	}
	
	/**
	 * 用私钥文件中的私钥解密
	 * @param privateKeystore
	 * @param enStr
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static String decrypt(String privateKeystore, String enStr) {
		try {
			FileReader fr = new FileReader(privateKeystore);
			BufferedReader br = new BufferedReader(fr);
			String privateKeyString = "";
			String s = null;
			while ((s = br.readLine()) != null) {
				privateKeyString += s;
			}
			br.close();
			fr.close();
			// Key text is rebuilt from the file lines in the same way as in the public-key
			// readers, then parsed as PKCS#8.
			cipher.init(Cipher.DECRYPT_MODE, getPrivateKey(privateKeyString));
			byte[] deBytes = cipher.doFinal(Base64.decode(enStr, Base64.DEFAULT));
			return new String(deBytes);
		} catch (InvalidKeyException e) {
			System.out.println(e.getMessage() + e);
		} catch (IllegalBlockSizeException e) {
			System.out.println(e.getMessage() + e);
		} catch (BadPaddingException e) {
			System.out.println(e.getMessage() + e);
		} catch (IOException e) {
			System.out.println(e.getMessage() + e);
		} catch (Exception e) {
			System.out.println(e.getMessage() + e);
		}
		return null;
	}
	/**
	 * 用输入流中的私钥解密
	 * @param in
	 * @param enStr
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static String decrypt(InputStream in, String enStr) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String privateKeyString = "";
			String s = null;
			while ((s = br.readLine()) != null) {
				privateKeyString += s;
			}
			// As in the stream encrypt, this also closes the caller's stream.
			br.close();
			cipher.init(Cipher.DECRYPT_MODE, getPrivateKey(privateKeyString));
			byte[] deBytes = cipher.doFinal(Base64.decode(enStr, Base64.DEFAULT));
			return new String(deBytes);
		} catch (InvalidKeyException e) {
			System.out.println(e.getMessage() + e);
		} catch (IllegalBlockSizeException e) {
			System.out.println(e.getMessage() + e);
		} catch (BadPaddingException e) {
			System.out.println(e.getMessage() + e);
		} catch (IOException e) {
			System.out.println(e.getMessage() + e);
		} catch (Exception e) {
			System.out.println(e.getMessage() + e);
		}
		return null;
	}
}
