package de.rennotro.dsj.src;

/**
 * Handler of a network source's stream.
 */
class StreamHandler {
}
