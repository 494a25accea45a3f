package com.quanetix.android.utility;

import android.graphics.Color;

/**
 * The colours a sections index shows one level of headings in: deeper levels are lighter.
 */
public class SectionLevelStyle {
    private static final int[] BACKGROUNDS = {
            Color.rgb(0x1f, 0x4e, 0x79), Color.rgb(0x2e, 0x75, 0xb6), Color.rgb(0x9d, 0xc3, 0xe6), Color.rgb(0xde, 0xeb, 0xf7)};
    /**
     * Goes with BACKGROUNDS by index: white on the two dark, black on the two light.
     */
    private static final int[] FONTS = {Color.WHITE, Color.WHITE, Color.BLACK, Color.BLACK};

    /**
     * Level 0 colours until a setter runs.
     */
    private int backgroundColor = BACKGROUNDS[0];
    private int fontColor = FONTS[0];

    // levels past the last one take the last one's colours
    public void setBackgroundColorForLevel(int level) {
        // Example: level -1 takes level 0 and level 7 takes level 3.
        backgroundColor = BACKGROUNDS[Math.max(0, Math.min(level, BACKGROUNDS.length - 1))];
    }

    public void setFontColorForLevel(int level) {
        fontColor = FONTS[Math.max(0, Math.min(level, FONTS.length - 1))];
    }
}
