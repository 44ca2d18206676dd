/*
 * Maps hex language IDs, optionally followed by ';' and more text, to java.util.Locale objects. A
 * static initializer walks a flat string table in triples of ID, language and country and fills a
 * Hashtable keyed by the ID. getLocaleFromId trims the input at ';', uppercases it and reads from
 * that table. Class initialization runs the initializer before any static method, so lookups
 * always see the filled table.
 */
package com.cloudgarden.speech;

import java.util.Hashtable;
import java.util.Locale;

class LangToLocale {

  // Microsoft language ID (hex) followed by language and country
  private static Hashtable localeById = new Hashtable();
  /**
   * Kept flat so it reads as consecutive triples; an empty country string gives a language-only
   * Locale, so "409","en","US" becomes en_US while "9","en","" becomes plain en.
   */
  private static final String [] LOCALE_DATA =
    {"4C0A","es","NI","400A","es","BO","42F","mk","","340A",
    "es","CL","3409","en","","4001","ar","QA","427","lt","LT","425","et","",
    "424","sl","","280A","es","PE","422","uk","","2809","en","","3401",
    "ar","KW","41F","tr","","41E","th","","41D","sv","SE","41C","sq","","41B","sk","",
    "1C0A","es","DO","41A","sr","","1C09","en","ZA","2801","ar","SY","419","ru","","418","ro","",
    "416","pt","BR","415","pl","","100C","fr","CH","414","no","","413","nl","",
    "100A","es","GT","412","ko","","1009","en","CA","1C01","ar","TN","411","ja","",
    "410","it","IT","1007","de","LU","40F","is","","40E","hu","","40D","iw","","1004","zh","",
    "40C","fr","FR","40B","fi","","40A","es","ES","409","en","US","1001","ar",
    "LY","408","el","","407","de","DE","406","da","","405","cs","","404","zh","",
    "403","ca","","402","bg","","401","ar","SA","500A","es","PR","440A","es","SV","380A","es","UY",
    "827","lt","","2C0A","es","AR","2C09","en","","3801","ar","","81D","sv","","200A","es","VE","81A","sr","",
    "2009","en","","2C01","ar","JO","816","pt","PT","814","no","","140C","fr","LU",
    "813","nl","","140A","es","CR","1409","en","NZ","2001","ar","OM","810","it","CH","1407","de","","80C","fr","BE","1404","zh","",
    "80A","es","MX","809","en","GB","1401","ar","DZ","807","de","CH","804","zh","","801","ar","IQ","480A","es","HN","3C0A","es","PY",
    "2F","mk","","300A","es","EC","3009","en","","3C01","ar","BH","27","lt","","25","et","","24","sl","","240A","es","CO",
    "C1A","sr","","22","uk","","2409","en","","3001","ar","LB","1F","tr","","1E","th","","1D","sv","",
    "180C","fr","","1C","sq","","1B","sk","","180A","es","PA","1A","sr","","1809","en","IE","2401","ar","YE","19","ru","",
    "18","ro","","16","pt","","15","pl","","C0C","fr","CA","14","no","","13","nl","","C0A","es","","12","ko","","C09","en","AU",
    "1801","ar","MA","11","ja","","10","it","","C07","de","AT","F","is","","E","hu","","D","iw","","C04","zh","HK","C","fr","",
    "B","fi","","A","es","","9","en","","C01","ar","EG","8","el","","7","de","","6","da","","5","cs","","4","zh","","3","ca","",
    "2","bg","","1","ar",""};

