/*
 * Checks that XMLTag turns JSML into engine markup. Mode 5 gives XML elements inside a SAPI
 * element, mode 4 gives backslash control codes, and malformed input raises JSMLException. Every
 * case goes through render, which parses into a fresh XMLTag and flattens the output.
 */
package com.cloudgarden.speech;

import static org.junit.Assert.*;

import javax.speech.synthesis.JSMLException;

import org.junit.Test;

/** JSML into the engine markup: XML (SAPI5) and backslash codes (SAPI4). */
public class XMLTagTest {

    static String render(String jsml, int mode) throws JSMLException {
        XMLTag tag = new XMLTag();
        tag.parseDocument(jsml);
        // Runs of whitespace collapse to one space and the ends are trimmed, so the expected
        // strings need not match the renderer's line breaks or indentation.
        return tag.render(mode).replaceAll("\\s+", " ").trim();
    }

    @Test
    public void eachTagKind() throws JSMLException {
        assertEquals("<SAPI> Hello <EMPH> big </EMPH> world. </SAPI>",
            render("<jsml><para><sent>Hello <emp>big</emp> world.</sent></para></jsml>", 5));
        assertEquals("<SAPI> <RATE ABSSPEED=\"5\"> fast <SILENCE MSEC=\"800\"/> on </RATE> </SAPI>",
            render("<pros rate=\"250\">fast <break size=\"medium\"/> on</pros>", 5));
        assertEquals("<SAPI> <VOLUME LEVEL=\"50\"> quiet </VOLUME> </SAPI>", render("<pros vol=\"0.5\">quiet</pros>", 5));
        assertEquals("<SAPI> <SPELL> ABC </SPELL> <CONTEXT ID=\"number_digit\"> 42 </CONTEXT> World Wide Web"
            + " <PRON SYM=\"red\"> read </PRON> </SAPI>",
            render("<sayas class=\"literal\">ABC</sayas> <sayas class=\"digits\">42</sayas>"
                + " <sayas sub=\"World Wide Web\">WWW</sayas> <sayas phon=\"red\">read</sayas>", 5));
        assertEquals("<SAPI> <VOICE OPTIONAL=\"Mary;f\"> text </VOICE> </SAPI>",
            render("<engine engid=\"Mary;f\">text</engine>", 5));
        assertEquals("<SAPI> Go <BOOKMARK MARK=\"here\"/> on </SAPI>", render("Go <marker mark=\"here\"/> on", 5));

        String codes = render("<pros rate=\"200\">Go <marker mark=\"there\"/> <emp>now</emp></pros>", 4);
        // The regex keeps only the digits between "\Mrk=" and the next backslash. lookupMark must
        // map that number back to the marker's name, so the test never fixes the number itself.
        int mark = Integer.parseInt(codes.replaceAll(".*\\\\Mrk=(\\d+)\\\\.*", "$1"));
        assertEquals("there", XMLTag.lookupMark(mark));
        // The end of the pros span is expected as a second speed code carrying the same 200.
        assertEquals("\\Spd=200\\ Go \\Mrk=" + mark + "\\ \\Emp\\ now \\Spd=200\\", codes);
    }

    @Test
    public void prosodyEndsWithItsTagAndEveryTagIsClosed() throws JSMLException {
        // the small break after the faster part is 300 ms at the rate outside it
        assertEquals("<SAPI> <RATE ABSSPEED=\"10\"> a </RATE> <SILENCE MSEC=\"300\"/> </SAPI>",
            render("<pros rate=\"+100\">a</pros> <break size=\"small\"/>", 5));
        // An empty emp element must still come out closed, as a self-closing EMPH.
        assertEquals("<SAPI> Go <EMPH/> </SAPI>", render("Go <emp/>", 5));
    }

    @Test
    public void malformedJsml() {
        // Each input must fail: an element left open, an end tag with no start, a sayas with no
        // attribute, and an emp closed by a pros end tag.
        String[] bad = {"<emp>unclosed", "</sent>stray", "<sayas>x</sayas>", "<emp>a</pros>"};
        for (int i = 0; i < bad.length; i++) {
            try {
                render(bad[i], 5);
                fail(bad[i]);
            } catch (JSMLException expected) {
            }
        }
    }
}
