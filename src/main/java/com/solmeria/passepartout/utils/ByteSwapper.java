/*
 * Reverses the byte order of primitive values, converting between big-endian and little-endian
 * data. Scalar overloads return the reversed value. Array overloads rewrite each element in place
 * through the scalar ones. Float and double are swapped through their raw bit patterns.
 */
package com.solmeria.passepartout.utils;

public class ByteSwapper {

    /**
     * Example: 0x1234 becomes 0x3412; the 0xff masks stop the sign bit of a negative short from
     * spreading into the result.
     */
    public static short swap(short value) {
        int b1=value&0xff;
        int b2=(value>>8)&0xff;

        return (short) (b1<<8 | b2<<0);
    }

    public static int swap(int value) {
        int b1=(value>>0)&0xff,b2=(value>>8)&0xff;
        int b3=(value>>16)&0xff,b4=(value>>24)&0xff;

        return b1<<24|b2<<16|b3<<8|b4<<0;
    }

    public static void swap(short[] paiShorts) {
        for(int i=0; i<paiShorts.length; i++)
            paiShorts[i]=swap(paiShorts[i]);
    }

    public static void swap(int[] paiInts) {
        for(int i=0; i<paiInts.length; i++)
            paiInts[i]=swap(paiInts[i]);
    }


    /**
     * Each byte is masked before it is shifted, so a negative value leaks no sign bits;
     * 0x0102030405060708L becomes 0x0807060504030201L.
     */
    public static long swap(long lint) {
        return  (lint >> 56 & 0xFFl) << 0   |
                (lint >> 0 & 0xFFl) << 56   |
                (lint >> 8 & 0xFFl) << 48   |
                (lint >> 16 & 0xFFl) << 40  |
                (lint >> 24 & 0xFFl) << 32  |
                (lint >> 32 & 0xFFl) << 24  |
                (lint >> 40 & 0xFFl) << 16  |
                (lint >> 48 & 0xFFl) << 8;
    }

    public static void swap(long[] lints) {
        for(int i=0; i<lints.length; i++)
            lints[i]=swap(lints[i]);
    }

    public static float swap (float fval) {
        // floatToIntBits folds every NaN into one bit pattern, so NaN payloads are not kept
        // through a swap.
        int fbits = Float.floatToIntBits( fval );
        int sbits = swap(fbits);

        return Float.intBitsToFloat(sbits);
    }

    public static void swap(float[] fints) {
        for(int i=0; i<fints.length; i++)
            fints[i]=swap(fints[i]);
    }


    public static double swap (double dval) {
        long dbits = Double.doubleToLongBits( dval );
        long sbits = swap(dbits);

        return Double.longBitsToDouble(sbits);
    }

    public static void swap(double[] dints) {
        for(int i=0; i<dints.length; i++)
            dints[i]=swap(dints[i]);
    }
}
