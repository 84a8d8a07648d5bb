package com.solvilio.cmbsdk.discovery.attribute;

import java.security.SecureRandom;

/**
 * Randomized Base64 Codec
 */
final class RandomizedBase64Codec
{
    /**
     * Codec state
     */
    private static class CodecState
    {
        /**
         * Current state
         */
        int state;

        /**
         * Initial seed
         */
        int seed;
    }

    /**
     * Randomized Base64 alphabet
     */
    private static byte[] alphabet;

    /**
     * Static constructor
     */
    static
    {
        try
        {

            // Fills all 64 slots in the order a-z, 0-9, '_', '-', A-Z; toIndex must give the same
            // positions.
            alphabet = new byte[64];

            int n, i;
            for (i = 0, n = 'a'; n <= 'z';)
            {
                alphabet[i++] = (byte) n++;
            }

            for (n = '0'; n <= '9';)
            {
                alphabet[i++] = (byte) n++;
            }
            alphabet[i++] = '_';
            alphabet[i++] = '-';

            for (n = 'A'; n <= 'Z';)
            {
                alphabet[i++] = (byte) n++;
            }

        } catch (Exception e)
        {
            alphabet = null;
        }
    }

    /**
     * Convert a byte to its alphabet index
     * @param value Byte
     * @return Negative of the unencoded byte if it is unsupported, index
     * otherwise
     */
    private static int toIndex(byte value)
    {
        int n = value & 0xff;

        // Mirrors the alphabet: a-z 0-25, 0-9 26-35, '_' 36, '-' 37, A-Z 38-63. Other bytes come
        // back negated.
        if (n >= 'a' && n <= 'z')
        {
            return n - 'a';
        } else if (n >= 'A' && n <= 'Z')
        {
            return n + 38 - 'A';
        } else if (n >= '0' && n <= '9')
        {
            return n + 26 - '0';
        } else if (n == '_')
        {
            return 36;
        } else if (n == '-')
        {
            return 37;
        }
        return -n;
    }

    /**
     * Right shift, adjusting negative values
     * @param x Value
     * @param y Shift count
     * @return Shifted value
     */
    private static int rotateRight(int x, int y)
    {
        // The masked state passed here is never negative, so only the plain shift is taken.
        return x >= 0 ? x >> y : (x >> y) + (2 << ~y);
    }

    /**
     * Get the next mask in the sequence
     * @param state Codec state
     * @return Mask
     */
    private static int nextMask(CodecState state)
    {
        // A non-zero seed restarts the sequence; callers clear it after the first call so later
        // calls continue.
        if (state.seed != 0)
        {
            state.state = state.seed * -1;
        }
        state.state = state.state * 3417 + 23;
        // Keeps bits 5 to 11, so after the shift the mask is an even number from 0 to 254.
        return rotateRight(state.state & 0x0fe0, 4);
    }

    /**
     * Encode a string
     * @param input Input string
     * @return Encoded string
     */
    public static byte[] encode(String input)
    {
        if (input == null || input.length() == 0)
        {
            return new byte[0];
        }

        byte[] inputBytes = null;

        try
        {
            inputBytes = input.getBytes("UTF-8");

        } catch (Exception e)
        {
            inputBytes = null;
        }
        return encode(inputBytes);
    }

    /**
     * Encode a byte array
     * @param bytes Byte array
     * @return Encoded string as bytes
     */
    public static byte[] encode(byte[] bytes)
    {
        if (bytes == null || bytes.length == 0)
        {
            return new byte[0];
        }

        // One leading character holds the seed, so two input bytes encode to three.
        final byte[] result = new byte[bytes.length + 1];

        final CodecState state = new CodecState();

        int i;
        int n, m;

        if (bytes.length == 0)
        {
            return null;
        }
        // Seed is 1 to 63, never 0, since nextMask treats 0 as continuing; it becomes the first
        // output character.
        state.seed = (int) (63.0 * new SecureRandom().nextDouble()) + 1;
        result[0] = alphabet[state.seed];

        // The first nextMask call only seeds the state; decode repeats this step to stay aligned.
        for (i = 1, n = 0, nextMask(state), state.seed = 0; i <= bytes.length; ++i, ++n)
        {
            m = nextMask(state) % 64;
            final int index = toIndex(bytes[n]);

            if (index >= 0)
            {
                result[i] = alphabet[(m + index) % 64];
            } else
            {
                // Bytes outside the alphabet are copied unmasked, but the mask still advances to
                // keep positions aligned.
                result[i] = (byte) (-index);
            }
        }
        return result;
    }

    /**
     * Decode a string
     * @param input Input string
     * @return Decoded string
     */
    public static String decode(String input)
    {
        if (input == null || input.isEmpty())
        {
            return "";
        }

        final char[] source = input.toCharArray();
        final byte[] asBytes = new byte[source.length];

        // Each char is cast to a byte, so only its low 8 bits are kept.
        for (int index = 0; index < source.length; ++index)
        {
            asBytes[index] = (byte) source[index];
        }

        final byte[] result = decode(asBytes);

        final char[] asChars = new char[result.length];

        for (int index = 0; index < result.length; ++index)
        {
            asChars[index] = (char) result[index];
        }

        return new String(asChars);
    }

    /**
     * Decode a byte array
     * @param bytes Byte array
     * @return Decoded string
     */
    public static byte[] decode(byte[] bytes)
    {
        if (bytes == null || bytes.length == 0)
        {
            return new byte[0];
        }

        byte[] decoded = new byte[bytes.length - 1];

        final CodecState state = new CodecState();

        int i;
        int n, m;

        state.seed = toIndex(bytes[0]);

        nextMask(state);

        state.seed = 0;

        for (i = 1, n = 0; i < bytes.length; ++i, ++n)
        {
            m = nextMask(state) % 64;
            final int index = toIndex(bytes[i]);

            if (index >= 0)
            {
                int off = (index - m);
                // Undoes the shift modulo 64; m is at most 62, so one wrap suffices.
                off = off < 0 ? off + 64 : off;

                decoded[n] = alphabet[off];
            } else
            {
                decoded[n] = (byte) (-index);
            }
        }
        return decoded;
    }
}
