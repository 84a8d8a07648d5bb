/*
 * Turns raw read-string bytes into text. decodeReadString uses, in order, a configured encoding,
 * the encoding reported in the result, or a charset chosen by symbology. It falls back to
 * printable ASCII with <0xNN> escapes when a charset name is unknown or invalid.
 * resolveCharsetName and finishDecoding are protected hooks for subclasses; here they return the
 * symbology charset and the string unchanged. nonPrintableFound is set while escaping bytes and
 * reset at the end of every decode call.
 */
package com.solvilio.cmbsdk.readerdevice;

import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.enums.Symbology;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

class ReadStringDecoder
{
    private static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;
    /**
     * Set true by escapeNonPrintable and read by decodeWithAsciiFallback; the finally block in
     * decodeReadString returns it to false for the next call.
     */
    protected boolean nonPrintableFound = false;

    ReadStringDecoder() {}

    /**
     * AZTECCODE maps to ISO-8859-1, while every other symbology and null map to UTF-8; the
     * charset's name, e.g. "UTF-8", is returned.
     */
    private String charsetNameFor(Symbology symbology)
    {
        Charset charset;

        if (symbology != null)
        {
            switch (symbology)
            {
                case AZTECCODE:
                    charset = StandardCharsets.ISO_8859_1;
                    break;
                default:
                    charset = DEFAULT_CHARSET;
            }
        }
        else
        {
            charset = DEFAULT_CHARSET;
        }

        return charset.toString();
    }

    /**
     * Example: bytes 0x41 0x0A give "A<0xA>"; when every byte is printable, the plain US-ASCII
     * string is returned.
     */
    private String decodeWithAsciiFallback(final byte[] rawStringBytes)
    {
        final String result = escapeNonPrintable(rawStringBytes);
        if (!nonPrintableFound)
        {
            return new String(rawStringBytes, StandardCharsets.US_ASCII);
        }
        else
        {
            return result;
        }
    }

    protected String escapeNonPrintable(final byte[] rawStringBytes)
    {
        StringBuilder builder = new StringBuilder();

        for (byte rawByte : rawStringBytes)
        {
            final int currentByte = rawByte & 0xFF;
            String formattedByte;

            // Printable means 0x20 through 0x7E. %X does not zero-pad, so byte 0x09 is written
            // "<0x9>".
            if (currentByte >= 0x20 && currentByte < 0x7F)
            {
                formattedByte = String.format("%c", currentByte);
            }
            else
            {
                // Encountered a non-printable character, escape it.
                nonPrintableFound = true;
                formattedByte = String.format("<0x%X>", currentByte);
            }
            builder.append(formattedByte);
        }

        return builder.toString();
    }

    String decodeReadString(final byte[] rawStringBytes,
                            final ReadStringEncoding enumEncoding,
                            final String          resultEncoding,
                            final Symbology       symbology)
    {
        // Null or empty input returns "" without calling finishDecoding.
        if ((rawStringBytes == null) || (rawStringBytes.length == 0))
        {
            return "";
        }

        String decodedReadString = null;
        try {
            boolean hasConfiguredEncoding = enumEncoding != null && enumEncoding != ReadStringEncoding.AUTO;
            // US_ASCII_SHOW_NON_PRINTABLE turns on escaping of non-printable bytes.
            boolean isNonPrintableNeeded = hasConfiguredEncoding && (enumEncoding == ReadStringEncoding.US_ASCII_SHOW_NON_PRINTABLE);
            String canonicalEncoding = null;

            if (isNonPrintableNeeded)
            {
                decodedReadString = decodeWithAsciiFallback(rawStringBytes);
            }
            else if (hasConfiguredEncoding)
            {
                // Use configured encoding.
                canonicalEncoding = enumEncoding.toString();
            }
            else
            {
                // Use the encoding reported in the result.
                canonicalEncoding = resultEncoding;
            }

            // If an encoding is chosen, use it.
            if (canonicalEncoding != null)
            {
                // Charset.forName throws IllegalCharsetNameException or
                // UnsupportedCharsetException, both IllegalArgumentException subclasses, so an
                // unknown name such as "bogus" reaches the ASCII fallback below.
                Charset charset = Charset.forName(canonicalEncoding);
                decodedReadString = new String(rawStringBytes, charset);
            }

            // Reached under AUTO when the result reported no encoding.
            if (decodedReadString == null)
            {
                // If no encoding was given, use the symbology-based approach.
                canonicalEncoding = resolveCharsetName(rawStringBytes,symbology);
                Charset charset = Charset.forName(canonicalEncoding);
                decodedReadString = new String(rawStringBytes, charset);
            }
        } catch (java.lang.UnsupportedOperationException | java.lang.IllegalArgumentException ignored)
        {

            // There was a failure to decode data. Fallback to simply ASCII.
            decodedReadString = decodeWithAsciiFallback(rawStringBytes);
        } finally {
            // Runs on every path, so the flag never carries over between calls.
            nonPrintableFound = false;
        }

        // Subclasses get both the raw bytes and the decoded string, so they can post-process the
        // result.
        return finishDecoding(rawStringBytes,decodedReadString);
    }

    protected String resolveCharsetName(byte[] rawStringBytes, Symbology symbology)
    {
        // Not needed for base decoder, encoding is determined from symbology.
        return charsetNameFor(symbology);
    }

    protected String finishDecoding(byte[] rawStringBytes, String currDecodedReadString)
    {
        // Not needed for base decoder.
        return currDecodedReadString;
    }
}
