package javax.speech.recognition;

/**
 * Names a speaker profile of a recognizer by id, name and variant.
 */
public class SpeakerProfile {
    private String id;
    private String name;
    private String variant;

    /**
     * Any of id, name and variant may be null; equals allows for it.
     */
    public SpeakerProfile(String id, String name, String variant) {
        this.id = id;
        this.name = name;
        this.variant = variant;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public String getVariant() { return variant; }

    /**
     * Equal when id, name and variant are equal (null = null).
     */
    public boolean equals(Object o) {
        if (!(o instanceof SpeakerProfile)) {
            return false;
        }
        SpeakerProfile p = (SpeakerProfile) o;
        // Compares all three fields; two profiles with every field null are equal.
        return same(id, p.id) && same(name, p.name) && same(variant, p.variant);
    }

    public int hashCode() {
        // Hashes name only; equal profiles have equal names, so equal objects hash alike.
        return (name == null) ? 0 : name.hashCode();
    }

    private static boolean same(String a, String b) {
        // Null equals only null; otherwise String.equals decides.
        return (a == null) ? (b == null) : a.equals(b);
    }
}
