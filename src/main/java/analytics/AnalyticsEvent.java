/*
 * Each constant is paired with a fixed lowercase string, and getName returns that string. For
 * every constant listed, the string equals the constant's Java name in lower case.
 */
package analytics;

/**
 * The app's analytics events. Each constant carries the event name that is logged.
 */
public enum AnalyticsEvent {
    PLAY_CLICKED("play_clicked"),
    PAUSE_CLICKED("pause_clicked"),
    BUBBLE_CLICKED("bubble_clicked"),
    THREE_DOTS_CLICKED("three_dots_clicked"),
    SOUND_SELECTED("sound_selected"),
    SOUND_DESELECTED("sound_deselected"),
    HUMAN_SOUND_SELECTED("human_sound_selected"),
    SAME_HUMAN_SOUND_SELECTED("same_human_sound_selected"),
    HUMAN_SOUND_CANCELLED("human_sound_cancelled"),
    TIMER_CLICKED("timer_clicked"),
    TIMER_SELECTED("timer_selected"),
    TIMER_CANCELLED("timer_cancelled"),
    TIMER_FINISHED("timer_finished"),
    LANG_DIALOG_SHOWN("lang_dialog_shown"),
    LANG_SELECTED("lang_selected"),
    TERMS_OF_USE_CLICKED("terms_of_use_clicked"),
    PRIVACY_POLICY_CLICKED("privacy_policy_clicked"),
    PRIVACY_CENTER_CLICKED("privacy_center_clicked"),
    MORE_LULLABIES_CLICKED("more_lullabies_clicked"),
    REMOVE_ADS_CLICKED("remove_ads_clicked"),
    REMOVE_ADS_PURCHASED_OR_RESTORED("remove_ads_purchased_or_restored"),
    REMOVE_ADS_LOST("remove_ads_lost"),
    REMOVE_ADS_RESTORED_FROM_WELCOME("remove_ads_restored_from_welcome"),
    REMOVE_ADS_LOST_FROM_WELCOME("remove_ads_lost_from_welcome");

    /**
     * The field is final and set only by the constructor, so a constant's event string cannot
     * change at run time.
     */
    private final String name;

    AnalyticsEvent(String name) {
        this.name = name;
    }

    /**
     * Returns the stored string, not the Java constant name. For example, TIMER_FINISHED returns
     * "timer_finished".
     */
    public String getName() {
        return name;
    }
}
