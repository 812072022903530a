/*
 * Exposes a ColorSet's current red, green and blue to the tween engine as one three-value tween
 * type, so a tween can read the starting color and write each interpolated color back.
 */
package com.belletro.apps.nightlampmulticolor.tween;

import aurelienribon.tweenengine.TweenAccessor;

import com.belletro.apps.nightlampmulticolor.entity.ColorSet;

/**
 * Tween accessor for the color of a color set.
 */
public class ColorSetAccessor implements TweenAccessor<ColorSet> {
    // Tween type constants.
    public static final int COLOR  = 0;

    @Override
    public int getValues(ColorSet target, int tweenType, float[] returnValues) {
        // The returned value is how many slots were filled, so COLOR yields 3 and any other type
        // yields -1.
        switch (tweenType) {
            case COLOR:
                returnValues[0] = target.getCurrentRed();
                returnValues[1] = target.getCurrentGreen();
                returnValues[2] = target.getCurrentBlue();
                return 3;

            default:
                return -1;
        }
    }

    @Override
    public void setValues(ColorSet target, int tweenType, float[] newValues) {
        switch (tweenType) {
            case COLOR:
                // The index order must match getValues: 0 red, 1 green, 2 blue.
                target.setCurrentRed(newValues[0]);
                target.setCurrentGreen(newValues[1]);
                target.setCurrentBlue(newValues[2]);
                break;

            default:
                break;
        }
    }
}
