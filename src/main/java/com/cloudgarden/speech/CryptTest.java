package com.cloudgarden.speech;

/**
 * Simple functions to do encryption on byte arrays
 * Only suitable for very simple keys and text
 * <p>
 * The encrypted bytes can be turned into a hex String with {@link #toHex}
 * and converted back to the byte[] using {@link #fromHex} followed by {@link #decrypt}.
 */
class CryptTest {

	/**
	 * Each output byte is the input byte plus the previous output byte plus key[i mod key length],
	 * wrapping modulo 256. For example, key {1} and data {2,3} give {3,7}. An empty key throws
	 * ArithmeticException unless the data is also empty.
	 */
	static byte[] encrypt(byte[] id_data,byte[] key){
		byte[] src_text=new byte[id_data.length];
		System.arraycopy(id_data,0,src_text,0,id_data.length);
		for(int i=0;i<src_text.length;i++){
			  int endChar=i%key.length;
				if(i>0) src_text[i]=(byte)((int)src_text[i]+(int)src_text[i-1]+(int)key[endChar]);
				else src_text[i]+=key[endChar];
		}
		return src_text;
	}
	
	static byte[] decrypt(byte[] id_data,byte[] key){
			byte[] src_text=new byte[id_data.length];
			System.arraycopy(id_data,0,src_text,0,id_data.length);
			// Runs backwards because each step needs the previous byte still in its encrypted
			// form. For example, {3,7} with key {1} gives back {2,3}.
			for(int i=id_data.length-1;i>=0;i--){
		 	int endChar=i%key.length;
			if(i>0)src_text[i]=(byte)((int)src_text[i]-(int)src_text[i-1]-(int)key[endChar]);
			else src_text[i]-=key[endChar];
			}
			return src_text;
	}
	 private static final String hexDigits[] = {  "0", "1", "2", "3", "4",  "5", "6", "7",
	         "8", "9", "A", "B", "C",  "D", "E", "F" };
	
	/**
	 * Writes two uppercase hex digits per byte, so -1 becomes "FF". A newline follows every 20
	 * bytes.
	 */
	static String toHex(byte[] in){
		String ret="";
	   for ( int i=0; i < in.length; i++) {
	         int j = in[i]; 
	         if (j < 0) j = 256 + j;
	         ret += hexDigits[j / 16];
	         ret += hexDigits[j % 16];
			if(i%20==19)ret+="\n";
	        }
		return ret;

	}
	
	/**
	 * Matches the pattern as literal text, not as a regular expression. An empty pattern makes the
	 * loop never end.
	 */
	static String replaceAll(String str,String regex,String replacement){
	StringBuffer buf=new StringBuffer("");
	for(int index=str.indexOf(regex);index>=0;index=str.indexOf(regex)){
	  buf.append(str.substring(0,index));
	  buf.append(replacement);
	  str=str.substring(index+regex.length());
	}
	buf.append(str);
	return buf.toString();
	}	
	/**
	 * Newlines from toHex are removed first. Only digits and uppercase A-F decode correctly, and a
	 * trailing odd character is dropped.
	 */
	static byte[] fromHex(String toDecrypt){
	toDecrypt=replaceAll(toDecrypt,"\n","");
	byte[] b=new byte[toDecrypt.length()/2];
	for(int i=0;i<b.length;i++){
	   int first=toDecrypt.charAt(i*2)-48;
	   if (first>9) first=toDecrypt.charAt(i*2)-65+10;
	   int second=toDecrypt.charAt(i*2+1)-48;
	   if (second>9) second=toDecrypt.charAt(i*2+1)-65+10;
	   b[i]=(byte)(16*first+second);
	   }
	 return b;
	}
}
