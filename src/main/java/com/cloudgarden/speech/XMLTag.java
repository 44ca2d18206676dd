package com.cloudgarden.speech;

import java.util.Hashtable;

import javax.speech.synthesis.JSMLException;

/** 
* This class parses XML and renders JSML into the synthesizer's markup, either as XML tags or as backslash codes.
* It does not process any document typing (DTD).
* <p>
* This is not a full XML parser. Documents with DTDs, processing instructions and similar
* constructs may not be parsed correctly, but it should do a reasonable job of interpreting
* simple JSML documents.
*/

class XMLTag {

   protected XMLTag nextSibling=null;
   protected XMLTag child=null;
   protected String name=null;
   protected String text="";
   protected int depth;
   protected java.util.Hashtable attributes;
   protected boolean empty=false;
   protected boolean comment=false;
   
   /**
    * Prosody state is static, shared by every tag and every document. makeProsodyTag updates it,
    * so relative and percentage changes build on whatever earlier documents left behind.
    */
   protected static float speechRate=200f;
   protected static float pitchValue=140f;
   protected static float volumeLevel=1f;
   
   private static java.util.Hashtable marks = new java.util.Hashtable();
   /**
    * Keys start above 10, so the first mark registered gets 11. Entries are never removed.
    */
   private static int markCounter = 10;

   private final static boolean debugEnabled=false;
   
   private String openPrefix=null;
   private String closePrefix=null;
   private String closeSuffix=null;
   private String emptySuffix=null;

   /**
   * Protocol to render
   * <p>
   * One of
   * <p>
   * 4 (backslash codes)
   * 5 (XML)
   * <p>
   * -1 until a mode has been set
   */

   private int mode=-1;

/**
 * basic constructor
 * <p>
 */
   protected XMLTag() {
    }

/**
 * simple constructor
 * 
 * @param tagName the name of the tag this class represents
 * @param attrkey the key name of a single attribute
 * @param attrvalue the string value of this attribute
 */

   protected XMLTag( String tagName, String attrkey, String attrvalue ) {
      // Used for prosody tags: depth stays 0 and mode stays -1 until rendered.
      name=tagName; 
      attributes = new java.util.Hashtable();
      attributes.put( attrkey, attrvalue);
      empty=false;  // since there is no text etc.
    }

/**
 * convenience method to test for backslash rendering mode of this tag
 * 
 * @return boolean true if this tag will be rendered in backslash protocol mode
 */

   private boolean isBackslashMode(){
     if ( mode==4) return true;
     return false;
   }

/**
 * convenience method to test for XML rendering mode of this tag
 * 
 * @return boolean true if this tag will be rendered in XML protocol mode
 */

  private boolean isXmlMode(){
  if ( mode==5) return true;
  return false;
  }

/**
 * accessor for the rendering mode of this tag
 * 
 * @return int - 4 for backslash codes, 5 for XML, -1 if not yet set
 */


  protected int getMode( ) {
   return mode;
    }


/**
 * sets this tag to output its text using a specified protocol
 * <p>
 *
 * @param _mode 4 for backslash codes or 5 for XML
 */

  protected void setMode( int _mode) {
     mode=_mode;

   // XML delimiters are set first and then overwritten for backslash mode. Until setMode runs, all
   // four are null.
   openPrefix="<";
   closePrefix="</";
   closeSuffix=">";
   emptySuffix="/>";

     // Backslash codes use "\" for every delimiter, so open and close codes share one form.
     if ( isBackslashMode()==true){
        emptySuffix="\\"; 
        closeSuffix="\\";
        closePrefix="\\";
        openPrefix="\\";
        return;
        }
    }


   /**
    * the open-tag prefix of the current rendering mode, null until a mode has been set
    */
   protected String getPrefix(){
    return openPrefix;
   }

   protected XMLTag getChild(){
    return child;
   }

   protected void setChild( XMLTag newChild){
     child = newChild;
     }

   protected void setNextSibling( XMLTag newSib){
     nextSibling=newSib;
   }

   protected boolean isEmpty(){
    return empty;
   }

   protected void setEmpty( boolean value){
    empty=value;
   }

   protected boolean isComment(){
    return comment;
   }

   protected void setName( String newName){
    name=newName;
   }

   protected String getName(){
    return name;
   }

   protected void setText( String s){
    text=CGEngine.normalizeText( s);
   }

   protected String getText(){
     return text;
   }

