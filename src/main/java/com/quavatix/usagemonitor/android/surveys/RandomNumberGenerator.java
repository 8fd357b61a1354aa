package com.quavatix.usagemonitor.android.surveys;

/**
 * Simple seeded pseudo-random number generator producing 16-bit values.
 * seedFromString() sets the seed from a string hash, and advanceSeed() returns the
 * next number in the sequence.
 */
public class RandomNumberGenerator {

    static private int seed;

    /**
     * Overflow in the multiply does no harm. Only the low 16 bits are kept, giving 0 to 65535.
     */
    static int advanceSeed() {
        seed = (seed * 1664525 + 1013904223) & ((1 << 16) - 1);
        return seed;
    }

    /**
     * For "a": 5381*33+97 = 177670, masked to 46598.
     */
    static int seedFromString(String initialText) {
        int hash = 5381;
        int length = initialText.length();
        for (int i = 0; i < length; i++) {
            hash = (hash << 5) + hash + initialText.charAt(i);
        }
        seed = hash & ((1 << 16) - 1);
        return seed;
    }
}
