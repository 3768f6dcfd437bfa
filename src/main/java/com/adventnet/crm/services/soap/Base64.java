package com.adventnet.crm.services.soap;

/**
 * Base64 for the encoded form fields and attachment contents, handed on to the JDK's codec.
 */
public class Base64 {

    private Base64() {
    }

    /**
     * Decodes Base64 text up to its padding, in whole groups of four as form-field decoders do:
     * line breaks and other characters outside the alphabet are skipped, and what trails the last
     * whole group (the '/' a browser keeps of an unquoted hidden value such as value=YWRtaW4=/>)
     * is left out.
     */
    public static byte[] decode(String s) {
        String text = s.replaceAll("[^A-Za-z0-9+/=]", "");
        // Of "YWRtaW4=/>" the '>' is stripped and 9 characters remain; 9 % 4 = 1, so 8 are
        // decoded. An '=' before the end of those throws IllegalArgumentException.
        return java.util.Base64.getDecoder().decode(text.substring(0, text.length() - text.length() % 4));
    }

    /**
     * Encodes the bytes as one line of Base64 text.
     */
    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