    /**
    * put a new attribute on this tag 
    * 
    * @param key the name of the attribute
    * @param value the value of the attribute
    */

   protected void putAttribute( String key, String value){
       if ( attributes==null) attributes = new java.util.Hashtable();
      attributes.put( key, value);
     }

    /**
    * remove an attribute from this tag 
    * 
    * @param key the name of the attribute
    */

   protected void removeAttribute( String key) {
    if ( attributes==null) return;
     attributes.remove( key);
    }

    /**
    * accessor for a named value on this tag 
    * 
    * @param key the name of the attribute
    */
  protected String getAttribute( String key)  {
      if ( attributes==null) return null;
       return (String)attributes.get( key);
     }

    /**
    * accessor for list of attribute names on this tag 
    * 
    * @return the names of all attributes of this tag
    */

   protected String[] getAttributeNames()  {
    // Order follows Hashtable enumeration, not insertion order, so attribute output order is not
    // fixed.
    String[] list; 
  
    if (attributes==null) return new String[ 0];  

      list = new String[ attributes.size()];
      int i=0;
      java.util.Enumeration enumeratedNames = attributes.keys();
      while ( enumeratedNames.hasMoreElements()) {
        list[i++]=(String)enumeratedNames.nextElement();
      }
      return list;
   }
    
    /**
     * internal method
     * <p>
     * @return dictionary of tag attributes
     */
    private Hashtable getAttributeMap(){
      return attributes;
      }

    /**
     * internal method
     * <p>
     * @param map dictionary of tag attributes to set
     */
     private void setAttributeMap( Hashtable map){
       attributes=map;
       }
    
   private void parseTagContent( String content){

   if (content==null) return;

   // content excludes '<' and '>', so substring(3, length-2) strips "!--" and "--".
   if ( ( content.startsWith( "!--")==true) &&  ( content.endsWith( "--")==true) ) { 
     comment=true; name="COMMENT";
     setText( content.substring( 3, content.length()-2));
     return;
   }
   
   // A trailing '/' marks an empty tag and is stripped before splitting.
   if ( content.endsWith( "/")==true) {
    empty=true;
    content=content.substring( 0, content.length()-1);
   }

    // The split honours double quotes, so quoted values keep their spaces. Tag names and attribute
    // keys are upper-cased.
    String[] parts = Utils.split( " ", content, "\"");

    name = parts[ 0].toUpperCase();
    if ( parts.length>1) 
       if ( attributes==null) attributes = new java.util.Hashtable();

    for ( int i=1; i < parts.length; i++) {
      if (( parts[ i]==null) || ( parts[ i]=="")) ; 
      else {
        String[] avpair =  Utils.split( "=", parts[ i], "\"");
        // Only key=value pairs are kept; a bare attribute, or one with several '=', is dropped.
        if ( avpair.length==2)  {
          attributes.put( avpair[ 0].toUpperCase(), Utils.replace( avpair[ 1], "\"", ""));
          }
        }
      }
    }

/**
 * String representation of XML tree
 * 
 * @return String formatted as valid XML
 */

   public String toString(){

     String indent="";

     // The root at depth 1 gets no indent; each deeper level adds three spaces.
     for ( int j=1; j<depth; j++) indent+="   ";
     
     String s = indent;
     String si = s + "   "; // inner levels get one extra indent

     /* We may have text-only content missing a name */

   if (  name!= null)
     { s = s + openPrefix + name;
       String[] attribNames = getAttributeNames(); 
       for ( int i=0; i < attribNames.length; i++) {
         s = s + (" " + attribNames[ i] + "=\"" + getAttribute( attribNames[ i]) + "\"");
         }
       s = s + ">";
       if ( text!="") 
         s = s + "\n" + si +  text;

      }
      else s = s+ text;
   
     if ( child!= null)  s = s + "\n" + child.toString();
     if ( name!=null) s = s + "\n" + indent + closePrefix + name + closeSuffix ;
     if ( nextSibling!= null) s = s + "\n" + nextSibling.toString();

     return s;
    }

/**
 * method to parse XML and create tree of XMLTags
 *
 * @param  inputFragment XML source in <jsml>..</jsml> notation
 */

