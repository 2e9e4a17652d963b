package com.solmeria.passepartout.maxim;

/**
 * SHA-256 over an array of byte values held in ints, with each 32-bit word kept in a long. Only
 * the low 32 bits of each word reach the output. Carries from unmasked additions only move upward,
 * so bits above 31 never change the result.
 */
public class MaximSha256 {

    private long workA;
    private long workB;
    private long workC;
    private long workD;
    private long workE;
    private long workF;
    private long workG;
    private long workH;

    private int digestWords = 8;

    private long[] initialHash = {
            0x6A09E667, 0xBB67AE85, 0x3C6EF372, 0xA54FF53A,
            0x510E527F, 0x9B05688C, 0x1F83D9AB, 0x5BE0CD19
    };

    /**
     * Only the first 64 entries are read, because compressBlock indexes this table with t from 0
     * to 63.
     */
    private long[] roundConstants = {
            0x428A2F98, 0x71374491, 0xB5C0FBCF, 0xE9B5DBA5,
            0x3956C25B, 0x59F111F1, 0x923F82A4, 0xAB1C5ED5,
            0xD807AA98, 0x12835B01, 0x243185BE, 0x550C7DC3,
            0x72BE5D74, 0x80DEB1FE, 0x9BDC06A7, 0xC19BF174,
            0xE49B69C1, 0xEFBE4786, 0x0FC19DC6, 0x240CA1CC,
            0x2DE92C6F, 0x4A7484AA, 0x5CB0A9DC, 0x76F988DA,
            0x983E5152, 0xA831C66D, 0xB00327C8, 0xBF597FC7,
            0xC6E00BF3, 0xD5A79147, 0x06CA6351, 0x14292967,
            0x27B70A85, 0x2E1B2138, 0x4D2C6DFC, 0x53380D13,
            0x650A7354, 0x766A0ABB, 0x81C2C92E, 0x92722C85,
            0xA2BFE8A1, 0xA81A664B, 0xC24B8B70, 0xC76C51A3,
            0xD192E819, 0xD6990624, 0xF40E3585, 0x106AA070,
            0x19A4C116, 0x1E376C08, 0x2748774C, 0x34B0BCB5,
            0x391C0CB3, 0x4ED8AA4A, 0x5B9CCA4F, 0x682E6FF3,
            0x748F82EE, 0x78A5636F, 0x84C87814, 0x8CC70208,
            0x90BEFFFA, 0xA4506CEB, 0xBEF9A3F7, 0xC67178F2,
            0xCA273ECE, 0xD186B8C7, 0xEADA7DD6, 0xF57D4F7F,
            0x06F067AA, 0x0A637DC5, 0x113F9804, 0x1B710B35,
            0x28DB77F5, 0x32CAAB7B, 0x3C9EBE0A, 0x431D67C4,
            0x4CC5D4BE, 0x597F299C, 0x5FCB6FAB, 0x6C44198C
    };

    /**
     * loadBlock reads only the first 64 entries of the block it is given.
     */
    private int[] blockBytes = new int[128];
    /**
     * Ring buffer of the last 16 schedule words, indexed modulo 16 by messageWord.
     */
    private long[] schedule = new long[16];
    private long[] hashState = new long[8];

    int enabled = 1;
    int offset = 0;
    private int tempWords[] = new int[8];

    // Copies num_copied entries of source, from offset, to the start of destination.
    private void copyInts(int[] source, int offset, int[] destination, int num_copied) {
        // Throws IndexOutOfBoundsException if num_copied exceeds the length of either array.
        System.arraycopy(source, offset, destination, 0, num_copied);
    }

    // Copies a long integer array into another long integer array.
    private void copyLongs(long[] source, long[] destination, int num_copies) {
        for (int n = 0; n < num_copies; n++)
            destination[n] = source[n];
    }

