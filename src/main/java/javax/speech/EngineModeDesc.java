package javax.speech;

import java.util.Locale;

/** Describes an engine mode of operation in terms of the required locale,
    the engine name, mode name and running state. This is a description of
    a required engine mode of operation - it is not necessarily the
    description of an existing engine mode.

    <P>No fields are set to a "default value". It is assumed that any value can be used when
    a field is not set (that is, when it is the null value).
*/
public class EngineModeDesc {
    protected Locale locale;
    protected String engineName;
    protected String modeName;
    protected Boolean running;

    /**
     * Create a new instance of EngineModeDesc which will match any mode.
     */
    public EngineModeDesc() {
    }

    /**
     * Create an instance that matches a given locale
     */
    public EngineModeDesc(Locale l) {
        locale = l;
    }

    /**
     * Create a new instance of EngineModeDesc with the give settings
     *
     * @param engineName the engine name to match
     * @param modeName the mode name to match
     * @param locale the locale to match
     * @param running Boolean.TRUE if engine should be running,
     * Boolean.FALSE if it should not be running, or null if state is irrelevant
     */
    public EngineModeDesc(String engineName, String modeName, Locale locale, Boolean running) {
        this.engineName = engineName;
        this.modeName = modeName;
        this.locale = locale;
        this.running = running;
    }

    /**
     * Standard equals method for a value class. For inexact matching use
     * match() instead.
     *
     * @return true only if the other object wraps the same locale, engine name
     * and mode name as the current object (null = null).
     */
    public boolean equals(Object o) {
        // Running state is not compared, so descriptions differing only in running are equal.
        if ( (o != null) && (o instanceof EngineModeDesc)) {
            EngineModeDesc emd = (EngineModeDesc) o;
            if (
                ( ( (emd.getLocale() == null) && (locale == null))
                || ( (locale != null) && locale.equals(emd.getLocale()))
            )
                &&
                ( ( (emd.getEngineName() == null) && (engineName == null))
                || ( (engineName != null) && engineName.equals(emd.getEngineName()))
            )
                &&
                ( ( (emd.getModeName() == null) && (modeName == null))
                || ( (modeName != null) && modeName.equals(emd.getModeName()))
            )
               ) {
                return true;
            }
        }
        return false;
    }//equals

    /** Built from the same fields as equals, so equal descriptions have equal hash codes. */
    public int hashCode() {
        return (locale == null ? 0 : locale.hashCode()) ^ (engineName == null ? 0 : engineName.hashCode())
            ^ (modeName == null ? 0 : modeName.hashCode());
    }

    /**
     * Return true if this mode matches the given mode.
     * The matching is done as follows:
     * <OL>
     *
     * <LI> If the given mode is null this matches any mode.
     * <LI> The locale matches if the given locale is null, equal to this locale,
     * has an empty language, or has this locale's language and either an empty
     * country or this locale's country.
     * <LI> The engine and mode names match if either of them is null, or if this
     * mode's name contains the given mode's name.
     * </OL>
     * The running state is not compared.
     */
    public boolean match(EngineModeDesc emd) {
        if (emd == null) { //no conditions
            return true;
        }
        // A null locale here is treated as an empty language and country, so any given locale with
        // a language fails to match it.
        String lang = "";
        String country = "";
        if (locale != null) {
            lang = locale.getLanguage();
            country = locale.getCountry();
        }
        // Fails only when the given locale is set, unequal, has a language, and either that
        // language differs or its country is set and differs. With this en_US: en and en_US_X
        // match, en_GB and fr do not.
        if ( (emd.getLocale() != null)
            &&
            !emd.getLocale().equals(locale)
            &&
            !"".equals(emd.getLocale().getLanguage())
            &&
            (!emd.getLocale().getLanguage().equals(lang)
             ||
             (!"".equals(emd.getLocale().getCountry())
            &&
            !emd.getLocale().getCountry().equals(country))
            )) {
            //mismatch
            return false;
        }
        // Substring test: given "dict" matches "dictation". A null name on either side places no
        // condition.
        if ( (emd.getModeName() != null)
            && (modeName != null)
            && //every mode name matches a null mode name.
            (modeName.indexOf(emd.getModeName()) < 0)) {
            return false;
        }
        // Same substring rule as mode names, applied to engine names.
        if ( (emd.getEngineName() != null)
            && (engineName != null)
            && (engineName.indexOf(emd.getEngineName()) < 0)) {
            return false;
        }
        return true;
    }//match()

    public String getEngineName() { return engineName; }

    public Locale getLocale() { return locale; }

    public String getModeName() { return modeName; }

    public Boolean getRunning() { return running; }

    public void setEngineName(String v) { engineName = v; }

    public void setLocale(Locale v) { locale = v; }

    public void setModeName(String v) { modeName = v; }

    public void setRunning(Boolean running) { this.running = running; }

}
