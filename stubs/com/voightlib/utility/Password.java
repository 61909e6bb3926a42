// Stand-in for com.voightlib.utility.Password (framework not available): lowercase hex SHA-256 of
// the UTF-8 bytes of salt + clear text.
package com.voightlib.utility;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Password {

    private String clearText;
    private String salt;

    public Password(String clearText, String salt) {
        this.clearText = clearText;
        this.salt = salt;
    }

    public String Get_Encrypted_Password() {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((salt + clearText).getBytes(StandardCharsets.UTF_8));
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                hex.append(Character.forDigit((hash[i] >> 4) & 15, 16)).append(Character.forDigit(hash[i] & 15, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
