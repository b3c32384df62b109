/*
 * Encrypts request bodies and decrypts reply bodies with one RSA public key, block by block, so
 * input longer than one RSA block is handled. Both methods parse the key again on every call. Both
 * return an empty string instead of throwing when any step fails, so callers must treat "" as
 * failure.
 */
package com.minolia.proguard;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with one embedded public key (the setting yxo.rsa.key replaces it) and PKCS#1 v1.5 padding.
 * Data is handled in blocks, with Base64 for the encrypted side.
 */
public class RsaCipher {

    public static final String TAG = "RsaCipher";

    /**
     * Base64-decodes the input and splits it into 128-byte cipher blocks. It decrypts each block
     * with the public key, joins the plaintexts and reads them as UTF-8. For 256 decoded bytes the
     * loop runs twice, at offsets 0 and 128.
     */
    public static String rsaDecrypt(String encrypted) {
        try {
            String publicKeyCode = System.getProperty("yxo.rsa.key", "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCHJrvCNEUjAZEvKsBRA4hh2uo44TP6uKF4Oea39xJA18jz/vdpoZC7Js1vZJTAh6xdsOuJBUk+8lX+JXSHA0tBtLj0txPGzxxe9skAU641Jy2Y0/co1KppFtS7H5/YCcum9WP2rXBoHwNp1aBcwZMsacfy7Ccwn1XGnAJIye8KFwIDAQAB");

            byte[] publicKeyCodeBytes = Base64.decode(publicKeyCode.getBytes(), Base64.NO_WRAP);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyCodeBytes);
            RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(keySpec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            int encryptLength = 128;
            byte[] bytes = Base64.decode(encrypted.getBytes("UTF-8"), Base64.NO_WRAP);
            int inputLength = bytes.length;
            int offset = 0;
            byte[] cache;
            int i = 0;
            // 对数据分段解密
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (inputLength - offset > 0) {
                if (inputLength - offset > encryptLength) {
                    cache = cipher.doFinal(bytes, offset, encryptLength);
                } else {
                    cache = cipher.doFinal(bytes, offset, inputLength - offset);
                }
                out.write(cache, 0, cache.length);
                i++;
                offset = i * encryptLength;
            }
            bytes = out.toByteArray();
            out.close();

            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            Logger.logDebug(TAG, "rsaDecrypt exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Splits the UTF-8 bytes into chunks of at most 117 bytes, encrypts each chunk into one
     * 128-byte block, and Base64-encodes the joined result without line breaks. For 300 bytes the
     * chunks are 117, 117 and 66, which gives 384 encrypted bytes and 512 Base64 characters.
     */
    public static String rsaEncrypt(String content) {
        try {
            String publicKeyCode = System.getProperty("yxo.rsa.key", "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCHJrvCNEUjAZEvKsBRA4hh2uo44TP6uKF4Oea39xJA18jz/vdpoZC7Js1vZJTAh6xdsOuJBUk+8lX+JXSHA0tBtLj0txPGzxxe9skAU641Jy2Y0/co1KppFtS7H5/YCcum9WP2rXBoHwNp1aBcwZMsacfy7Ccwn1XGnAJIye8KFwIDAQAB");

            byte[] publicKeyCodeBytes = Base64.decode(publicKeyCode.getBytes(), Base64.NO_WRAP);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyCodeBytes);
            RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(keySpec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // 117 is 128 minus the 11 bytes that PKCS#1 v1.5 padding needs, which is the largest
            // plaintext one 128-byte block can carry.
            int encryptLength = 117;
            byte[] bytes = content.getBytes("UTF-8");
            // 长度大于117，则分块加密
            int inputLength = bytes.length;
            int offset = 0;
            byte[] cache;
            int i = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (inputLength - offset > 0) {
                if (inputLength - offset > encryptLength) {
                    cache = cipher.doFinal(bytes, offset, encryptLength);
                } else {
                    cache = cipher.doFinal(bytes, offset, inputLength - offset);
                }
                out.write(cache, 0, cache.length);
                i++;
                // Offsets advance by whole chunks, so every input byte is encrypted exactly once.
                // Empty input skips the loop and returns an empty string, the same value that
                // signals failure.
                offset = i * encryptLength;
            }
            bytes = out.toByteArray();
            bytes = Base64.encode(bytes, Base64.NO_WRAP);
            out.close();

            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            Logger.logDebug(TAG, "rsaEncrypt exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return "";
    }

}
