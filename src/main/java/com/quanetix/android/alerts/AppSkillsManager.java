package com.quanetix.android.alerts;

import android.content.Context;

/**
 * Remembers which app skills (UBAppSkill.SkillType names) the user has used, in the app's
 * shared preferences.
 */
public class AppSkillsManager {
    private static final String PREFS_NAME = "app_skills";

    /**
     * false for a skill that was never recorded.
     */
    public static boolean isSkillCompleted(Context context, String skill) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(skill, false);
    }

    public static void recordSkill(Context context, String skill) {
        // apply() writes to disk asynchronously, but later reads see the value at once.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(skill, true).apply();
    }
}
