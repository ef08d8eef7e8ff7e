package mobi.melvevo.hidevpn.crypto;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The scheme shared with the server: AES/CBC/PKCS5Padding, the key is the SHA-256 of the package
 * name, a random 16-byte IV goes before the cipher text, and the whole is URL-safe Base64 without
 * padding or line wraps (so it can go into a URL as it is).
 */
public class AESCrypt {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_SIZE = 16;
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String encrypt(Context context, String plain) {
        try {
            byte[] iv = new byte[IV_SIZE];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(context), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(UTF_8));
            byte[] all = new byte[IV_SIZE + encrypted.length];
            System.arraycopy(iv, 0, all, 0, IV_SIZE);
            System.arraycopy(encrypted, 0, all, IV_SIZE, encrypted.length);
            return Base64.encodeToString(all, BASE64_FLAGS);
        } catch (GeneralSecurityException e) {
            // AES, CBC and SHA-256 are always present, so this cannot happen
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(Context context, String data) throws GeneralSecurityException {
        byte[] all = Base64.decode(data, BASE64_FLAGS);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(context), new IvParameterSpec(all, 0, IV_SIZE));
        return new String(cipher.doFinal(all, IV_SIZE, all.length - IV_SIZE), UTF_8);
    }

    private static SecretKeySpec key(Context context) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(context.getPackageName().getBytes(UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}
