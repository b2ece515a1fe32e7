package startup;

/**
 * Marks a process whose first run went through the welcome screen. That run already shows the
 * fresh-install promo on returning to the home screen, so the startup flow asks for a rating then
 * instead of making a second subscription offer. Not persisted: the next process starts unarmed.
 */
public class StartupGate {

    private static boolean ready = false;

    public static void prepare() {
        ready = true;
    }

    public static boolean isReady() {
        return ready;
    }
}