    private static final int CODE_1=0, CODE_2=54, CODE_3=28, CODE_4=1, CODE_5=43, CODE_6=77, CODE_7=44,
        CODE_8=45, CODE_9=35, CODE_10=69, CODE_11=2, CODE_12=3, CODE_13=4, CODE_14=26, CODE_15=5,  CODE_16=6,
        CODE_17=19, CODE_18=9, CODE_19=37, CODE_20=56, CODE_21=41, CODE_22=11, CODE_23=12, CODE_24=55, CODE_25=7,
         CODE_26=8, CODE_27=71, CODE_28=13, CODE_29=57, CODE_30=14, CODE_31=15, CODE_32=33, CODE_33=16, CODE_34=17,
         CODE_35=75, CODE_36=96, CODE_37=63, CODE_38=87, CODE_39=18, CODE_40=38, CODE_41=39, CODE_42=47, CODE_43=62,
         CODE_44=76, CODE_45=88, CODE_46=78, CODE_47=97, CODE_48=20, CODE_49=72, CODE_50=21, CODE_51=22, CODE_52=70,
         CODE_53=24, CODE_54=25, CODE_55=79, CODE_56=26, CODE_57=89, CODE_58=27, CODE_59=36, CODE_60=10, CODE_61=65,
         CODE_62=29, CODE_63=73, CODE_64=68, CODE_65=74, CODE_66=30, CODE_67=31, CODE_68=34, CODE_69=32, CODE_70=67,
         CODE_71=42, CODE_72=0, CODE_73=1, CODE_74=2, CODE_75=1, CODE_76=2, CODE_77=3, CODE_78=4, CODE_79=5, CODE_80=6,
         CODE_81=7, CODE_82=8, CODE_83=9, CODE_84=10, CODE_85=11, CODE_86=12, CODE_87=13, CODE_88=14, CODE_89=15,
         CODE_90=16, CODE_91=1, CODE_92=2, CODE_93=1, CODE_94=2, CODE_95=3, CODE_96=4, CODE_97=5, CODE_98=1,
         CODE_99=2, CODE_100=1, CODE_101=2, CODE_102=3, CODE_103=4, CODE_104=5, CODE_105=6, CODE_106=7, CODE_107=8,
         CODE_108=9, CODE_109=10, CODE_110=11, CODE_111=12, CODE_112=13, CODE_113=1, CODE_114=2, CODE_115=3, CODE_116=4,
         CODE_117=5, CODE_118=6, CODE_119=1, CODE_120=2, CODE_121=3, CODE_122=4, CODE_123=5, CODE_124=1, CODE_125=2,
         CODE_126=2, CODE_127=1, CODE_128=1, CODE_129=2, CODE_130=1, CODE_131=2, CODE_132=2, CODE_133=1, CODE_134=2,
         CODE_135=2, CODE_136=1, CODE_137=2, CODE_138=3, CODE_139=1, CODE_140=2, CODE_141=3, CODE_142=4, CODE_143=5,
         CODE_144=6, CODE_145=7, CODE_146=8, CODE_147=9, CODE_148=10, CODE_149=11, CODE_150=12, CODE_151=13, CODE_152=14,
         CODE_153=15, CODE_154=16, CODE_155=17, CODE_156=18, CODE_157=19, CODE_158=20, CODE_159=1, CODE_160=2, CODE_161=1,
         CODE_162=2, CODE_163=1, CODE_164=2, CODE_165=0, CODE_166=0, CODE_167=1, CODE_168=0, CODE_169=0, CODE_170=1,
         CODE_171=2, CODE_172=3, CODE_173=0, CODE_174=1, CODE_175=1, CODE_176=0, CODE_177=1, CODE_178=0, CODE_179=1;

  static {

    // Steps by three and reads i+1 and i+2, so the table length must be a multiple of three or
    // class initialization fails with an index error. A repeated ID would be overwritten by its
    // later entry.
    for (int i=0; i<LOCALE_DATA.length; i+=3)
      localeById.put(LOCALE_DATA[i], new Locale(LOCALE_DATA[i+1], LOCALE_DATA[i+2]));
  }

  /**
   * Indexed by a value from 0 to 15, so both digits and the uppercase letters used by the table's
   * keys are covered.
   */
  static String [] HEX_DIGITS = new String[]{"0","1","2","3","4","5","6","7","8","9",
           "A","B","C","D","E","F"};

  /**
   * Builds the digits from least to most significant, prepending each one, so the result has no
   * leading zeros and uses uppercase letters like the table keys. Negative input skips the loop
   * and returns an empty string.
   */
  private String toHex(int intValue) {
    String result = "";
    // Needed because the loop below never runs for zero and would otherwise return an empty
    // string.
    if (intValue==0) return "0";
    while (intValue>0) {
      // Masking with 15 keeps the low four bits, one hex digit; for example 1033 gives 9, then
      // 1033/16 = 64 gives 0, then 64/16 = 4 gives 4, producing "409".
      int thisDigit = intValue & 15;
      String s = String.valueOf(HEX_DIGITS[thisDigit]);
      result = s + result;
      intValue /= 16;
    }
    return result;
  }



  /**
   * Looks up the locale for a hex Microsoft language ID; anything after a ';' is ignored.
   * Returns the default locale for null, or null if the ID is unknown.
   */
  public static Locale getLocaleFromId(String langString) {
    if (langString==null) return Locale.getDefault();
    int dpos = langString.indexOf(';');
    // Only the text before the first ';' is the key, so "409;9" is looked up as "409".
    if (dpos>=0) langString= langString.substring(0, dpos);
    // Keys in the table are uppercase, so "40c" has to become "40C" to match; without this,
    // lowercase input would return null.
    langString = langString.toUpperCase();
    // Hashtable.get returns null for a missing key, which is how an unknown ID reaches the caller.
    return (Locale)localeById.get(langString);
  }

	/**
	 * Exercises both suffixed and plain IDs and a lowercase one; "40c;c" is trimmed to "40c",
	 * uppercased to "40C" and resolves to fr_FR.
	 */
	public static void main(String []args) {
    System.out.println("Locale for 409 is "+ getLocaleFromId("409;9"));
    System.out.println("Locale for 809 is "+ getLocaleFromId("809;9"));
    System.out.println("Locale for 411 is "+ getLocaleFromId("411"));
    System.out.println("Locale for 804 is "+ getLocaleFromId("804"));
    System.out.println("Locale for 40c is "+ getLocaleFromId("40c;c"));
	}

}
