/*
 * Holds the lamp's current color as three float channels and supplies palettes of hex colors that
 * can fill them. Each palette enum and the random picker implement IColorSet, whose getRGB parses
 * a hex string with Android's Color and scales each 0–255 channel into 0–1. setColorSetColor
 * copies such a triple into the current fields. The random picker draws from a static table built
 * once from the cold, hot and neon palettes, in that order. The getters and setters let outside
 * code, such as the renderer's animation, read and write the channels one at a time.
 */
package com.belletro.apps.nightlampmulticolor.entity;

import android.graphics.Color;

import java.util.Random;

public class ColorSet {
    /**
     * Channels are kept in the 0–1 range that getRGB produces; all three start at 0, so a ColorSet
     * that is never set reads as black.
     */
    private float currentRed = 0f;
    private float currentGreen = 0f;
    private float currentBlue = 0f;

    /**
     * Reads indexes 0, 1 and 2 of getRGB as red, green and blue, so the array must have at least
     * three entries.
     */
    public void setColorSetColor(IColorSet color){
        currentRed = color.getRGB()[0];
        currentGreen = color.getRGB()[1];
        currentBlue = color.getRGB()[2];
    }

    public float getCurrentRed() {
        return currentRed;
    }

    public void setCurrentRed(float currentRed) {
        this.currentRed = currentRed;
    }

    public float getCurrentGreen() {
        return currentGreen;
    }

    public void setCurrentGreen(float currentGreen) {
       this.currentGreen = currentGreen;
    }

    public float getCurrentBlue() {
        return currentBlue;
    }

    public void setCurrentBlue(float currentBlue) {
        this.currentBlue= currentBlue;
    }

    /**
     * Implementations return a new red-green-blue triple with each channel in 0–1.
     */
    public interface IColorSet{
        float[] getRGB();
    }

    public static class ColorSetRandom implements IColorSet{
        /**
         * Total number of entries in values; with 15 colors in each of the three palettes it is
         * 45. It is the bound passed to nextInt, so it must equal values.length.
         */
        public static int colorsNum;
        /**
         * The array is sized here and filled by the static block below; Java runs static
         * initializers in textual order, so it is allocated before the loops write into it.
         */
        public static String[] values = new String[ColorSetCold.values().length +
                ColorSetHot.values().length +
                ColorSetNeon.values().length];
        static {
            colorsNum =ColorSetCold.values().length +
                    ColorSetHot.values().length +
                    ColorSetNeon.values().length;
            for (int i = 0; i < ColorSetCold.values().length; i++){
                values[i] = ColorSetCold.values()[i].getValue();
            }
            for (int i = 0; i < ColorSetHot.values().length; i++){
                // Hot entries start after the cold ones: with 15 cold colors, hot index 0 lands at
                // slot 15.
                values[i+ColorSetCold.values().length] = ColorSetHot.values()[i].getValue();
            }
            for (int i = 0; i < ColorSetNeon.values().length; i++){
                // Neon entries follow both blocks: neon index 2 lands at slot 15 + 15 + 2 = 32.
                values[i+ColorSetCold.values().length+ColorSetHot.values().length] = ColorSetNeon.values()[i].getValue();
            }
        }
        /**
         * Each instance has its own generator; two instances built with the same seed yield the
         * same color sequence.
         */
        private Random rand;

        public ColorSetRandom(long seed){
            this.rand = new Random(seed);
        }

        @Override
        public float[] getRGB(){
            // nextInt(colorsNum) returns 0 to colorsNum − 1, so any slot can come up and the same
            // color may be picked on successive calls.
            int color = Color.parseColor(values[rand.nextInt(colorsNum)]);
            // Color.red extracts the 0–255 channel; dividing by 255f maps 0 to 0.0, 255 to 1.0 and
            // 128 to about 0.502.
            float r = Color.red(color)/255f;
            float g = Color.green(color)/255f;
            float b = Color.blue(color)/255f;
            return new float[]{r,g,b};
        }
    }

    /**
     * Each constant keeps its hex string, and getRGB parses it again on every call rather than
     * caching the triple.
     */
    public enum ColorSetSoft implements IColorSet {
        DEEP_GREENY_SEA("#483ba5"),
        WEARY_BLUE_SKY("#02736a"),
        SKY_BLUE_SEA("#a56cb2"),
        LIGHT_PURPLE("#984e90"),
        PASTEL_PURPLE("#495aa3"),
        STRONGY_PURPLE("#78a541"),
        DEEP_BLUE_SEA("#98400d"),
        SPLENDID_SKY("#72822a"),
        LIGHT_SKY("#117788"),
        LIGHT_AQUAMARINE("#00bb3a"),
        BLUE_AQUAMARINE("#6620aa"),
        DESATURATED_AQUAMARINE("#af8834"),
        PASTEL_GREEN("#9940fb"),
        LIGHT_PASTEL_GREEN("#001234"),
        GREEN_AQUAMARINE("#890f8b");