   protected void parseDocument( String inputFragment) throws JSMLException {
     // Line breaks and tabs become spaces first, so the following replacements see them. Removing
     // "> <" drops whitespace-only text between tags.
     inputFragment = Utils.replace( inputFragment, "\n", " ");
     inputFragment = Utils.replace( inputFragment, "\r", " ");
     inputFragment = Utils.replace( inputFragment, "\t", " ");
     inputFragment = Utils.replace( inputFragment, "  ", " ");
     inputFragment = Utils.replace( inputFragment, " =", "=");
     inputFragment = Utils.replace( inputFragment, "= ", "=");
     inputFragment = Utils.replace( inputFragment, "< ", "<");
     inputFragment = Utils.replace( inputFragment, "</ ", "</");
     inputFragment = Utils.replace( inputFragment, " >", ">");
     inputFragment = Utils.replace( inputFragment, "> <", "><");

     if ( inputFragment.endsWith( " ")==true) 
        inputFragment = inputFragment.substring( 0, inputFragment.length() - 1);
       
     String lookahead = inputFragment.toLowerCase();
     // The checks use the lower-cased copy, so an existing <JSML> root is accepted. Otherwise the
     // input is wrapped so parsing always starts from a single root at depth 1.
     if ( lookahead.startsWith( "<jsml>")!=true)   inputFragment="<jsml>"+inputFragment;
     if ( lookahead.endsWith( "</jsml>")!=true)   inputFragment+="</jsml>";

     parseFragment( inputFragment, 1);
     return;
     }

/**
 * recursive method to parse XML and create tree of XMLTags
 *
 * @param  inputFragment XML source
 * @param _depth how many levels down the tree this method is operating at
 * @return the unparsed remainder starting with a close tag for the parent, or null if all input was consumed
 */

   protected String parseFragment( String inputFragment, int _depth) throws JSMLException {
     try {
       depth=_depth;
       int beginOfTag; int endOfTag;
       int contentLength=inputFragment.length();

       /* Test for malformed input */
       if ( inputFragment.startsWith( "</")==true) { 
         throw ( new JSMLException( "Incorrect nesting near\n" +  inputFragment.substring( 0, Math.min( contentLength, 40))));
         }

       beginOfTag = inputFragment.indexOf( "<");
       endOfTag = inputFragment.indexOf( ">");

       // Adding 2 makes endOfTag point at the '>' of "-->", so the tag content is "!--...--",
       // which parseTagContent recognises.
       if ( inputFragment.startsWith( "<!--")==true) 
         endOfTag = inputFragment.indexOf( "-->") + 2;

       if (( beginOfTag == -1) || ( endOfTag == -1))
         throw ( new JSMLException( "Tag not closed near\n" +  inputFragment.substring( 0, Math.min( contentLength, 40))));

      /* If the tag did not begin immediately, then take the characters up to the next tag and see if there is anything left */
      /* in the buffer. If so return as a sibling of this current tag */
      if ( beginOfTag != 0) {
        setText( inputFragment.substring( 0, beginOfTag));
        inputFragment = inputFragment.substring( beginOfTag);

        /* Since the next tag is a close tag, parent will need to process it, not us */
        if ( inputFragment.startsWith( "</")==true)
          return inputFragment;

        XMLTag t = new XMLTag();
        nextSibling = t;
        return t.parseFragment( inputFragment, _depth);
        }

      /* An open tag: parse its name and attributes */
      parseTagContent( inputFragment.substring( beginOfTag + 1, endOfTag));
      // Empty and comment tags never get children; parsing continues with siblings.
      if ( ( this.isEmpty()==true) || ( this.isComment()==true)) {

        /* return any sibling and let the code continue */
        if ( contentLength != endOfTag + 1) {
           inputFragment = inputFragment.substring( endOfTag + 1);

           /* Perhaps to close */
           if ( inputFragment.startsWith( "</")==true)
             return inputFragment;
           else {
             XMLTag t = new XMLTag();
             nextSibling= t;
             return t.parseFragment( inputFragment, _depth);
             }
         }
        /* empty with no remainder so all have been parsed */
        return null;
      }
        
      /* so we have a non-empty tag here. We get to characters until the next < symbol */
      inputFragment = inputFragment.substring( endOfTag + 1);
      contentLength = inputFragment.length();

      beginOfTag = inputFragment.indexOf( "<");
      endOfTag = inputFragment.indexOf( ">");
      if (( beginOfTag == -1) || ( endOfTag == -1))
        throw ( new JSMLException( "Tag not closed near\n" +  inputFragment.substring( 0, Math.min( contentLength, 40))));

      String closeTag = inputFragment.substring( beginOfTag + 1, endOfTag);

      // The close tag is matched case-insensitively against the upper-cased name.
      if ( closeTag.equalsIgnoreCase( "/" + name) == true) { 
        // no more sub-tags, consume close tag and set text
        setText( inputFragment.substring( 0, beginOfTag));
        if ( contentLength != endOfTag + 1) {
           inputFragment = inputFragment.substring( endOfTag + 1);
           /* Perhaps a close */
           if ( inputFragment.startsWith( "</")) return inputFragment;
           /* Else parse the rest as a sibling */
           XMLTag t = new XMLTag();
           nextSibling= t;
           return t.parseFragment( inputFragment, _depth);
           }
        return null;
        }

      // There are deeper tags so take care of them
       XMLTag c = new XMLTag();
       child = c;
       inputFragment=c.parseFragment( inputFragment, _depth + 1);

      // Come back up and check for close
       contentLength = inputFragment.length();
       beginOfTag = inputFragment.indexOf( "<");
       endOfTag = inputFragment.indexOf( ">");

       // After the children return, the remainder must begin with this tag's own close tag.
       closeTag = inputFragment.substring( beginOfTag + 1, endOfTag);
       if ( closeTag.equalsIgnoreCase( "/" + name) != true) 
           throw ( new JSMLException( "Tag '" + name + "'not closed near\n" +  inputFragment.substring( 0, Math.min( contentLength, 40))));

      // End of tag and no trailer. we're done
       if ( ( endOfTag + 1) == contentLength) return null; 
        
      /* otherwise continue with the remaining text */
       inputFragment = inputFragment.substring( endOfTag + 1);

      /* This might have been a trailing close tag */
      if ( inputFragment.startsWith( "</")) return inputFragment;

      XMLTag t = new XMLTag();
      nextSibling=t;
      return t.parseFragment( inputFragment, _depth);
     }
    catch ( Exception e) { System.out.println( "Error parsing " + inputFragment); e.printStackTrace(); throw new JSMLException ( e.getMessage());}
  }

/**
 * adds a mark to the global mark table and returns the key to access it
 *
 * @param mark url, command string or other string
 * @return an integer representing that mark
 */

