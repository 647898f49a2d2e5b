/**
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters; digest and
 * passwordHash both just return md5. md5 turns each character into one byte and pads the bytes to
 * whole 64-byte blocks ending in the bit length. It then packs them into little-endian words and
 * runs the four MD5 rounds on each block, using rotateLeft and the four bitwise helpers.
 * toHexString writes each of the four state words low byte first. stripNonAlphanumeric is a
 * separate helper that filters text to ASCII letters and digits in lower case.
 */
public final class Md5 {
    /** The login digest: lower-case hex MD5 of the text. */
    public static final String digest(String input)
    {
        return md5(input);
    }

    /** A password's hash for the digest login: its MD5. */
    public static final String passwordHash(String password)
    {
        return md5(password);
    }

    // MD5 of the low bytes of the string's characters, returned as lowercase hex
    public static final String md5(String input)
    {
        // Only the low byte of each char is hashed, so a char such as 0x141 contributes the same
        // byte 0x41 as 'A'.
        byte i[] = new byte[input.length()];
        for(int ii = 0; ii < input.length(); ii++)
            i[ii] = (byte)(input.charAt(ii) & 0x00ff);

        /* mlen is original message length in bits */
        long mlen = i.length * 8;

        /* append '1' to end of string, 0's to multiple of 512 bits */
        int append = (i.length % 64) < 56 ? (64 - (i.length % 64)) : (64 - (i.length % 64) + 64);
        // Padding ends the buffer on a 64-byte boundary, with at least 9 bytes free for the 0x80
        // byte and the 8 length bytes. Example: length 3 gives append 61 and a 64-byte buffer;
        // length 56 gives append 72 and 128 bytes. Java zero-fills a new array, so the bytes
        // between the 0x80 and the length are already 0.
        byte x[] = new byte[i.length + append];

        /* copy the message into the padded buffer */
        for(int j = 0; j < i.length; j++)
            x[j] = i[j];

        /* append a '1' bit at end of input */
        x[i.length] = (byte)0x80;

        for(int j = x.length + 1; j < (x.length - 8); j++)
            x[j] = (byte)0x00;

        /* add length of message as 64-bit integer to the end of the input */
        for(int j = 0; j < 8; j++)
        {
            // The bit length is stored little-endian, low byte first, in the last 8 bytes; for
            // example, a 3-byte input stores 24 followed by seven zeros.
            x[x.length - 8 + j] = (byte)(mlen& 0x00000000000000FF);
            mlen >>= 8;
        }

        /* A, B, C, and D are the initial words that serve as
         * the input and output of our first MD5 operation */
        int a = 0x67452301;
        int b = 0xefcdab89;
        int c = 0x98badcfe;
        int d = 0x10325476;

        // convert to little-endian int array
        int[] w = new int[x.length/4];
        // Each 4 bytes become one word with the first byte lowest: bytes 61 62 63 80 give
        // 0x80636261. The & 0xFF masks undo the sign extension of negative bytes.
        for(int j = 0; j < x.length; j = j + 4)
        {
            w[j / 4] = (x[j] & 0x000000FF) | ((x[j + 1] & 0x000000FF) << 8) | ((x[j + 2] & 0x000000FF) << 16) | ((x[j + 3] & 0x000000FF) << 24);
        }

        int[] x2 = w;
        int temp, temp2, temp3, temp4;

        // The buffer length is a multiple of 64, so the word array holds whole 16-word blocks; k
        // selects the block.
        for(int k = 0; k < x2.length / 16; k++) {
            // Saved so the block's result can be added to the state it started from.
            temp = a;
            temp2 = b;
            temp3 = c;
            temp4 = d;

            // ROUND 1
            a = rotateLeft(a + ifFunc(b,c,d) + x2[0  + 16 * k] - 0x28955B88, 7) + b;
            // Each step adds a function of the other three words, one message word and a constant
            // to the word being updated, rotates the sum, and adds the word that follows; the
            // updated word cycles a, d, c, b. Round 1 reads words 0 to 15 in order with shifts 7,
            // 12, 17, 22. Subtracting a constant equals adding its two's complement in int
            // arithmetic.
            d = rotateLeft(d + ifFunc(a,b,c) + x2[1  + 16 * k] - 0x173848AA, 12) + a;
            c = rotateLeft(c + ifFunc(d,a,b) + x2[2  + 16 * k] + 0x242070DB, 17) + d;
            b = rotateLeft(b + ifFunc(c,d,a) + x2[3  + 16 * k] - 0x3E423112, 22) + c;
            a = rotateLeft(a + ifFunc(b,c,d) + x2[4  + 16 * k] - 0x0A83F051, 7) + b;
            d = rotateLeft(d + ifFunc(a,b,c) + x2[5  + 16 * k] + 0x4787C62A, 12) + a;
            c = rotateLeft(c + ifFunc(d,a,b) + x2[6  + 16 * k] - 0x57CFB9ED, 17) + d;
            b = rotateLeft(b + ifFunc(c,d,a) + x2[7  + 16 * k] - 0x02B96AFF, 22) + c;
            a = rotateLeft(a + ifFunc(b,c,d) + x2[8  + 16 * k] + 0x698098D8, 7) + b;
            d = rotateLeft(d + ifFunc(a,b,c) + x2[9  + 16 * k] - 0x74BB0851, 12) + a;
            c = rotateLeft(c + ifFunc(d,a,b) + x2[10 + 16 * k] - 0x0000A44F, 17) + d;
            b = rotateLeft(b + ifFunc(c,d,a) + x2[11 + 16 * k] - 0x76A32842, 22) + c;
            a = rotateLeft(a + ifFunc(b,c,d) + x2[12 + 16 * k] + 0x6B901122, 7) + b;
            d = rotateLeft(d + ifFunc(a,b,c) + x2[13 + 16 * k] - 0x02678E6D, 12) + a;
            c = rotateLeft(c + ifFunc(d,a,b) + x2[14 + 16 * k] - 0x5986BC72, 17) + d;
            b = rotateLeft(b + ifFunc(c,d,a) + x2[15 + 16 * k] + 0x49B40821, 22) + c;

            // ROUND 2
            a = rotateLeft(a + majorityFunc(b,c,d) + x2[1  + 16 * k] - 165796510, 5) + b;
            // Round 2 reads words 1, 6, 11, 0 and so on, each index 5 more than the last modulo
            // 16, with shifts 5, 9, 14, 20.
            d = rotateLeft(d + majorityFunc(a,b,c) + x2[6  + 16 * k] - 1069501632, 9) + a;
            c = rotateLeft(c + majorityFunc(d,a,b) + x2[11 + 16 * k] + 643717713, 14) + d;
            b = rotateLeft(b + majorityFunc(c,d,a) + x2[0  + 16 * k] - 373897302, 20) + c;
            a = rotateLeft(a + majorityFunc(b,c,d) + x2[5  + 16 * k] - 701558691, 5) + b;
            d = rotateLeft(d + majorityFunc(a,b,c) + x2[10 + 16 * k] + 38016083, 9) + a;
            c = rotateLeft(c + majorityFunc(d,a,b) + x2[15 + 16 * k] - 660478335, 14) + d;
            b = rotateLeft(b + majorityFunc(c,d,a) + x2[4  + 16 * k] - 405537848, 20) + c;
            a = rotateLeft(a + majorityFunc(b,c,d) + x2[9  + 16 * k] + 568446438, 5) + b;
            d = rotateLeft(d + majorityFunc(a,b,c) + x2[14 + 16 * k] - 1019803690, 9) + a;
            c = rotateLeft(c + majorityFunc(d,a,b) + x2[3  + 16 * k] - 187363961, 14) + d;
            b = rotateLeft(b + majorityFunc(c,d,a) + x2[8  + 16 * k] + 1163531501, 20) + c;
            a = rotateLeft(a + majorityFunc(b,c,d) + x2[13 + 16 * k] - 1444681467, 5) + b;
            d = rotateLeft(d + majorityFunc(a,b,c) + x2[2  + 16 * k] - 51403784, 9) + a;
            c = rotateLeft(c + majorityFunc(d,a,b) + x2[7  + 16 * k] + 1735328473, 14) + d;
            b = rotateLeft(b + majorityFunc(c,d,a) + x2[12 + 16 * k] - 1926607734, 20) + c;

            // ROUND 3
            a = rotateLeft(a + parityFunc(b,c,d) + x2[5  + 16 * k] - 378558, 4) + b;
            // Round 3 steps the word index by 3 from 5 (5, 8, 11, 14, 1 ...) with shifts 4, 11,
            // 16, 23.
            d = rotateLeft(d + parityFunc(a,b,c) + x2[8  + 16 * k] - 0x788E097F, 11) + a;
            c = rotateLeft(c + parityFunc(d,a,b) + x2[11 + 16 * k] + 0x6D9D6122, 16) + d;
            b = rotateLeft(b + parityFunc(c,d,a) + x2[14 + 16 * k] - 0x021AC7F4, 23) + c;
            a = rotateLeft(a + parityFunc(b,c,d) + x2[1  + 16 * k] - 0x5B4115BC, 4) + b;
            d = rotateLeft(d + parityFunc(a,b,c) + x2[4  + 16 * k] + 0x4BDECFA9, 11) + a;
            c = rotateLeft(c + parityFunc(d,a,b) + x2[7  + 16 * k] - 0x0944B4A0, 16) + d;
            b = rotateLeft(b + parityFunc(c,d,a) + x2[10 + 16 * k] - 0x41404390, 23) + c;
            a = rotateLeft(a + parityFunc(b,c,d) + x2[13 + 16 * k] + 0x289B7EC6, 4) + b;
            d = rotateLeft(d + parityFunc(a,b,c) + x2[0  + 16 * k] - 0x155ED806, 11) + a;
            c = rotateLeft(c + parityFunc(d,a,b) + x2[3  + 16 * k] - 0x2B10CF7B, 16) + d;
            b = rotateLeft(b + parityFunc(c,d,a) + x2[6  + 16 * k] + 0x04881D05, 23) + c;
            a = rotateLeft(a + parityFunc(b,c,d) + x2[9  + 16 * k] - 0x262B2FC7, 4) + b;
            d = rotateLeft(d + parityFunc(a,b,c) + x2[12 + 16 * k] - 0x1924661B, 11) + a;
            c = rotateLeft(c + parityFunc(d,a,b) + x2[15 + 16 * k] + 0x1FA27CF8, 16) + d;
            b = rotateLeft(b + parityFunc(c,d,a) + x2[2  + 16 * k] - 0x3B53A99B, 23) + c;

            // ROUND 4
            a = rotateLeft(a + notFunc(b,c,d) + x2[0  + 16 * k] - 198630844, 6) + b;
            // Round 4 steps the word index by 7 from 0 (0, 7, 14, 5 ...) with shifts 6, 10, 15,
            // 21.
            d = rotateLeft(d + notFunc(a,b,c) + x2[7  + 16 * k] + 1126891415, 10) + a;
            c = rotateLeft(c + notFunc(d,a,b) + x2[14 + 16 * k] - 1416354905, 15) + d;
            b = rotateLeft(b + notFunc(c,d,a) + x2[5  + 16 * k] - 0x036C5FC7, 21) + c;
            a = rotateLeft(a + notFunc(b,c,d) + x2[12 + 16 * k] + 0x655B59C3, 6) + b;
            d = rotateLeft(d + notFunc(a,b,c) + x2[3  + 16 * k] - 0x70F3336E, 10) + a;
            c = rotateLeft(c + notFunc(d,a,b) + x2[10 + 16 * k] - 0x00100B83, 15) + d;
            b = rotateLeft(b + notFunc(c,d,a) + x2[1  + 16 * k] - 0x7A7BA22F, 21) + c;
            a = rotateLeft(a + notFunc(b,c,d) + x2[8  + 16 * k] + 0x6FA87E4F, 6) + b;
            d = rotateLeft(d + notFunc(a,b,c) + x2[15 + 16 * k] - 0x01D31920, 10) + a;
            c = rotateLeft(c + notFunc(d,a,b) + x2[6  + 16 * k] - 0x5CFEBCEC, 15) + d;
            b = rotateLeft(b + notFunc(c,d,a) + x2[13 + 16 * k] + 0x4E0811A1, 21) + c;
            a = rotateLeft(a + notFunc(b,c,d) + x2[4  + 16 * k] - 0x08AC817E, 6) + b;
            d = rotateLeft(d + notFunc(a,b,c) + x2[11 + 16 * k] - 0x42C50DCB, 10) + a;
            c = rotateLeft(c + notFunc(d,a,b) + x2[2  + 16 * k] + 0x2AD7D2BB, 15) + d;
            b = rotateLeft(b + notFunc(c,d,a) + x2[9  + 16 * k] - 0x14792C6F, 21) + c;

            // int addition wraps modulo 2^32, as MD5 requires.
            a = a + temp;
            b = b + temp2;
            c = c + temp3;
            d = d + temp4;
        }

        // Words are written in the order a, b, c, d, each as 8 hex digits, giving 32 characters.
        return(new StringBuffer().append(toHexString(a))
                .append(toHexString(b))
                .append(toHexString(c))
                .append(toHexString(d))
                .toString());
    }

