package com.cloudgarden.speech;

import javax.speech.synthesis.SpeakableEvent;

/**
* Extension of SpeakableEvent for Microsoft Speech Engine.
* <p>
* 
* It has the following additional features:
* <UL>
* <LI>Makes visual events such as changes to mouth geometry available to the programmer.
* <LI>Non-standard event types are defined, in case someone wants to intercept them. 
* These event types are: MOUTH_SHAPE, VISEME, PHONEME (see also method {@link #isMSPhoneID}).
* <LI>SentenceType is set, when applicable.
* </UL>
* 
* @see javax.speech.synthesis.SpeakableListener
*/
public class CGSpeakableEvent extends SpeakableEvent {
	/**
	 * non-standard index: type returned when Mouth Shape changes during synthesis. 
	 */
	public static final int MOUTH_SHAPE = 2000;
	/**
	 * non-standard index: type returned when a viseme is returned by the synthesizer. 
	 */
	public static final int VISEME = 2001;
	/**
	 * non-standard index: type returned when a phoneme is returned by the synthesizer. 
	 */
	public static final int PHONEME = 2002;
	/**
	 * Sentence type codes, matching the values listed on getSentenceType. Zero is also what an
	 * event gets when no constructor set the type.
	 */
	public static final int UNKNOWN =  0;
	public static final int COMMAND = 1;
	public static final int EMPHASIS = 2;
	public static final int EXCLAMATION = 3;
	public static final int QUESTION = 4;
	public static final int STATEMENT = 5;
	
	/**
	 * Viseme numbers 0 to 21, used directly as indexes into mouthHeights and mouthWidths, which
	 * both hold 22 entries.
	 */
	public static final int VISEME_SILENCE=0;
	public static final int VISEME_AE_AX_AH=1;
	public static final int VISEME_AA=2;
	public static final int VISEME_AO=3;
	public static final int VISEME_EY_EH_UH=4;
	public static final int VISEME_ER=5;
	public static final int VISEME_Y_IY_IH_IX=6;
	public static final int VISEME_W_UW=7;
	public static final int VISEME_OW=8;
	public static final int VISEME_AW=9;
	public static final int VISEME_OY=10;
	public static final int VISEME_AY=11;
	public static final int VISEME_H=12;
	public static final int VISEME_R=13;
	public static final int VISEME_L=14;
	public static final int VISEME_S_Z=15;
	public static final int VISEME_SH_CH_JH_ZH=16;
	public static final int VISEME_TH_DH=17;
	public static final int VISEME_F_V=18;
	public static final int VISEME_D_T_N=19;
	public static final int VISEME_K_G_NG=20;
	public static final int VISEME_P_B_M=21;
	private static final int[] ipaCodes = {0,  0x002D,   0x0021,   0x0020,   0x002C,   0x002E,  0x003F,  0x005F, 0x02C8, 0x02CC, 0x0251, 0x00E6, 0x028C, 0x0254};  
	// mouth height for each viseme, indexed by viseme number
	private static final int[] mouthHeights = {	0,    150,  250,	    250, 	150,    	150,    	100,        50, 		150,	200,	150,	200,  100,  50, 
																		50,     50,     50,     20,     50,     50,     50,     50   };

	// mouth width for each viseme, indexed by viseme number
	private static final int[] mouthWidths= {  	117, 150,  80,     100, 		180,		100,    	200, 	  20,		150,	50,    50,    50,   200,  200,
																		200,    200,    200,    200,    200,    200,    250,    200    }; 

	/**
	 * Any of these fields a constructor does not assign stays 0.
	 */
	private int sentenceType,mouthHeight, mouthWidth, mouthUpturn, jawOpen, teethUpperVisible, teethLowerVisible, tonguePosn, lipTension;
	private int viseme;
	private int phoneme;
	/**
	 * Only the viseme/phoneme constructor sets this to true.
	 */
	boolean msPhoneIdSet=false;
	/**
	 * Fills the mouth-shape fields from the viseme tables, and only for VISEME events; other ids
	 * are left unchanged. The event id itself stays VISEME. For example, VISEME_AA (2) gives
	 * height 250 and width 80. Every other shape field gets a fixed value whatever the viseme is.
	 * A viseme outside 0..21 throws ArrayIndexOutOfBoundsException.
	 */
	public void convertToMouthShapeEvent(){
		if(getId()!=VISEME) return;
		mouthHeight=mouthHeights[viseme];
		mouthWidth=mouthWidths[viseme];
		mouthUpturn=153;
		jawOpen=127;
		teethLowerVisible=127;
		teethUpperVisible=127;
		tonguePosn=127;
		lipTension=0;
	}
	/**
	 * Type of the text being spoken.
	 * <br>1 = command, 3 = exclamation, 5 = statement, 4 = question, 2 = emphasis 
	 */
	public int getSentenceType() {
		return sentenceType;
	}

