/*
 * Turns strings into AES-CBC ciphertext with PKCS5 padding and back, writing the result as Base64
 * text in the form "cipher:iv". encrypt and EncryptPassword share the static key and iv and differ
 * only in how they clean the Base64 output. decrypt takes its key as a parameter and reads the IV
 * from the text after the colon. Before use, the key is padded with "0" characters or cut to
 * CIPHER_KEY_LEN. In the two encrypt methods this rewrites the static field, so later calls find
 * it already at length. Each method prints the stack trace and returns null on any exception.
 */
package com.allarel.andres.movesago;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class encrypter {
    private static String CIPHER_NAME = "AES/CBC/PKCS5PADDING";
    private static int CIPHER_KEY_LEN = 16; //Please note, 128 bits

    static String iv="fedcba9876543210";                //16 bytes IV
    static String key="YOUR_AES_KEY";                   //padded or truncated to 16 bytes on use

    public static String encrypt(String mass) {
        try {
            // Check key length corresponds requirements
            if (key.length() < CIPHER_KEY_LEN) {
                // Pads a short key with zeros. For a 12-character key, numPad = 16 - 12 = 4, so
                // "abcdefghijkl" becomes "abcdefghijkl0000".
                int numPad = CIPHER_KEY_LEN - key.length();

                for(int i = 0; i < numPad; i++){
                    key += "0"; //0 pad to len 16 bytes
                }
            }else if (key.length() > CIPHER_KEY_LEN) {
                key = key.substring(0,CIPHER_KEY_LEN); //truncate to 16 bytes
            }

            // ISO-8859-1 turns each character into exactly one byte, so a 16-character string
            // yields the 16 bytes that AES-128 needs for its key and IV.
            IvParameterSpec initVector = new IvParameterSpec(iv.getBytes( "ISO-8859-1"));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("ISO-8859-1"), "AES");

            Cipher cipher = Cipher.getInstance(CIPHER_NAME);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, initVector);
            // mass.getBytes() uses the platform default charset, and decrypt rebuilds the string
            // with that same default.
            byte[] encryptedArray = cipher.doFinal(mass.getBytes());
            // Base64.DEFAULT wraps lines and ends each part with a newline. Every "\n" becomes
            // [marcos] and every space becomes *ma_r, so the output looks like
            // "<cipher>[marcos]:<iv>[marcos]".
            return (Base64.encodeToString(encryptedArray, Base64.DEFAULT) + ":" +
                    Base64.encodeToString(iv.getBytes("ISO-8859-1"), Base64.DEFAULT)).replace("\n","[marcos]").replace(" ", "*ma_r");

        }catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static String EncryptPassword(String mass) {
        try {
            // Check key length corresponds requirements
            if (key.length() < CIPHER_KEY_LEN) {
                int numPad = CIPHER_KEY_LEN - key.length();

                for(int i = 0; i < numPad; i++){
                    key += "0"; //0 pad to len 16 bytes
                }
            }else if (key.length() > CIPHER_KEY_LEN) {
                key = key.substring(0,CIPHER_KEY_LEN); //truncate to 16 bytes
            }

            IvParameterSpec initVector = new IvParameterSpec(iv.getBytes( "ISO-8859-1"));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("ISO-8859-1"), "AES");

            Cipher cipher = Cipher.getInstance(CIPHER_NAME);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, initVector);
            byte[] encryptedArray = cipher.doFinal(mass.getBytes());
            // Gives the same result as encrypt, except that newlines and spaces are removed
            // outright. "abc=\n:def=\n" becomes "abc=:def=".
            return (Base64.encodeToString(encryptedArray, Base64.DEFAULT) + ":" +
                    Base64.encodeToString(iv.getBytes("ISO-8859-1"), Base64.DEFAULT)).replace("\n","").replace(" ", "");

        }catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The key parameter hides the static field, so the padding below changes only this local copy.
     */
    public static String decrypt(String key, String encrypted) {
        try {
            if (key.length() < CIPHER_KEY_LEN) {
                int numPad = CIPHER_KEY_LEN - key.length();

                for(int i = 0; i < numPad; i++){
                    key += "0"; //0 pad to len 16 bytes
                }
            }else if (key.length() > CIPHER_KEY_LEN) {
                key = key.substring(0,CIPHER_KEY_LEN); //truncate to 16 bytes
            }
            // The Base64 alphabet has no colon, so parts[0] is the ciphertext and parts[1] the IV.
            // Text without a colon makes parts[1] throw, and the method returns null.
            String[] parts = encrypted.split(":");

            IvParameterSpec initVector = new IvParameterSpec(Base64.decode(parts[1], Base64.DEFAULT));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("ISO-8859-1"), "AES");

            Cipher cipher = Cipher.getInstance(CIPHER_NAME);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, initVector);
            byte[] decodedVector = Base64.decode(parts[0], Base64.DEFAULT);

            // doFinal removes the PKCS5 padding. A wrong key or IV usually fails here with a
            // padding exception, which gives null.
            byte[] decodedArray = cipher.doFinal(decodedVector );

            return new String(decodedArray);

        }catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

}
