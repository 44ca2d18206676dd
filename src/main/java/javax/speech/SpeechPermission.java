package javax.speech;

import java.security.BasicPermission;

/**
 * The permission checked before speech engines are used, when a security
 * manager is installed.
 */
public final class SpeechPermission extends BasicPermission {

    /**
     * A BasicPermission: the name is dot separated and may end in "*" to cover every name below
     * it.
     */
    public SpeechPermission( String name ) { super( name ); }
}