  private static synchronized int registerMark( String mark){
    markCounter++;
    marks.put( new Integer( markCounter), mark);
    return markCounter;
   };

/**
 * accesses a mark from its key 
 *
 * @param index an integer representing the mark
 * @return the string provided when the mark was registered
 */

  protected static String lookupMark( int index){
    return (String) marks.get( new Integer( index));
   };

    /**
     * renders an XML tree out into a synthesizer protocol
     * 
     * @param _mode the output protocol, 4 for backslash codes or 5 for XML
     * @return String formatted for that protocol
     */

    protected String render( int _mode) throws JSMLException {

     setMode( _mode);

     String out = "";
     String start="";
     String mark = getAttribute( "MARK");
     // the prosody in force outside this tag, restored once its contents are rendered
     float rate = speechRate, pitch = pitchValue, volume = volumeLevel;
     
     /* If mark is present and we are in backslash mode then we insert the mark as a backslash code
      * Otherwise we insert it as a BOOKMARK tag
      */
     if ( mark != null) {
       if ( this.isBackslashMode()==true)  {
          // Backslash codes can only carry a number, so the mark string is stored in the static
          // table and its key is emitted. Each render registers the mark again under a new key.
          int code = registerMark( mark);
          start = " \\Mrk=" + code + "\\ ";
         }
        else start = "<BOOKMARK MARK=\"" + mark + "\"/>";
       }
     
     /* map JSML tag names to the names of the target protocol */
     name=mapTagName( name);
     
     // Rendering rewrites the tree in place: MARK is dropped here, names are mapped, and PROS,
     // SAYAS, ENGINE and SILENCE nodes are rewritten. A tree is therefore rendered once; a second
     // render loses its marks and starts from names already mapped for the first mode.
     removeAttribute( "MARK");

     if ( name != null) {
       /* handle prosody conversions if we have a PROS tag */
       if ( name.equals( "PROS") ){
          removeAttribute( "RANGE");

          /* Translate each prosody value into its own tag, each nested inside the previous one */

          XMLTag current,head,tail;
      
          String[] attribNames = getAttributeNames(); 
          if ( ( attribNames!=null) && ( attribNames.length > 0)) {

          // One nested tag is built per prosody attribute, in Hashtable key order, with each outer
          // tag becoming the parent of the next. Every call also updates the static prosody state.
          tail = makeProsodyTag( attribNames[ 0], getAttribute( attribNames[ 0]));
          head = tail;
          for ( int i=1; i < attribNames.length; i++) {
            current = makeProsodyTag( attribNames[ i], getAttribute( attribNames[ i]));
            head.setChild( current); 
            head = current;
          }

          // The mark prefix goes on the first child's text when that text is non-empty, otherwise
          // on this node's own text. The PROS branch never adds start to out directly.
          if ( (child != null)  && (!child.getText().equals( ""))) child.setText( start + child.getText());
          else setText( start + text);
   
          /* add the contents of this tag to the bottom of the prosody tree*/
          head.setChild( child);
          head.setText( text);
          
          /* our contents are now the flattened branch */
          setText( tail.getText());
          child = tail.getChild();
          name = tail.getName();
          setAttributeMap( tail.getAttributeMap());
          }
          }
        else { 
          // a regular tag, do processing that is engine specific
          applyEngine();
          applySilence();
          applySayAs();
          out += start;
          }

        // A comment outputs nothing itself, but its children and siblings still render.
        if ( isComment() == true) {} 
        else if ( (name==null) || (name.equals( ""))) out += text;
             else {
              out += ( openPrefix + name);
             
              // emphasis levels are not passed on
              if ( name.equals( "EMPH") || name.equals( "Emp")) removeAttribute( "LEVEL"); 

              String[] attribNames = getAttributeNames(); 
              for ( int i=0; i < attribNames.length; i++) {
                if ( isXmlMode()==true) out += (" " + attribNames[ i] + "=\"" + getAttribute( attribNames[ i]) + "\"");
                else {
                  // In backslash mode an attribute keyed "=" renders as "=value". Example: Spd
                  // with "=" set to "250" gives "\Spd=250\".
                  if (  attribNames[ i].equals( "="))   out += ( "=" + getAttribute( attribNames[ i]));
                  else if (  attribNames[ i].equals( "=\""))   out += ( "=\"" + getAttribute( attribNames[ i]) + "\"");
                       else out += (" " + attribNames[ i] + "=\"" + getAttribute( attribNames[ i]) + "\"");
                  }
                }

              // In XML, empty tags end "/>". In backslash mode empty and non-empty codes both end
              // with "\".
              if ( isEmpty() == true) {
                if ( name.equals( "EMPH"))  {
                   // An empty EMPH emphasises only the first word of the following text. Example:
                   // "very good idea" gives ">very</EMPH> good idea". The sibling's text is
                   // cleared so it is not output twice.
                   if ( ( nextSibling!=null) && (!nextSibling.getText().equals( ""))) {
                     String nextWord = nextSibling.getText();
                     int spacePos = nextWord.indexOf( " ");
                  
                     // if there is only one word, then it all has to get emphasised
                     if ( spacePos == -1) {
                        if ( isXmlMode()==true) out +=  ( ">" + nextWord + "</EMPH>");
                        else out += ( "\\" + nextWord); }
                     else {
                        if ( isXmlMode()==true) out += ( ">" + nextWord.substring( 0, spacePos) + "</EMPH>" + nextWord.substring( spacePos));
                        else out += ( "\\" + nextWord.substring( 0, spacePos) + nextWord.substring( spacePos )); 
                       } 
                    nextSibling.setText( ""); 
                    }
                   else out += emptySuffix;
                  }
                else out += emptySuffix;
                }
              else out += closeSuffix;

              if ( text != "") out += " " + text;
              }
           }
          else out += start + text;

         // Children and siblings render in this node's mode.
         if (child!= null)  out += " " + child.render( getMode());
         speechRate = rate; pitchValue = pitch; volumeLevel = volume;

         // In XML mode the close tag is rendered. Backslash mode has no close tags,
         // so pitch, volume and speed are reset to their defaults instead.
         if ( (name != null) && (isEmpty() != true) && (isComment() != true) && (!name.equals( ""))) 
             if ( isXmlMode()==true) out += (" " + closePrefix + name + closeSuffix);
             else {
               // Backslash mode has no close tags, so these codes restore fixed defaults (0xffff
               // is full volume), not the enclosing level.
               if ( name.equals( "Pit")) out += " \\Pit=140\\ ";
               if ( name.equals( "Vol")) out += " \\Vol=0xffff\\ ";
               if ( name.equals( "Spd")) out += " \\Spd=200\\ ";
               }

        if (nextSibling!= null)  out += ( " " + nextSibling.render( getMode()));
     
        return out;
       }