        private String value;

        ColorSetSoft(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public float[] getRGB(){
            // Color.parseColor throws IllegalArgumentException for a string it cannot read, so
            // every value must be a valid #RRGGBB string.
            int color = Color.parseColor(value);
            float r = Color.red(color)/255f;
            float g = Color.green(color)/255f;
            float b = Color.blue(color)/255f;
            return new float[]{r,g,b};
        }

    }

    /**
     * Neon palette; its constants are also copied into ColorSetRandom.values, after the cold and
     * hot ones.
     */
    public enum ColorSetNeon implements IColorSet {
        NEON_FUCHSIA("#EB01C2"),
        NEON_PURPLE("#9603D5"),
        HARD_PURPLE("#5700FC"),
        STRONG_BLUE("#0207F7"),
        HARD_BLUEY("#021FFF"),
        STRONGY_PURPLE("#9465DC"),
        LIGHTY_HARD_BLUE("#0287FD"),
        LIGHT_GREEN("#06FB9E"),
        HARD_GREEN("#07FB06"),
        SOFT_GREEN("#00DE31"),
        HARDY_YELLOW("#DDDE00"),
        OVERDOSE_ORANGE("#F49100"),
        ORNAMENT_ORANGE("#EB6100"),
        FUNKY_RED("#E72E00"),
        CRANKY_RED("#F00100");

        private String value;

        ColorSetNeon(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public float[] getRGB(){
            int color = Color.parseColor(value);
            float r = Color.red(color)/255f;
            float g = Color.green(color)/255f;
            float b = Color.blue(color)/255f;
            return new float[]{r,g,b};
        }
    }

    /**
     * Hot palette; it forms the second block of ColorSetRandom.values, and the renderer's warm
     * sequence plays it.
     */
    public enum ColorSetHot implements IColorSet {
        PALE_PINK("#EFADBB"),
        BURNT_PINK("#F75E60"),
        QUASI_RED("#E63839"),
        RATHER_YELLOW("#FEDE3D"),
        PALE_YELLOW("#FEED95"),
        DRY_BLOOD("#B02635"),
        PIGGY_PINK("#DF6479"),
        SKINNY_BROWN("#F5C8B1"),
        PASTEL_ORANGE("#FF8A47"),
        HARDER_ORANGE("#FA7548"),
        GREENY_WARM("#DBD420"),
        REDDY_RED("#ED1F24"),
        HOTTY_FUCHSIA("#CB1B73"),
        PALE_REDDISH("#E01C45"),
        LIGHTY_ORANGELLOW("#FBA81A");

        private String value;

        ColorSetHot(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public float[] getRGB() {
            int color = Color.parseColor(value);
            float r = Color.red(color)/255f;
            float g = Color.green(color)/255f;
            float b = Color.blue(color)/255f;
            return new float[]{r,g,b};
        }
    }

    /**
     * Cold palette; it forms the first block of ColorSetRandom.values, and its first entry is the
     * renderer's start color.
     */
    public enum ColorSetCold implements IColorSet {
        DEEP_GREENY_SEA("#00415B"),
        WEARY_BLUE_SKY("#57A8C7"),
        SKY_BLUE_SEA("#A4CEE4"),
        LIGHT_PURPLE("#CEB9F7"),
        PASTEL_PURPLE("#9E93F4"),
        STRONGY_PURPLE("#9465DC"),
        DEEP_BLUE_SEA("#0052AC"),
        SPLENDID_SKY("#00B3FE"),
        LIGHT_SKY("#73CBFD"),
        LIGHT_AQUAMARINE("#85E7FC"),
        BLUE_AQUAMARINE("#1CDBF4"),
        DESATURATED_AQUAMARINE("#00ADD2"),
        PASTEL_GREEN("#00C588"),
        LIGHT_PASTEL_GREEN("#48EBA4"),
        GREEN_AQUAMARINE("#A6F9CE");

        private String value;

        ColorSetCold(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public float[] getRGB(){
            int color = Color.parseColor(value);
            float r = Color.red(color)/255f;
            float g = Color.green(color)/255f;
            float b = Color.blue(color)/255f;
            return new float[]{r,g,b};
        }
    }
}
