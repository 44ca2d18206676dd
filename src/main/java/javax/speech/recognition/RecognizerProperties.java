/*
 * Getter and setter pairs for a recognizer's run-time tuning: timeouts, confidence, speed against
 * accuracy, the number of alternatives and whether result audio is provided. Each setter may
 * refuse a value by throwing the JavaBeans PropertyVetoException.
 */
package javax.speech.recognition;

import java.beans.PropertyVetoException;

import javax.speech.EngineProperties;

/**
 * The run-time properties of a recognizer.
 */
public interface RecognizerProperties extends EngineProperties {
    public float getCompleteTimeout();

    public float getConfidenceLevel();

    public float getIncompleteTimeout();

    public float getSpeedVsAccuracy();

    public int getNumResultAlternatives();

    public boolean isResultAudioProvided();

    /**
     * Read-only: unlike the other properties here, it has no matching setter.
     */
    public boolean isTrainingProvided();

    public void setCompleteTimeout(float timeout) throws PropertyVetoException;

    public void setConfidenceLevel(float confidenceLevel) throws PropertyVetoException;

    public void setIncompleteTimeout(float timeout) throws PropertyVetoException;

    public void setSpeedVsAccuracy(float speedVsAccuracy) throws PropertyVetoException;

    public void setNumResultAlternatives(int num) throws PropertyVetoException;

    public void setResultAudioProvided(boolean audio) throws PropertyVetoException;
}
