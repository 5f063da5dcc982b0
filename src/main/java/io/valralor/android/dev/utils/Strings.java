/*
 * Two small string helpers: an equality check that accepts nulls, and an MD5 digest of a string
 * returned as 32 lowercase hex characters.
 */
package io.valralor.android.dev.utils;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Strings {

    public static boolean compare(String str1, String str2)
    {
        // Two nulls count as equal; null against a non-null string is false.
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    public static String getMd5Hash(String input){
        String md5 = null;

        // getBytes uses the platform's default charset, and a null input throws outside this
        // catch.
        try {
            //Create MessageDigest object for MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");
            //Digest the input bytes and convert the value to base 16 (hex)
            md5 = new BigInteger(1, digest.digest(input.getBytes())).toString(16);
            // BigInteger drops leading zero digits, so a digest whose first byte is below 0x10
            // gives fewer than 32 characters; left padding restores the fixed width.
            while(md5.length() < 32){
                md5 = "0"+md5;
            }

        } catch (NoSuchAlgorithmException e) {

            Log.e("MD5", e.getLocalizedMessage());
        }
        // Null only when MD5 is unavailable.
        return md5;
    }
}
