package com.adventnet.crm.services.soap;

/**
 * Base64 for the encoded form fields and attachment contents, handed on to the JDK's codec.
 */
public class Base64 {

    private Base64() {
    }

    /**
     * Decodes Base64 text; line breaks and other characters outside the alphabet are skipped.
     */
    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }

    /**
     * Encodes the bytes as one line of Base64 text.
     */
    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
