/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns the digest as 32 lowercase hex
 * characters.
 */
package app.update;

import java.security.MessageDigest;

public class Md5Util
{
    public static String md5(String text)
    {
        MessageDigest digest;
        byte[] bytes;
        StringBuffer buffer;
        int i, value;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(text.getBytes("utf-8"));
            bytes = digest.digest();
            buffer = new StringBuffer("");

            for(i = 0; i < bytes.length; ++i)
            {
                value = bytes[i];

                // Bytes are signed, so -5 becomes 251 ("fb"). Values below 16 get a leading zero,
                // so 10 prints as "0a" and every byte yields exactly two characters.
                if(value < 0) {
                    value += 256;
                }

                if(value < 16) {
                    buffer.append("0");
                }

                buffer.append(Integer.toHexString(value));
            }

            return buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If hashing fails, the input text comes back unchanged.
        return text;
    }
}
