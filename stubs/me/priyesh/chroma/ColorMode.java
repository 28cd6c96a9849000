/*
 * Stand-in for the chroma colour-picker library, which no reachable registry serves: only the
 * members that this project calls.
 */
package me.priyesh.chroma;

/**
 * Which channels the dialog lets the user change, each as the bit shift of its byte in the colour.
 */
public enum ColorMode {
    ARGB(24, 16, 8, 0);

    final int[] channelShifts;

    ColorMode(int... channelShifts) {
        this.channelShifts = channelShifts;
    }
}
