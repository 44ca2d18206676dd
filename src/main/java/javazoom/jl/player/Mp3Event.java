package javazoom.jl.player;

import java.util.EventObject;

/**
 * Standard event object for Mp3Event events
 */
public class Mp3Event extends EventObject
{
    Object obj;
    
    /**
     * Constructs an Mp3Event
     *
     * @param object the source of the event
     */
    public Mp3Event( Object object )
    {
        super(object);
        // The source is also kept in this field, so getSource returns it even though EventObject
        // marks its own copy transient.
        obj = object;
    }
    
    /**
     * Retreives the source of the event.
     *
     * @return the source of the event as an Object
     */
    public Object getSource()
    {
        return obj;
    }
}
