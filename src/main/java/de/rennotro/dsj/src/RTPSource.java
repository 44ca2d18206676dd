package de.rennotro.dsj.src;

/**
 * A source of plain RTP streams.
 */
public class RTPSource extends Source {
}
