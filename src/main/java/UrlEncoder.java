/**
 * Percent-encodes a string as UTF-8 bytes for a URL query, with space written as '+'.
 */
public final class UrlEncoder {
    private static String SAFE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.!~*'() ";
    private static char[] HEX = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    private static byte[] HEX_VALUES = new byte['f' + 1];
    /**
     * Indexed by 7-bit char code. True means the char is written as %XX.
     */
    private static boolean[] NEEDS_ENCODING = new boolean[128];
    private static char[] buffer = new char[100];
    private static boolean bufferInUse = false;

    static {
        // Start by initializing every char as needing encoding
        for (int i = 0; i < NEEDS_ENCODING.length; i++)
            NEEDS_ENCODING[i] = true;

        // Now loop over every safe char and mark it as not needing encoding.
        for (int i = 0; i < SAFE_CHARS.length(); i++) {
            NEEDS_ENCODING[SAFE_CHARS.charAt(i)] = false;
        }

        // Lastly, initialize our hex value table.
        for (int i = 0; i < HEX_VALUES.length; i++) {
            HEX_VALUES[i] = (byte) -1;
        }
        for (int i = '0'; i <= '9'; i++) {
            HEX_VALUES[i] = (byte) (i - '0');
        }
        for (int i = 'A'; i <= 'F'; i++) {
            HEX_VALUES[i] = (byte) (i + 10 - 'A');
        }
        for (int i = 'a'; i <= 'f'; i++) {
            HEX_VALUES[i] = (byte) (i + 10 - 'a');
        }
    }

    /**
     * Encode the specified String using URL Encoding.
     *
     * @param unencoded The String to be encoded.
     * @return A String representing the unencoded String in URL Encoded form.
     * @throws NullPointerException If unencoded is null.
     */
    public static String encode(String unencoded) {
        // The first pass sizes the output: 1 char for a safe ASCII char, 3 for other ASCII, 6 for
        // 0x80 to 0x7FF (two UTF-8 bytes) and 9 otherwise (three bytes).
        int unencodedLen = unencoded.length();
        int encodedLen = 0;

        // First pass; simply scan through and figure out how long the final
        // encoded string must be.
        for (int i = 0; i < unencodedLen; ) {
            char current = unencoded.charAt(i++);
            if (current < 0x80) {    // 7-bit ASCII characters
                if (NEEDS_ENCODING[current])
                    encodedLen += 3;
                else
                    encodedLen++;
            } else if (current >= 0x800)    // Three-byte UTF-8 sequence
                encodedLen += 9;
            else    // Not 7-bit ASCII and it fits in 2 bytes.
                encodedLen += 6;
        }
        StringBuffer encoded = new StringBuffer(encodedLen);

        //
        // Reuse the shared char buffer unless another caller holds it:
        //
        int encodedIndex = 0;
        char[] encodedChars;

        // Claims the shared buffer under the lock. A caller that finds it taken gets its own
        // 100-char array.
        synchronized (UrlEncoder.buffer) {
            encodedChars = bufferInUse ? new char[100] : buffer;
            bufferInUse = encodedChars == UrlEncoder.buffer;
        }
        //
        // Second pass - walk through and encode each character as appropriate
        //
        for (int i = 0; i < unencodedLen; i++) {
            char current = unencoded.charAt(i);

            if (current < 0x80) {    // 7-bit ASCII characters
                if (NEEDS_ENCODING[current]) {
                    encodedChars[encodedIndex++] = '%';
                    encodedChars[encodedIndex++] = HEX[current >> 4];
                    encodedChars[encodedIndex++] = HEX[current & 0xf];
                } else {
                    // Space is in SAFE_CHARS but is written as '+'.
                    encodedChars[encodedIndex++] = current == ' ' ? '+' : current;
                }
            } else if (current >= 0x800) {  // Three-byte UTF-8 sequence
                // Output a three byte string: 1110-xxxx 10yy-yyyy 10zz-zzzz
                encodedChars[encodedIndex++] = '%';
                // Example: '€' (U+20AC) becomes %E2%82%AC.
                encodedChars[encodedIndex++] = HEX[(0xe0 | ((current >> 12) & 0x0f)) >> 4];
                encodedChars[encodedIndex++] = HEX[(0xe0 | ((current >> 12) & 0x0f)) & 0x0f];
                encodedChars[encodedIndex++] = '%';
                encodedChars[encodedIndex++] = HEX[(0x80 | ((current >> 6) & 0x3f)) >> 4];
                encodedChars[encodedIndex++] = HEX[(0x80 | ((current >> 6) & 0x3f)) & 0x0f];
                encodedChars[encodedIndex++] = '%';
                encodedChars[encodedIndex++] = HEX[(0x80 | (current & 0x3f)) >> 4];
                encodedChars[encodedIndex++] = HEX[(0x80 | (current & 0x3f)) & 0x0f];
            } else {    // Not 7-bit ASCII and it fits in 2 bytes.
                //
                // Output a two byte string: 110x-xxxx 10yy-yyyy
                //
                encodedChars[encodedIndex++] = '%';
                // Example: Cyrillic 'д' (U+0434) becomes %D0%B4.
                encodedChars[encodedIndex++] = HEX[(0xc0 | ((current >> 6) & 0x1f)) >> 4];
                encodedChars[encodedIndex++] = HEX[(0xc0 | ((current >> 6) & 0x1f)) & 0x0f];
                encodedChars[encodedIndex++] = '%';
                encodedChars[encodedIndex++] = HEX[(0x80 | (current & 0x3f)) >> 4];
                encodedChars[encodedIndex++] = HEX[(0x80 | (current & 0x3f)) & 0x0f];
            }

            // Flush once past 90 chars. One char adds at most 9, so the index never passes 99 and
            // stays inside the 100-char buffer.
            if (encodedIndex > 90) {
                encoded.append(encodedChars, 0, encodedIndex);
                encodedIndex = 0;
            }
        }
        encoded.append(encodedChars, 0, encodedIndex);
        //
        // Release the shared char buffer
        //
        if (encodedChars == buffer)
            bufferInUse = false;

        return encoded.toString();
    }
}