   private void applySayAs() throws JSMLException {
     if ( name.equals( "SAYAS")==true) {
        String sayasClass, sayasSub, sayasPhon;
        sayasClass = getAttribute( "CLASS");
        sayasSub = getAttribute( "SUB");
        sayasPhon = getAttribute( "PHON");

        String contextName="CONTEXT";
        String idName="ID"; 

        // backslash mode adjustments
        if ( isBackslashMode()==true)  {
           contextName = "Ctx";
           idName = "="; }

        // CLASS is checked before SUB, and SUB before PHON; only the first one present is applied.
        // An unrecognised CLASS leaves the name SAYAS with CLASS removed.
        if ( sayasClass != null) {
          if ( sayasClass.equalsIgnoreCase( "LITERAL")==true) 
            if (  this.isBackslashMode()) 
               setName( "RmS"); 
            else 
               setName( "SPELL"); 
          else {
          if ( sayasClass.equalsIgnoreCase( "DATE")==true) {
            setName( contextName);
            putAttribute( idName, "date_mdy");
            }
          else if ( sayasClass.equalsIgnoreCase( "TIME")==true) {
            setName( contextName);
            putAttribute( idName, "time");
            }
            else if ( sayasClass.equalsIgnoreCase( "DIGITS")==true) {
              setName( contextName);
              if ( this.isXmlMode()==true) 
                 putAttribute( idName, "number_digit");
              else   
                 putAttribute( idName, "Numbers");
              }
            else if ( sayasClass.equalsIgnoreCase( "NUMBER")==true) {
              setName( contextName);
                   if ( this.isXmlMode()==true) 
                    putAttribute( idName, "number_cardinal");
                   else   
                       putAttribute( idName, "Numbers");
                   }
                 }
        removeAttribute( "CLASS");
        }   // sayasClass != null
      else if ( sayasSub != null) {
             // A null name makes render output only the substituted text.
             setName( null);
             setText( sayasSub);
             removeAttribute( "SUB");
            }
           else if ( sayasPhon != null) {
                   if ( isBackslashMode()==true)  {
                      setName( "Prn");
                      // Example: text "read" with PHON "red" renders as "\Prn=read=red\ read
                      // \Prn=read\". The text is cleared so the word is not repeated after the
                      // tag.
                      putAttribute( "=", getText() + "=" + sayasPhon + "\\ " + getText() + " \\Prn=" + getText());
                      setText( "");
                      }
                 else {  
                   setName( "PRON");
                   putAttribute( "SYM", sayasPhon);
                   }
                removeAttribute( "PHON");
                }
              else throw  ( new JSMLException( "Invalid option for SAYAS clause " + getAttributeMap()));
    }
   }

