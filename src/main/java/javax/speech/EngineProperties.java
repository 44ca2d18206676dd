package javax.speech;

/**
 * Parent of RecognizerProperties and SynthesizerProperties.
 */
public interface EngineProperties {
}
