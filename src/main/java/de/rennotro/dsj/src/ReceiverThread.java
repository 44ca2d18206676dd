package de.rennotro.dsj.src;

/**
 * Base of the threads that receive a source's packets.
 */
class ReceiverThread extends Thread {
}