 private void applyEngine( ) {
  if ( name.equals( "ENGINE")==true) {
      String engId = getAttribute( "ENGID");

        if ( engId != null) {

         if ( isBackslashMode()==true) 
           {  setName( "Vce");
           removeAttribute( "ENGID");
           // Semicolons in the engine id become commas for backslash codes.
           putAttribute( "=", Utils.replace( engId, ";", ","));
           }
        else {
          setName( "VOICE");
          removeAttribute( "ENGID");
          putAttribute( "OPTIONAL", engId);
          }
        }
      }
   }

   private void applySilence() {
     if ( ( name.equals( "SILENCE") == true) || ( name.equals( "Pau") == true)) {
      float msec=0.0f;
       String size=getAttribute("SIZE");

      if ( size != null) {
       // Pause lengths scale inversely with the current speech rate. At 200 they are SMALL 300 ms,
       // MEDIUM 1000 ms and LARGE 2000 ms; at 400 they halve. Any other size is a fixed 300 ms,
       // and a missing SIZE adds nothing.
       if ( size.equalsIgnoreCase( "SMALL") == true) msec = 60000.0f/speechRate;
       else if ( size.equalsIgnoreCase( "MEDIUM") == true) msec = 200000.0f/speechRate;
       else if ( size.equalsIgnoreCase( "LARGE") == true) msec = 400000.0f/speechRate;
       else msec = 300.0f;

       if ( isBackslashMode()==true)  
         putAttribute( "=", "" + (int)msec );
          else putAttribute( "MSEC", "" + (int)msec);
        removeAttribute( "SIZE");
        }
      }
     }
   