    // Computes the SHA-256 hash of the challenge and writes it into Hasharray.
    public boolean ComputeSHA256(int challenge[], int challngelen, int pad_byte,
                                 int hashstate, int Hasharray[]) {
        int i, j, lastBlock;


        // Total bytes needed are the message, the 0x80 marker and an 8-byte bit length. numBlocks
        // rounds this up to whole 64-byte blocks: 32 bytes give 41 and one block, and 56 bytes
        // give 65 and two blocks.
        j = challngelen + 1 + 64 / 8; // challenge length + 1 byte + 8 bytes.

        int numBlocks = j / (512 / 8);
        if (j % (512 / 8) != 0)
            numBlocks++;


        // Copies 8 words from initialHash to hashState.
        copyLongs(initialHash, hashState, digestWords);

        // Message length in bits, taken before challngelen is consumed below; 3 bytes give 24.
        long bitLength = challngelen * 8;

        // Set once the 0x80 padding byte has been written.
        int padded = 0;
        // Write position of the padding inside the block.
        int padIndex = 0;


        // Process for each 512 bits.
        for (i = 0; i < numBlocks; i++) {

            // More than one block is left, so this is a full block with no padding.
            if (challngelen > 64) {
                copyInts(challenge, (int) (bitLength / 8) - challngelen, blockBytes, 512 / 8);
                challngelen = challngelen - 512 / 8;
            } else {
                // Exactly one block is left and it is full, so the padding goes into the following
                // block.
                if (challngelen == 64) {
                    copyInts(challenge, (int) (bitLength / 8) - challngelen, blockBytes, challngelen);
                    challngelen = 0;
                } else {
                    // Partial block: the 0x80 marker is written once, then zeros until challngelen
                    // reaches 64.
                    copyInts(challenge, (int) (bitLength / 8) - challngelen, blockBytes, challngelen);
                    boolean advance = false;
                    padIndex = challngelen;
                    if (padded == 0) {
                        blockBytes[padIndex] = (byte) 0x80;
                        advance = true;
                    }
                    while (true) {
                        if (advance) {
                            padIndex++;
                            challngelen++;
                        }
                        if (challngelen < 512 / 8) {
                            blockBytes[padIndex] = 0x00;
                            advance = true;
                        } else {
                            challngelen = 0;
                            padded = 1;
                            break;
                        }
                    }
                }
            }

            if (i == (numBlocks - 1))
                lastBlock = 1;
            else
                lastBlock = 0;

            if (lastBlock == 1) {
                // Writes bitLength big-endian into the last 8 entries of the block; 24 bits give a
                // final 0x18 preceded by seven zeros.
                j = 63;
                for (int n = 0; n < 8; n++) {
                    blockBytes[j] = (byte) bitLength;
                    j--;
                    bitLength >>= 8;
                }
            }

            // With pad_byte 1, the last block replaces hashState instead of adding to it.
            if ((lastBlock == 1) && (1 == pad_byte)) {
                compressBlock(blockBytes, true);
            } else {
                compressBlock(blockBytes, false);
            }

        } // End of the SHA-256 hashing process.

        // With hashstate 1, the 32 output bytes come back in reverse order.
        outputHash((1 == hashstate), Hasharray);

        return true;
    }

    /**
     * The same computation over bytes, as SHA256Auth calls it: Hasharray gets the 32 digest bytes.
     */
    public static boolean ComputeSHA256(byte[] challenge, int challngelen, int pad_byte, int hashstate, byte[] Hasharray) {
        int[] message = new int[challngelen];
        for (int n = 0; n < challngelen; n++)
            message[n] = challenge[n];
        int[] digest = new int[32];
        boolean result = new MaximSha256().ComputeSHA256(message, challngelen, pad_byte, hashstate, digest);
        for (int n = 0; n < 32; n++)
            Hasharray[n] = (byte) digest[n];
        return result;
    }

    /**
     * Self test: 1 when the digest of "abc" is the standard one, else 0.
     */
    public static int test0() {
        byte[] digest = new byte[32];
        ComputeSHA256("abc".getBytes(), 3, 0, 0, digest);
        return digest[0] == (byte) 0xBA && digest[1] == (byte) 0x78 && digest[31] == (byte) 0xAD ? 1 : 0;
    }

    // Sets 'w' in the message schedule
    long messageWord(int index) {
        long s0, s1, sch;

        if (index < 16) {
            return schedule[index];
        }

        s1 = smallSigma1(schedule[(index - 2) & 0x0f]);
        s0 = smallSigma0(schedule[(index - 15) & 0x0f]);
        sch = (s1 + schedule[(index - 7) & 0x0f] + s0 + schedule[(index - 16) & 0x0f]);
        schedule[(index) & 0x0f] = ((sch) & (0xFFFFFFFFL));
        return sch;
    }

    // SHA-256 big sigma functions
    long bigSigma0(long x) {
        return (((rotateRight32(x, 2))) ^ (rotateRight32(x, 13))
                ^ (rotateRight32(x, 22)))
                & (0xFFFFFFFFL);
    }

    long bigSigma1(long x) {
        return ((rotateRight32(x, 6)) ^ (rotateRight32(x, 11))
                ^ (rotateRight32(x, 25)))
                & (0xFFFFFFFFL);
    }

    // Rotates a 32-bit unsigned integer to the right by r bit positions.
    long rotateRight32(long x, int r) {
        // Masking first keeps high bits of the long out of the result; rotating 0x00000001 by 1
        // gives 0x80000000.
        long temp = (x & 0xFFFFFFFFL);
        return (((temp << (32 - r)) | (temp >> r)) & 0xFFFFFFFFL);
    }

    // Shifts a 32-bit unsigned integer to the right by n bit positions.
    long shiftRight32(long x, int n) {
        return ((x & 0xFFFFFFFFL) >> n);
    }

