package com.cloudgarden.audio;

/** 
 * Provides an interface for an object that is both an AudioSource and an AudioSink. 
 */
public interface AudioConnector extends AudioSource, AudioSink
{
	
}