   private XMLTag makeProsodyTag( String attribute, String value){
        boolean percent = false;
        boolean relative = false;
        boolean reset = false;

        if ( ( value.startsWith( "+") == true) || ( value.startsWith( "-") == true)) {
          relative=true;
          }

        if ( value.equalsIgnoreCase( "RESET")) reset=true;

        if ( value.endsWith( "%") == true)  {
          percent = true;
          value = value.substring( 0, value.length() - 1);
          }

        float oldval=0f;
       // Any value that is neither RESET nor a number, after one trailing "%" is removed, throws
       // NumberFormatException.
       if ( reset==false) oldval = new Float( value).floatValue();
        float newval = oldval;

        /* Adapt based on % or relative vs absolute */
       if ( attribute.equals( "RATE") == true) {
              // A percentage is taken from the current value: at a rate of 200, "+20%" gives 240,
              // and XML ABSSPEED is (240-200)/10 = 4. When a value such as "-10%" has both a sign
              // and "%", the percentage rule wins.
              if ( percent==true)  newval = speechRate * ( 1 + oldval * 0.01f);
              else
               if ( relative==true) newval = speechRate + oldval;
               else if ( reset==true) newval = 200.0f;
       speechRate = newval;

        // backslash mode adjustments
        if ( isBackslashMode()==true)   {
            return new XMLTag( "Spd", "=", "" + (int)newval); }
         else {
          // The int cast truncates toward zero, so a rate of 195 gives ABSSPEED 0, not -1.
          int temp =  (int)( (newval-200.0f)/10.0f);
            return new XMLTag( "RATE", "ABSSPEED", "" + temp);
            }
          }
   else if ( attribute.equals( "VOL") == true) {
        if ( percent==true)   newval = volumeLevel * ( 1 + oldval * 0.01f);
        else if ( relative==true) newval = volumeLevel + oldval;
             else if ( reset==true) newval = 1.0f;
       volumeLevel = newval;
       /* scale volume by 100 */
       newval = newval * 100f;

        // backslash mode adjustments
        if ( isBackslashMode()==true)  {
           return new XMLTag( "Vol", "=", "" + (int)(newval * 65535.0f / 100.0f));
            }
            else {
                  return new XMLTag( "VOLUME", "LEVEL", "" + (int) newval);
                  }
      }
    else if ( attribute.equals( "PITCH")==true) {
       if ( percent==true)    newval = pitchValue * ( 1 + oldval * 0.01f);
           else if ( relative== true) newval = pitchValue + oldval;
                else if ( reset==true) newval = 140.0f;

        pitchValue = newval;
        // backslash mode adjustments
        if ( isBackslashMode()==true)    
          return new XMLTag( "Pit", "=", "" + (int)newval);
        else {
               // map the pitch value onto the engine's middle pitch scale
               return new XMLTag( "PITCH", "ABSMIDDLE", "" + (int)(((2.0f * (newval - 70.0f))/21.0f) - 10.0f));
              }
     }
     else return null;
   }

   private String mapTagName( String name) {
    if ( name==null) return null;

       if ( isXmlMode()==true)  {
           if ( name.equals( "EMP")) return "EMPH";
           if ( name.equals( "BREAK")) return "SILENCE";
           if ( name.equals( "SENT")  || name.equals( "PARA") ) return null;
           if ( name.equals( "MARKER")) return null;
           if ( name.equals( "JSML")) return "SAPI";
           }
       else if ( isBackslashMode()==true){
           if ( name.equals( "EMP")) return "Emp";
           if ( name.equals( "BREAK")) return "Pau";
           if ( name.equals( "SENT") || name.equals( "PARA") ) return null;
           if ( name.equals( "MARKER")) return null;
           // An empty name makes the root output only its text and children.
           if ( name.equals( "JSML")) return""; 
           }
    return name;
  }


  public static void main( String[] args) {
 
   try {
    String sampleXML = Utils.getFileAsString( "test.xml");

    XMLTag tag = new XMLTag();
    tag.parseDocument( sampleXML);
    System.out.println( tag.toString());
    System.out.println( tag.render( 4));
   }
   catch ( Exception e){ e.printStackTrace( System.out); System.out.println( e);}
  }//main
}