	/**
	 * Height of the mouth: ranges from a minimum of zero for a closed mouth to a maximum 
	 * of 255 for an open mouth.
	 */
	public int getMouthHeight() {
		return mouthHeight;
	}

	/**
	 * Width of the mouth: ranges from a minimum of zero to a maximum of 255.
	 */
	public int getMouthWidth() {
		return mouthWidth;
	}

	/**
	 * Upturn of the upper lip: ranges from a minimum of zero to a maximum of 255.
	 */
	public int getMouthUpturn() {
		return mouthUpturn;
	}

	/**
	 *  Angle of the jaw: ranges from a minimum of zero for a closed jaw to a maximum 
	 *  of 255 for a fully open jaw.
	 */
	public int getJawOpen() {
		return jawOpen;
	}

	/**
	 * Degree to which the upper teeth are visible: ranges from a minimum of zero 
	 * to a maximum of 255 for all teeth visible
	 */
	public int getTeethUpperVisible() {
		return teethUpperVisible;
	}

	/**
	 * Degree to which the lower teeth are visible: ranges from a minimum of zero 
	 * to a maximum of 255 for all teeth visible
	 */
	public int getTeethLowerVisible() {
		return teethLowerVisible;
	}

	/**
	 * Position of the tongue in the oral cavity for the current phoneme.
	 */
	public int getTonguePosn() {
		return tonguePosn;
	}

	/**
	 * The amount of tension in the lips, ranging between 0 and 255.
	 */
	public int getLipTension() {
		return lipTension;
	}

	public int getViseme() {
		return viseme;
	}

	/**
	 * Engine-specific phoneme code.
	 */
	public int getPhoneme() {
		return phoneme;
	}
	/**
	 * @return true if the event was created with a viseme and a phoneme id
	 */
	public boolean isMSPhoneID(){
		return msPhoneIdSet;
	}
	
	/**
	 * Viseme/phoneme form. Mouth-shape fields stay 0 until convertToMouthShapeEvent is called.
	 */
	public CGSpeakableEvent(Object source, int id, int viseme, int phoneme){
		super(source,id);
		this.viseme=viseme;
		this.phoneme=phoneme;
		msPhoneIdSet=true;
	}
	
	/**
	 * Mouth-shape form. viseme is never assigned here, so it reads as VISEME_SILENCE (0).
	 */
	CGSpeakableEvent(Object source,int id, int sentenceType, int mouthHeight,int mouthWidth,int mouthUpturn, int jawOpen, int teethUpperVisible,
		int teethLowerVisible, int tonguePosn, int lipTension, int phoneme){
		super(source,id);
		this.sentenceType=sentenceType;
		this.mouthHeight=mouthHeight;
		this.mouthWidth=mouthWidth;
		this.mouthUpturn=mouthUpturn;
		this.teethUpperVisible=teethUpperVisible;
		this.jawOpen=jawOpen;
		this.teethLowerVisible=teethLowerVisible;
		this.tonguePosn=tonguePosn;
		this.lipTension=lipTension;
		this.phoneme=phoneme;
		msPhoneIdSet=false;
	}
	CGSpeakableEvent(Object source, int id){
		super(source,id);
	}
	/**
	 * Marker form, passed straight to SpeakableEvent.
	 */
	CGSpeakableEvent( Object source, int id, String text,int markerType){
		super(source,id,text,markerType);
	}
	/**
	 * Word form with character offsets, passed straight to SpeakableEvent.
	 */
	CGSpeakableEvent( Object source, int id, String word,int charStart, int charEnd){
		super(source,id,word,charStart,charEnd);
	}
}
