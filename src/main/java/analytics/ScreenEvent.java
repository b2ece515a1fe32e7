package analytics;

/**
 * Screens reported to analytics when they are shown.
 */
public enum ScreenEvent {
    HOME_SCREEN("home_screen"),
    WELCOME_SCREEN("welcome_screen");

    private final String name;

    ScreenEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
