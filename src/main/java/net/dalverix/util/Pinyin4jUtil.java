/*
 * Turns a string into uppercase, toneless pinyin with pinyin4j, taking the first reading of each
 * character and copying any character that has no reading unchanged.
 */
package net.dalverix.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class Pinyin4jUtil {

    private static String TAG = Pinyin4jUtil.class.getSimpleName();
    public static String toPinYin(String word) {

        Debug.i(TAG, "" + word);
        // A null word throws NullPointerException here.
        char[] chars = new char[word.length()];
        for (int i = 0; i < word.length(); i++) {
            chars[i] = word.charAt(i);
        }
        String pinyin = "";
        HanyuPinyinOutputFormat pinyinFormatter = new HanyuPinyinOutputFormat();
        pinyinFormatter.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        pinyinFormatter.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        pinyinFormatter.setVCharType(HanyuPinyinVCharType.WITH_V);
        try {
            for (int i = 0, len = chars.length; i < len; i++) {
                String[] readings = PinyinHelper.toHanyuPinyinStringArray(chars[i],
                        pinyinFormatter);
                // Characters with no reading, such as Latin letters or digits, give null and are
                // appended as they are. For characters with several readings only the first is
                // kept, so "李a" becomes "LIa".
                if (readings == null) {
                    pinyin += chars[i];
                } else {
                    pinyin += readings[0];
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        Debug.i(TAG, "" + pinyin.trim());
        // Trim strips only leading and trailing whitespace; spaces inside the input stay.
        return pinyin.trim();
    }
}
