// Stand-in for the push-message type of the maker's notifications SDK (not available here):
// a message parsed by fb.b_2.e.
package fb;

public final class PushMessage {

    final String title;
    final String body;
    private final String payload;

    PushMessage(String title, String body, String payload) {
        this.title = title;
        this.body = body;
        this.payload = payload;
    }

    /** The payload, or null when the message has none. */
    public String c() {
        return payload;
    }
}