    // MD5 rotate left
    public static final int rotateLeft(int value, int bits)
    {
        // The unsigned shift >>> brings the high bits round without sign fill;
        // rotateLeft(0x80000001, 1) is 3.
        return (value << bits) | (value >>> (32 - bits));
    }

    /* MD5 convert from int to hex, low byte first */
    public static final String toHexString(int x)
    {
        String result ="";
        StringBuffer buffer = new StringBuffer();	// used for appending strings
        // Each pass writes the low byte, high nibble first, then shifts the next byte down;
        // 0x12345678 gives "78563412". The nibble masks make the sign carried by >> irrelevant.
        for(int k = 0; k < 4; k++)
        {
            buffer.append(Integer.toString((x >> 4) & 0x000F, 16));
            buffer.append(Integer.toString(x & 0x000F, 16));
            x = x >> 8;
        }
        result=buffer.toString();
        return result;
    }

    /* MD5 f(X,Y,Z) = XY or (not(X) and Z) */
    public static final int ifFunc(int X, int Y, int Z)
    {
        // Each result bit comes from Y where X has a 1 and from Z where X has a 0; ifFunc(0xF0,
        // 0xAA, 0x55) is 0xA5.
        return ((X & Y) | ((~X) & Z));
    }

    /* MD5 g(X,Y,Z) = XZ or (Y and not(Z)) */
    public static final int majorityFunc(int X, int Y, int Z)
    {
        // Each result bit comes from X where Z has a 1 and from Y where Z has a 0.
        return (X & Z) | (Y & (~Z));
    }

    /* MD5 h(X,Y,Z) = X xor Y xor Z */
    public static final int parityFunc(int X, int Y, int Z)
    {
        // A result bit is 1 when an odd number of the three inputs have a 1 there.
        return (X ^ Y ^ Z);
    }

    /* MD5 i(X,Y,Z) = Y xor (X or not(Z)) */
    public static final int notFunc(int X, int Y, int Z)
    {
        return (Y ^ (X | (~Z)));
    }

    /**
     * Keeps only ASCII letters and digits, then lower-cases the result; "A-b 3!" gives "ab3", and
     * an empty string gives an empty string.
     */
    public static final String stripNonAlphanumeric(String text){
        StringBuffer temp = new StringBuffer(text.length());
        for (int idx = 0; idx < text.length(); ++idx) {
            char ch = text.charAt(idx);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
                temp.append(ch);
            }
        }
        return temp.toString().toLowerCase();
    }
}
