/*
 * Turns a hex string into bytes and decrypts them with AES, giving back the plain text, or an
 * empty string when the key is null or any step fails.
 */
package com.ixlavio.SubTrans.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("ALL")
public class AesHelper {


    // Decrypts hex-encoded AES/ECB data; keys longer than 16 characters are cut to 16.
    public static String decrypt(String encrypted, String key) {
        try {
            if (key==null){
                return "";
            }
            String validKey=key;
            if (key.length()>16){
                validKey=key.substring(0,16);
            }
            // A key under 16 bytes is not a valid AES key, so init throws and the method returns
            // an empty string.
            SecretKeySpec secretKeySpec = new SecretKeySpec(validKey.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

            byte[] original = cipher.doFinal(hexToBytes(encrypted));

            if (original != null)

                return new String(original);

            else return "";
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
        return "";
    }


    /**
     * Reads two hex digits per byte, so "0aff" gives {10, -1}; an odd last character is dropped
     * and non-hex text throws NumberFormatException.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] value = new byte[len / 2];
        for (int i = 0; i < value.length; i++) {
            value[i] = (byte) Integer.valueOf(s.substring(2 * i, 2 * i + 2), 16).intValue();
        }
        return (value);
    }
}
