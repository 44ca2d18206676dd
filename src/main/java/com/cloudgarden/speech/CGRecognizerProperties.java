/*
 * Maps recognizer properties onto numbered native properties. Getters read a long through
 * recognizer.getProperty and divide it by 100; setters require the ALLOCATED state, range-check
 * the value, and write it times 100. Confidence is stored inverted, as 100 minus level times 100.
 * The alternatives count and the result-audio flag are also kept in fields, and reset applies
 * fixed defaults while ignoring vetoes.
 */
package com.cloudgarden.speech;

import java.beans.PropertyVetoException;

import javax.speech.recognition.RecognizerProperties;

class CGRecognizerProperties extends CGEngineProperties implements
RecognizerProperties
{
	/**
	 * The same object that the superclass holds as engine, kept with its recognizer type.
	 */
	CGRecognizer recognizer;
	
	/**
	 * Cached value; the getter returns this field without querying the recognizer.
	 */
	int numResultAlternatives = 0;
	
	
	//////////////////////////////////////////
	private static final long speedVsAccuracyKey = 1;
	private static final long acceptConfidenceKey = 2;
	private static final long rejectConfidenceKey = 3;
	private static final long confidenceLevelKey = 4;
	private static final long completeTimeoutKey = 5;
	private static final long incompleteTimeoutKey = 6;
	private static final long reservedKey7 = 7;
	private static final long sensitivityKey = 8;
	

	private boolean trainingProvided = true;
	private boolean resultAudioProvided = false;

	////////// methods ///////////////////////
	
	public CGRecognizerProperties(CGRecognizer recognizer)
	{
		super(recognizer);
		this.recognizer = recognizer;
	}


	
	
	public float getCompleteTimeout()
	{
		long val;
		val = recognizer.getProperty(
									recognizer.getID(),
									completeTimeoutKey);
		// For example, a stored 50 reads back as 0.5 seconds.
		float fval =  (float) (val/100.0);
   		return fval;  		
	}
	public  float getConfidenceLevel()
	{

		long confidenceLevel = recognizer.getProperty(
									recognizer.getID(),
									confidenceLevelKey);
		
		// Inverts the stored value: a stored 30 reads back as a confidence level of 0.7.
		float fval = 1.0f - (((float)confidenceLevel/100.0f));
		
		return(  fval  );  
	}
	
	public float getIncompleteTimeout()
	{
		long val;

		val = recognizer.getProperty(
									recognizer.getID(),
									incompleteTimeoutKey);
		float fval = ((float)val/(float)100.0);
   		return fval; 
	}
	
	public int getNumResultAlternatives()
	{

		return numResultAlternatives;		
	
	}
	
	public float getSensitivity()
	{

		if(recognizer.isSapi5())
		{
			// -1 means the value is not available.
			return (float) -1.0; // not settable for SAPI5
		}
		
		long sensitivity = recognizer.getProperty(
									recognizer.getID(),
									sensitivityKey);
		float ret = ((float)sensitivity/(float)100.0);

		return ret;

	}
	
	public float getSpeedVsAccuracy()
	{
		long accuracy = recognizer.getProperty(
									recognizer.getID(),
									speedVsAccuracyKey);
		
		float ret = ((float)accuracy/(float)100);
		return ret;
		
	}
	
	public void  setSpeedVsAccuracy( float speedVsAccuracy) throws
	    java.beans.PropertyVetoException
	{
		
		checkAllocated();
		checkRange( 0.000f, 1.0f,  speedVsAccuracy );

		recognizer.setProperty(
							recognizer.getID(),
							speedVsAccuracyKey,
							(long)(speedVsAccuracy * 100.0));
		
	}
	
	
	public boolean  isResultAudioProvided(){ return(resultAudioProvided); }
	
	public boolean  isTrainingProvided(){ return(trainingProvided);}
	
	public void  setCompleteTimeout(float period) throws
	    java.beans.PropertyVetoException
	{
		checkAllocated();
		// For example, 0.5 seconds is stored as 50. Bounds are inclusive.
		checkRange( 0.100f, 2.000f,  period );
		recognizer.setProperty(
							recognizer.getID(),
							completeTimeoutKey,
							(long)(period * 100));
	}
	
	
	public  void  setConfidenceLevel(float level) throws
	    java.beans.PropertyVetoException
	{
		checkAllocated();
		checkRange( 0.000f, 1.000f, level );
		// The accept, reject and overall confidence keys all get the same value: level 0.5 gives
		// 50, and level 0.8 gives 20.
		recognizer.setProperty(
							recognizer.getID(),
							acceptConfidenceKey,
							(long)(100.0f - level * 100.0f));
		recognizer.setProperty(
							recognizer.getID(),
							rejectConfidenceKey,
							(long)(100.0f - level * 100.0f));
		
		
		recognizer.setProperty(
							recognizer.getID(),
							confidenceLevelKey,
							(long)(100.0f - level * 100.0f));
		
	}
	
	
	
	public void  setIncompleteTimeout(float period) throws
	    java.beans.PropertyVetoException
	{
		checkAllocated();
		checkRange( 0.200f, 5.000f, period );
		recognizer.setProperty(
							recognizer.getID(),
							incompleteTimeoutKey,
							(long)(period * 100));
	}
	
	
	
	public void  setNumResultAlternatives(int nbrAlts) throws
	    java.beans.PropertyVetoException
	{
		checkAllocated();
		// The int is widened to float, so the allowed range is 0 to 15 inclusive.
		checkRange(  0.0f, 15.0f, nbrAlts );
        
		// The cache is updated before the native call.
		numResultAlternatives = nbrAlts;
		
		recognizer.setMaxAlts(recognizer.getID(),nbrAlts);
        
	}
	
	
	
	public void setResultAudioProvided(boolean values) throws
	    java.beans.PropertyVetoException
	{
		// Needs neither allocation nor a range check; the flag is stored before retainAudio is
		// called.
		this.resultAudioProvided = values;
		recognizer.retainAudio( values );
	}
	
	
	
	public  void setSensitivity( float level)  throws
	    java.beans.PropertyVetoException
	{
		// sensitivity cannot be set for SAPI5 engines

		if(recognizer.getSapiVersion() == 5)
		{

			// This check runs before checkAllocated, so a SAPI5 engine vetoes in any state.
			throw new java.beans.PropertyVetoException("This property cannot be set for a SAPI5 engine",  null);
		}
		
		
		checkAllocated();
		checkRange( 0.000f, 1.000f, level );
		recognizer.setProperty(
							recognizer.getID(),
							sensitivityKey,
							(long)(level * 100));
	}
	
	
	
	public void  setTrainingProvided( boolean value) throws
	    java.beans.PropertyVetoException
	{
	   // this JSAPI property cannot be changed
		
		throw new PropertyVetoException("This property cannot be set", null);
		
	}

	
	
	
	
	public void reset()
	{

		// Each setter has its own try, so one veto doesn't stop the rest. setTrainingProvided
		// always vetoes, and when the recognizer isn't allocated only the result-audio flag
		// changes.
		try { setResultAudioProvided(false); } 
			catch (PropertyVetoException e) {
	}
		try { setTrainingProvided(true); } 
			catch (PropertyVetoException e) {
	}
		try { setNumResultAlternatives(3); } 
			catch (PropertyVetoException e) {
	}
		try { setCompleteTimeout(0.5f); } 
			catch (PropertyVetoException e) {
	}
		try { setConfidenceLevel(0.5f); } 
			catch (PropertyVetoException e) {
	}
		try { setIncompleteTimeout(2.0f); } 
			catch (PropertyVetoException e) {
	}
		try { setSpeedVsAccuracy(0.5f); } 
			catch (PropertyVetoException e) {
	}
		
		

	}


	
	
	private void checkAllocated() throws PropertyVetoException
	{
		// can only set properties when in allocated
		
		if(recognizer.testEngineState(recognizer.ALLOCATED) == false)
		{
			throw new PropertyVetoException("This property can only be changed when the recognizer is allocated",  null);
		
		}
	
	}

	
	private void checkRange(float low, float high, float value) 
		throws PropertyVetoException

	{
		// Both bounds are inclusive, so low and high themselves are accepted.
		if(value > high || value < low)
			throw new PropertyVetoException(
			"The parameter passed in (" + value +")"
			+" was outside the allowed range of " + low + " to " + high,
			 null);
		
	}
	
}
