/*
 * Small string helpers: random lowercase strings, random UUID text, and conversion of full-width
 * characters to their half-width forms.
 */
package net.dalverix.util;

import java.util.Random;
import java.util.UUID;

public class StringUtil {

    private static final String TAG = StringUtil.class.getSimpleName();
    
    public static boolean convertWord2Pintin(String str) {
        
        return false;
    }
    
    public static String getRandomStr(int len) {
        // Each char is 'a' plus nextInt(9), so one of a through i. A len of 0 gives an empty
        // string, and a negative len throws NegativeArraySizeException.
        char[] ch = new char[len];
        Random rd = new Random();
        for (int i = 0; i < len; i++) {
            ch[i] = (char) (rd.nextInt(9) + 'a');
        }
        return new String(ch);
    }
	
	public static String getMyUUID(){
		 
		  UUID uuid = UUID.randomUUID();
		 
		  // toString gives the standard 36-character hyphenated form.
		  String uniqueId = uuid.toString();
		 
		  Debug.d(TAG, "UUID: " + uuid);		 
		
		  return uniqueId;
		
		}
	
	  // 全角字符转半角字符
	  public static final String full2HalfChange(String QJstr)
	      {
	          StringBuffer outStrBuf = new StringBuffer("");
	          try {
	              for (int i = 0; i < QJstr.length(); i++)
	              {
	                  String Tstr = QJstr.substring(i, i + 1);
	                  // The ideographic space U+3000 lies outside the FFxx block, so it is mapped
	                  // to an ASCII space separately.
	                  if (Tstr.equals("\u3000"))
	                  {
	                      outStrBuf.append(" ");
	                  } else
	                  {
	                      Debug.i(TAG, "aaa "+Tstr);
	                      // The "unicode" charset emits a 2-byte byte-order mark first, so bytes[2] is
	                      // the high byte and bytes[3] the low byte of the character.
	                      byte[] bytes = Tstr.getBytes("unicode");
	                      // A high byte of -1 means 0xFF, the full-width block. Adding 32 to the
	                      // low byte and zeroing the high byte gives the ASCII form: Ａ (U+FF21)
	                      // has low byte 0x21, and 0x21+0x20=0x41 gives A.
	                      if (bytes[2] == -1)
	                      {
	                          Debug.i(TAG, "aaa 全角" + Tstr );
	                          bytes[3] = (byte) (bytes[3] + 32);
	                          bytes[2] = 0;
	                          outStrBuf.append(new String(bytes, "unicode"));
	                      } else
	                      {
	                          outStrBuf.append(Tstr);
	                      }
	                  }
	              }
	          }catch (Exception e) {
	              // Any failure stops the conversion, and the characters converted so far are
	              // returned.
	              e.printStackTrace();
	          }
	          
	          Debug.i(TAG, "aaa QJstr="+QJstr+" outStrBuf="+outStrBuf.toString());
	          return outStrBuf.toString();
	      }
	   
}
