/*
 * XORs the state in place with the seed, read cyclically from an offset. For example, position 2
 * with a 3-char seed starts at seed[2], then wraps to seed[0].
 */
package com.dralatec.traceback.ads;

/** Part of the string decoders: mixes a seed's chars into the rolling key state at a position. */
final class StringUnscrambler {
    private StringUnscrambler() {
    }

    static void mixChars(char[] state, char[] seed, int position) {
        for (int index = 0; index < state.length; index++) {
            state[index] = (char) (state[index] ^ seed[(index + position) % seed.length]);
        }
    }
}
