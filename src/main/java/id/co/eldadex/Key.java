/*
 * Exposes blocking React Native methods that return two stored key strings, encrypt and decrypt
 * strings with AES under a passphrase, and hash a string to uppercase hex SHA-256. encrypt and
 * decrypt derive the AES key the same way: they hash the UTF-8 passphrase with SHA-256 and keep
 * the first 16 bytes. Text encrypted with one passphrase therefore decrypts only with that same
 * passphrase. Both methods write the derived key and their result into shared instance fields, so
 * each call overwrites the previous call's state. Failures are printed and returned as null.
 */
package id.co.eldadex;

import android.util.Base64;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Key extends ReactContextBaseJavaModule {


    private String encryptedString;
    private String decryptedString;

    private MessageDigest sha = null;

    private byte[] key;
    private SecretKeySpec secretKey;
    private String longEncryptKey = "YOUR_LONG_ENCRYPT_KEY";
    private String encryptKey = "YOUR_ENCRYPT_KEY";

    public Key(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript finds this module under this name.
        return "Key";
    }

    /**
     * The blocking synchronous flag hands the return value straight back to JavaScript, which
     * waits for this call to finish.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getLongKey() {
        return longEncryptKey;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getKey() {
        return encryptKey;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String encrypt(String strToEncrypt, String secret) {
        try {
            key = secret.getBytes("UTF-8");
            try {
                sha = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // SHA-256 yields 32 bytes for any passphrase length, and copyOf cuts them to 16,
            // giving an AES-128 key.
            key = sha.digest(key);
            key = Arrays.copyOf(key, 16); // use only first 128 bit
            secretKey = new SecretKeySpec(key, "AES");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            // With DEFAULT flags the Base64 output may contain line breaks, and decrypt's DEFAULT
            // decoding accepts them.
            encryptedString = Base64.encodeToString(cipher.doFinal(strToEncrypt.getBytes("UTF-8")), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            // A null return tells the caller that encryption failed.
            encryptedString = null;
        }
        return encryptedString;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String decrypt(String strToDecrypt, String secret) {
        try {
            key = secret.getBytes("UTF-8");
            try {
                sha = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            key = sha.digest(key);
            key = Arrays.copyOf(key, 16); // use only first 128 bit
            secretKey = new SecretKeySpec(key, "AES");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            // Mode and padding match those used by encrypt, and transformation names are not
            // case-sensitive.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            // A wrong passphrase or corrupted input usually fails here during padding removal, and
            // the method then returns null.
            decryptedString = new String(cipher.doFinal(Base64.decode(strToDecrypt, Base64.DEFAULT)));
        } catch (Exception e) {
            e.printStackTrace();
            decryptedString = null;
        }
        return decryptedString;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String sha(String strToEncrypt) {
        String strOUT = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(strToEncrypt.getBytes("UTF-8"));
            byte[] buf = md.digest(); //get the hash value
            StringBuffer sb = new StringBuffer();
            int tmp;
            for (int i = 0; i < buf.length; i++) {
                tmp = buf[i];
                // Java bytes are signed, so adding 256 maps -128..-1 to 128..255; for example, -6
                // becomes 250.
                if (tmp < 0) tmp += 256;
                // tmp / 16 is the high nibble and tmp % 16 the low one, and 10–15 become A–F. For
                // example, 250 gives 15 and 10, which become "FA", so 32 bytes become 64
                // characters.
                if (tmp / 16 > 9)
                    sb.append((char) (tmp / 16 - 10 + 'A'));
                else
                    sb.append((char) (tmp / 16 + '0'));
                if (tmp % 16 > 9)
                    sb.append((char) (tmp % 16 - 10 + 'A'));
                else
                    sb.append((char) (tmp % 16 + '0'));
            }
            strOUT = sb.toString();
        } catch (Exception e) {
            // The message is not kept, so any failure gives a null return.
            e.getMessage();
        }
        return strOUT;
    }
}