    long smallSigma0(long x) {
        return (((rotateRight32(x, 7)) ^ (rotateRight32(x, 18)))
                ^ (shiftRight32(x, 3)));
    }

    long smallSigma1(long x) {
        return (((rotateRight32(x, 17)) ^ (rotateRight32(x, 19)))
                ^ (shiftRight32(x, 10)));
    }

    long choose(long x, long y, long z) {
        return ((x & y) ^ ((~x) & z));
    }

    // Maj cal
    long majority(long x, long y, long z) {
        return ((x & y) ^ (x & z) ^ (y & z));
    }

    /**
     * Hasharray needs at least 32 entries. Reversal swaps entry 0 with 31, 1 with 30, and so on.
     */
    void outputHash(boolean reverse, int[] Hasharray) {
        int i;
        wordsToBytes(hashState, Hasharray, digestWords);
        if (false == reverse)
            return;
        for (i = 0; (i < (digestWords * 4) / 2); i++) {
            int tmp = Hasharray[i];
            Hasharray[i] = Hasharray[((digestWords * 4) - 1) - i];
            Hasharray[((digestWords * 4) - 1) - i] = tmp;
        }
    }

    // Initialize the message 'schedule'
    void loadBlock(int[] input) {

        // index used to walk through the array
        int inputIndex = 0;

        // Convert the 64 bytes into 16 32 bit numbers
        for (int messageIndex = 0; messageIndex < 16; messageIndex++) {

            // initialize the 16 32 bit numbers
            schedule[messageIndex] = 0;

            // insert the 4 bytes in each 32-bit number
            for (int byteIndex = 0; byteIndex < 4; byteIndex++) {

                // Convert the byte into an integer
                int rawByte = input[inputIndex++];
                // Masking undoes sign extension, so negative byte values, as wordsToBytes writes
                // them, read back as 0..255. Bytes are packed big-endian: 0x01, 0x02, 0x03, 0x04
                // give 0x01020304.
                int unsignedByte = (rawByte & (0xFF));
                // Store the integer into 32 bit long integer
                schedule[messageIndex] = (schedule[messageIndex] << 8)
                        | (unsignedByte);
            }
        }
    }

    // Compress from 512 bits to 256 bits using SHA-256
    void compressBlock(int[] msg, boolean reset) {

        loadBlock(msg);

        workA = hashState[0];
        workB = hashState[1];
        workC = hashState[2];
        workD = hashState[3];
        workE = hashState[4];
        workF = hashState[5];
        workG = hashState[6];
        workH = hashState[7];


        int t;
        long wch, warray;
        // Counter cycling through 0..19; it does not affect the result.
        int cycle = 0;
        for (t = 0; t <= 63; t++) {

            // Get 'w'
            wch = messageWord(t);

            long ch, ma, t1, t2;

            ch = choose(workE, workF, workG);
            warray = roundConstants[t];
            t1 = (workH + bigSigma1(workE) + ch);
            t1 += (warray & 0x00000000FFFFFFFF);
            t1 += (wch & 0x00000000FFFFFFFF);
            // & binds looser than +, so the mask applies to the whole sum.
            t2 = (bigSigma0(workA) + majority(workA, workB, workC) & 0x00000000FFFFFFFF);
            workH = workG;
            workG = workF;
            workF = workE;
            workE = (workD + t1) & 0x00000000FFFFFFFF;
            workD = workC;
            workC = workB;
            workB = workA;
            workA = (t1 + t2) & 0x00000000FFFFFFFF;

            int nextCycle = cycle + 1;
            cycle = nextCycle == 20 ? 0 : nextCycle;
        }
        // The sums may exceed 32 bits; later masks and byte casts drop the excess.
        if (false == reset) { // normal
            hashState[0] += workA;
            hashState[1] += workB;
            hashState[2] += workC;
            hashState[3] += workD;
            hashState[4] += workE;
            hashState[5] += workF;
            hashState[6] += workG;
            hashState[7] += workH;

        } else { // reset
            hashState[0] = workA;
            hashState[1] = workB;
            hashState[2] = workC;
            hashState[3] = workD;
            hashState[4] = workE;
            hashState[5] = workF;
            hashState[6] = workG;
            hashState[7] = workH;
        }
    }  // End of compression


    /**
     * Writes each word big-endian as four entries, so dst needs 4 * count entries. The byte cast
     * makes values of 0x80 and above negative, so 0xE6 becomes -26.
     */
    void wordsToBytes(long[] src, int[] dst, int count) {

        int dstIndex = 0;

        int srcIndex = 0;

        for (int loop = 0; loop < count; loop++) {

            long tmp = src[srcIndex++];

            dst[dstIndex++] = (byte) (tmp >> 24);

            dst[dstIndex++] = (byte) (tmp >> 16);

            dst[dstIndex++] = (byte) (tmp >> 8);

            dst[dstIndex++] = (byte) (tmp);
        }
    }

}
