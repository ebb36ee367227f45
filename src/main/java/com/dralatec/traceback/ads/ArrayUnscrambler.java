/*
 * XORs the block in place, so a second pass with the same keys and direction restores it. An empty
 * key table leaves the block unchanged.
 */
package com.dralatec.traceback.ads;

/** Part of the string decoders: undoes the scrambling of a block of chars with a key table. */
final class ArrayUnscrambler {
    private ArrayUnscrambler() {
    }

    static void unscramble(char[] block, int[] keys, boolean reverse) {
        if (keys.length == 0) {
            return;
        }
        for (int index = 0; index < block.length; index++) {
            // Keys repeat in a cycle. With reverse, the index counts back from the end: for length
            // 5 and three keys, index 0 uses keys[4 % 3], which is keys[1].
            int key = keys[(reverse ? block.length - 1 - index : index) % keys.length];
            block[index] = (char) (block[index] ^ key);
        }
    }
}
