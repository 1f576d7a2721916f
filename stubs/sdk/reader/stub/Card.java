// Stand-in for the card a person presents to a card reader: every reader SDK stand-in in stubs/ reads it from here.
// The card comes from stubs/card.properties, or from the file named by -Dreader.card, or from a test's own use(...).
package reader.stub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Card {
    private static Card current;
    private final Properties p;

    private Card(Properties p) {
        this.p = p;
    }

    public static synchronized Card current() {
        if (current == null) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(System.getProperty("reader.card", "stubs/card.properties"))) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("no card presented: " + e.getMessage(), e);
            }
            current = new Card(p);
        }
        return current;
    }

    /** Presents another card (null: back to the settings file). */
    public static synchronized void use(Properties p) {
        current = p == null ? null : new Card(p);
    }

    private String get(String key) {
        String v = p.getProperty(key);
        return v == null || v.isEmpty() ? null : v;
    }

    /** Track 2 with 'D' as the separator, e.g. 6222021234567890D2512201. */
    public String track2() { return get("track2"); }
    public String track3() { return get("track3"); }
    public String pan() { return get("pan"); }
    /** YYMM */
    public String expiry() { return get("expiry"); }
    public String serviceCode() { return get("serviceCode"); }
    public String sequenceNo() { return get("sequenceNo"); }
    /** The chip's TLV data as hex; null for a magnetic-stripe card. */
    public String icData() { return get("icData"); }
    public boolean isIc() { return icData() != null; }
    /** The PIN the person types; null or empty when none is typed (bypassed). */
    public String pin() { return get("pin"); }
    /** False when the reader doesn't answer (no card is presented before the timeout). */
    public boolean answers() { return !"false".equals(get("answers")); }
    /** The master key injected into every reader (hex, 16 bytes), the same as the payment host's. */
    public String masterKey() { return get("masterKey"); }
}
