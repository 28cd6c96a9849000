/*
 * Stand-in for the chroma colour-picker library, which no reachable registry serves: only the
 * members that this project calls.
 */
package me.priyesh.chroma;

public interface ColorSelectListener {
    void onColorSelected(int color);
}
