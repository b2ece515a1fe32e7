package tracking;

/**
 * A name/value pair attached to an analytics event.
 */
public final class AnalyticsParam {
    private final String name;
    private final String value;

    public AnalyticsParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
