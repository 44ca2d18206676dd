package javazoom.jl.player;

import java.util.EventListener;

/**
 * Listener interface for Mp3Player related events.
 */
public interface Mp3EventListener extends EventListener
{
    /**
     * Invoked when an Mp3 event has occured.
     */
    void mp3EventHandler( Mp3Event event );
}
