package de.rennotro.dsj;

/*
 * Stand-in for the DirectShow BDA (digital TV) graph. Its transport stream packets come as
 * "TS_BUFFER_FILLED" events of type 66 carrying a DSSampleBuffer, handed to setEvent.
 */
public class DSBDAGraph extends DSFiltergraph {
}
