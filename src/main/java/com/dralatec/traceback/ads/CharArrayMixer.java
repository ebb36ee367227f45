/*
 * Returns a Fisher-Yates shuffled copy whose order depends only on the seed and the length, so
 * equal inputs always give the same permutation. The input array is never changed.
 */
package com.dralatec.traceback.ads;

import java.util.Random;

/** Part of the string decoders: shuffles chars in an order that a seed fixes. */
final class CharArrayMixer {
    private CharArrayMixer() {
    }

    static char[] shuffle(long seed, char[] chars) {
        char[] mixed = chars.clone();
        Random random = new Random(seed);
        // Each pick comes from 0..index, so every position can receive any remaining char.
        for (int index = mixed.length - 1; index > 0; index--) {
            int other = random.nextInt(index + 1);
            char swap = mixed[index];
            mixed[index] = mixed[other];
            mixed[other] = swap;
        }
        return mixed;
    }
}
