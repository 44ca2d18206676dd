package javax.speech.synthesis;

import javax.speech.Fields;

/**
 * A synthesizer voice: name, style, gender and age. Gender and age are bit
 * sets of the Fields.vc_* values; a new Voice has both as DONT_CARE.
 */
public class Voice {
    private String name;
    private String style;
    private int gender = Fields.vc_GENDER_DONT_CARE;
    private int age = Fields.vc_AGE_DONT_CARE;

    public Voice() {
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public void setStyle(String style) { this.style = style; }

    public void setGender(int gender) { this.gender = gender; }

    public void setAge(int age) { this.age = age; }

    /**
     * True if this voice has what require asks for: its name and style where
     * they are set (not null or empty), and a gender and an age among the
     * ones it allows.
     */
    public boolean match(Voice require) {
        if (require == null) {
            return true;
        }
        // An unset or empty required name matches any name, even a null one here; style works the
        // same way.
        if ( (require.name != null) && (require.name.length() > 0) && !require.name.equals(name)) {
            return false;
        }
        if ( (require.style != null) && (require.style.length() > 0) && !require.style.equals(style)) {
            return false;
        }
        // Bitwise AND: a match needs at least one gender bit and one age bit in common, so a zero
        // mask on either side never matches.
        return ((require.gender & gender) != 0) && ((require.age & age) != 0);
    }//match()

    /**
     * Returns null when no name has been set.
     */
    public String toString() {
        return name;
    }
}
