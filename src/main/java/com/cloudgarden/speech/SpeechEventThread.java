/*
 * Declares a Thread subclass that adds nothing of its own.
 */
package com.cloudgarden.speech;

public class SpeechEventThread extends Thread {
}
