/*
 * Picks the text charset for a read result from a seven-character code at the start of the raw
 * payload, then strips that code from the decoded text. resolveCharsetName looks the code up in
 * charsetByPrefix and falls back to the inherited rule when no known code is present.
 * finishDecoding drops the first seven characters only when the same lookup succeeds, so both
 * steps depend on one shared prefix test.
 */
package com.solvilio.cmbsdk.readerdevice;

import com.solvilio.cmbsdk.enums.Symbology;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the charset from the message header.
 */
class CharsetHeaderDecoder extends ReadStringDecoder {

    /**
     * Prefix matching decodes the raw bytes as US-ASCII, so the code characters compare the same
     * whatever charset the rest of the payload uses.
     */
    private static final Charset asciiCharset = StandardCharsets.US_ASCII;

    /**
     * Each key is the Java literal for a backslash followed by six digits, seven characters in
     * all, which matches the substring(0, 7) lookups below.
     */
    private static final Map<String, String> charsetByPrefix =
            new HashMap<String, String>() {{
                put("\\000000", "IBM437");
                put("\\000002", "IBM437");
                put("\\000001", StandardCharsets.ISO_8859_1.name());
                put("\\000003", StandardCharsets.ISO_8859_1.name());
                put("\\000004", "ISO-8859-2");
                put("\\000005", "ISO-8859-3");
                put("\\000006", "ISO-8859-4");
                put("\\000007", "ISO-8859-5");
                put("\\000008", "ISO-8859-6");
                put("\\000009", "ISO-8859-7");
                put("\\000010", "ISO-8859-8");
                put("\\000011", "ISO-8859-9");
                put("\\000012", "ISO-8859-10");
                put("\\000013", "ISO-8859-11");
                put("\\000015", "ISO-8859-13");
                put("\\000016", "ISO-8859-14");
                put("\\000017", "ISO-8859-15");
                put("\\000018", "ISO-8859-16");
                put("\\000020", "Shift_JIS");
                put("\\000021", "Windows-1250");
                put("\\000022", "Windows-1251");
                put("\\000023", "Windows-1252");
                put("\\000024", "Windows-1256");
                put("\\000025", StandardCharsets.UTF_16.name());
                put("\\000026", StandardCharsets.UTF_8.name());
                put("\\000027", StandardCharsets.US_ASCII.name());
                put("\\000028", "Big-5");
                put("\\000029", "GB18030");
                put("\\000030", "EUC-KR");
            }};

    private boolean hasCharsetPrefix(byte[] data) {
        String text = new String(data, asciiCharset);

        // More than seven characters are needed, so a payload that is only a code, with nothing
        // after it, counts as unprefixed and is left whole.
        if (text.length() > 7) {
            if (charsetByPrefix.containsKey(text.substring(0, 7))) {
                return true;
            }
        }

        return false;
    }

    private String charsetForPrefix(byte[] data) {
        String text = new String(data, asciiCharset);

        String charsetName = null;
        if (text.length() > 7) {
            charsetName = charsetByPrefix.get(text.substring(0, 7));
        }

        return charsetName;
    }

    @Override
    protected String resolveCharsetName(byte[] resultPayload, Symbology symbology) {
        String charset = charsetForPrefix(resultPayload);

        if (charset == null) {
            charset = super.resolveCharsetName(resultPayload, symbology);
        }

        return charset;
    }

    @Override
    protected String finishDecoding(byte[] payload, String data) {
        if (hasCharsetPrefix(payload)) {
            // Example: a payload whose first seven characters are the key mapped to UTF-8 arrives
            // here already decoded as UTF-8 and loses those seven characters.
            return data.substring(7);
        }

        return data;
    }
}
