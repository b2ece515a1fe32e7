package engine;

/**
 * An event posted to the subscription engine. A foreground event counts as a session and a named
 * event counts as an action; a background event only ends the session and is not counted.
 */
public class BillingParams {

    enum Kind { FOREGROUND, BACKGROUND, ACTION }

    final Kind kind;
    final String name;

    private BillingParams(Kind kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    public static BillingParams event(String name) {
        return new BillingParams(Kind.ACTION, name);
    }

    public static BillingParams appForegrounded() {
        return new BillingParams(Kind.FOREGROUND, "app_foregrounded");
    }

    public static BillingParams appBackgrounded() {
        return new BillingParams(Kind.BACKGROUND, "app_backgrounded");
    }
}
