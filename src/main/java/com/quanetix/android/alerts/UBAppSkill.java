package com.quanetix.android.alerts;

/**
 * A skill of the app that a user can learn; AppSkillsManager records the ones a user has used.
 */
public class UBAppSkill {

    /**
     * The constant names are the preference keys, so renaming one loses what was recorded for it.
     */
    public enum SkillType {
        notes
    }
}
