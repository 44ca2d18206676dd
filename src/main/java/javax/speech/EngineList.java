package javax.speech;

import java.util.Vector;

/*****************************************************************************
 * Provides methods and data for managing a list of EngineModeDesc objects
 * retrieved from Central.availableRecognizers or Central.availableSynthesizers.
 */
public class EngineList extends Vector {

    /**
     * Returns true if any engine description in this list matches the given
     * mode description.
     */
    public boolean anyMatch( EngineModeDesc mode ) {
        // An empty list never matches.
        for ( int i = 0; i < size(); i++ ) {
            if ( ( (EngineModeDesc) elementAt( i ) ).match( mode ) ) {
                return true;
            }
        }
        return false;
    }//anyMatch()

    /**
     * Orders engine descriptions relative to the given mode.
     */
    public void orderByMatch( EngineModeDesc mode ) {
        // Works from a snapshot and refills this list in two passes, so order within each group is
        // kept: [A no, B yes, C no, D yes] becomes [B, D, A, C].
        Vector v = (Vector) clone();
        removeAllElements();

        /*
         * first pass - copy elements that match to the front of the list
         */
        EngineModeDesc emd;
        for ( int i = 0; i < v.size(); i++ ) {
            emd = (EngineModeDesc) v.elementAt( i );
            if ( emd.match( mode ) ) {
                addElement( emd );
            }
        }

        // Second pass appends the non-matching elements; match is called twice per element, so it
        // must give the same answer both times.
        for ( int i = 0; i < v.size(); i++ ) {
            emd = (EngineModeDesc) v.elementAt( i );
            if ( !emd.match( mode ) ) {
                addElement( emd );
            }
        }
    }//orderByMatch()

    /**
     * Removes all mode descriptions that match the given mode.
     */
    public void rejectMatch( EngineModeDesc mode ) {
        // Refilled from a snapshot; a null mode matches everything, so this empties the list.
        Vector v = (Vector) clone();
        removeAllElements();

        for ( int i = 0; i < v.size(); i++ ) {
            EngineModeDesc emd = (EngineModeDesc) v.elementAt( i );
            if ( !emd.match( mode ) ) {
                addElement( emd );
            }
        }
    }//rejectMatch()

    /**
     * Removes all mode descriptions that do not match the given mode.
     */
    public void requireMatch( EngineModeDesc mode ) {
        // Refilled from a snapshot; a null mode matches everything, so every element is kept.
        Vector v = (Vector) clone();
        removeAllElements();

        for ( int i = 0; i < v.size(); i++ ) {
            EngineModeDesc emd = (EngineModeDesc) v.elementAt( i );
            if ( emd.match( mode ) ) {
                addElement( emd );
            }
        }
    }//requireMatch()
}
