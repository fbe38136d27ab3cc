/*
 * Static helpers that convert, check and format strings, for example turning values that may be
 * null into display text. Most conversions swallow parse errors and return a default instead of
 * throwing. The blank checks treat text made only of spaces, tabs, CR and LF as empty. The only
 * state is one precompiled email pattern; the other methods compile their patterns on each call.
 */
package com.calvidor.pay.util;

import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    /**
     * matches() is applied to the whole input, so any text around an address makes the check fail.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");

    /**
     * Null, non-numeric or out-of-range text yields defaultValue. For example, "42" gives 42,
     * while "4.2" gives the default.
     */
    public static int toInt(Object obj, int defaultValue) {
        int rc = defaultValue;
        try {
            if (obj == null) return rc;
            rc = Integer.parseInt(obj.toString());
        } catch (Exception e) {
        }
        return rc;
    }

    /**
     * Returns 0 for null or unparseable input, so a real 0 cannot be told apart from a failed
     * parse.
     */
    public static long toLong(String str) {
        long rc = 0L;
        if (str == null) return rc;
        try {
            rc = Long.parseLong(str);
        } catch (Exception e) {
        }
        return rc;
    }

    public static String toStr(Object str) {
        return toStringOrDefault(str, null);
    }

    /**
     * A null obj gives defaultValue's text, or "" when that is null too. toStr relies on this to
     * map null to "".
     */
    public static String toStringOrDefault(Object obj, Object defaultValue) {
        if (obj == null) return defaultValue == null ? "" : defaultValue.toString();
        return obj.toString();
    }

    public static String defaultIfBlank(String actual, String defaultStr) {
        return isBlank(actual) ? defaultStr : actual;
    }

    /**
     * Whitespace-only objects also give "", whereas toStr keeps their text.
     */
    public static String toStringOrEmpty(Object obj) {
        return isBlankObject(obj) ? "" : obj.toString();
    }

    //全角转半角
    public static String toHalfWidth(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The ideographic space maps to an ASCII space. Other full-width forms sit 65248 above
            // their ASCII counterparts, so U+FF21 minus 65248 gives 65, which is 'A'.
            if (chars[i] == '\u3000')
                chars[i] = ' ';
            else if (chars[i] > '\uFF00' && chars[i] < '\uFF5F')
                chars[i] = (char) (chars[i] - 65248);

        }
        return new String(chars);
    }

    //半角转全角
    public static String toFullWidth(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == ' ')
                chars[i] = '\u3000';
            else if (chars[i] < '\177')
                chars[i] = (char) (chars[i] + 65248);

        }
        return new String(chars);

    }

    //http开头
    public static String addHttpPrefix(String imageUrl) {
        if (imageUrl == null) {
            return "";
        }
        if (!imageUrl.startsWith("http://") && !imageUrl.startsWith("https://")) {
            imageUrl = "http://" + imageUrl;
        }
        return imageUrl;
    }

    public static String randomDigit() {
        Random random = new Random();
        // nextInt(9) yields 0 to 8, and 8 is returned as "9", so the result is one of "0" to "7"
        // or "9".
        int randomInt = random.nextInt(9);
        if (randomInt >= 8) {
            return "9";
        } else if (randomInt < 0) {
            return "1";
        }
        return "" + randomInt;
    }

    public static String maskPhone(String phone) {

        String s = "";
        if (isBlank(phone)) {
            return s;
        }

        // Every run of 11 digits keeps its first 3 and last 4, so 12345678901 becomes 123****8901.
        // Input of 7 characters or fewer gives "".
        if (phone.length() > 7) {
            phone = phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
        } else {
            phone = s;
        }

        return phone;
    }

    public static String formatCount(int count) {
        // Zero and negative counts return a fixed label instead of a number.
        if (count <= 0)
            return "分数";
        if (count < 10000) {
            return "" + count;
        }
        // Counts of 10000 and up are shown in units of 10000 with one decimal, rounded half up on
        // the hundreds digit. For example, 12345 gives 1.2w, while 19567 carries p=9 into w and
        // gives 2w.
        int w = count / 10000;
        int l = count % 10000;
        int p = l / 1000;
        if (l % 1000 / 100 >= 5) {
            if (p < 9) {
                p++;
            } else {
                w++;
                p = 0;
            }
        }
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(w);
        // A zero decimal is dropped, so 20000 prints as 2w rather than 2.0w.
        if (p > 0) {
            stringBuffer.append(".").append(p);
        }
        stringBuffer.append("w");
        return stringBuffer.toString();
    }

    public static boolean isEmail(String email) {
        if ((email != null) && (email.trim().length() != 0)) {
            return EMAIL_PATTERN.matcher(email).matches();
        }
        return false;
    }

    public static boolean isBlank(String str) {
        // The literal text "null" counts as blank. Non-breaking spaces and other whitespace
        // outside space, tab, CR and LF make the string non-blank.
        if ((str == null) || ("".equals(str)) || ("null".equals(str))) {
            return true;
        }
        for (int i = 0; i < str.length(); i++) {
            if ((str.charAt(i) != ' ') && (str.charAt(i) != '\t') && (str.charAt(i) != '\r') && (str.charAt(i) != '\n')) {
                return false;
            }
        }
        return true;
    }

    public static boolean isEmptyArray(Object[] arrays) {
        return (arrays == null) || (arrays.length == 0);
    }

    public static boolean isEmptyList(List<?> list) {
        return (list == null) || (list.size() == 0);
    }

    /**
     * Applies the same rule as isBlank to toString(), except that the text "null" is not treated
     * as blank here.
     */
    public static boolean isBlankObject(Object obj) {
        if ((obj == null) || ("".equals(obj))) {
            return true;
        }
        for (int i = 0; i < obj.toString().length(); i++) {
            if ((obj.toString().charAt(i) != ' ') && (obj.toString().charAt(i) != '\t') && (obj.toString().charAt(i) != '\r') && (obj.toString().charAt(i) != '\n')) {
                return false;
            }
        }
        return true;
    }

    public static boolean equalsSafe(Object obj1, Object obj2) {
        // Two nulls are equal. Otherwise obj1.equals decides, so a non-null obj1 compared with
        // null gives false.
        if ((obj1 == null) && (obj2 == null))
            return true;
        if (obj1 == null)
            return false;
        return obj1.equals(obj2);
    }

    public static boolean isDigits(Object str) {
        if (str == null) {
            return false;
        }
        // The pattern allows zero digits, so an empty string returns true.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str.toString()).matches();
    }

    public static String longToString(long l) {
        String rc = "0";
        try {
            rc = String.valueOf(l);
        } catch (Exception e) {
        }
        return rc;
    }

    public static String formatZeroPadded(int digit, int index) {
        // digit is the minimum width, so formatZeroPadded(4, 7) gives 0007 and wider numbers are
        // not cut.
        return String.format("%0" + digit + "d", index);
    }

    public static String floatToString(float f) {
        String str = "" + f;
        // Whole floats lose the trailing .0, so 3.0f gives "3" while 2.5f stays "2.5".
        if (str.endsWith(".0")) {
            return toStringOrDefault((int) f, 0);
        }
        return "" + f;
    }

    public static String removeDotZero(String number) {
        // Blank input, including the text "null", gives "". Only one trailing .0 is removed, so
        // "12.0" gives "12" and "12.50" is unchanged.
        if (isBlank(number)) {
            return "";
        } else if (number.endsWith(".0")) {
            return number.substring(0, number.length() - 2);
        } else {
            return number;
        }
    }

    public static String removeWhitespace(String str) {
        if (str != null) {
            // \s* also matches empty stretches, which are replaced with nothing. The net effect is
            // that every whitespace character is removed.
            Pattern pattern = Pattern.compile("\\s*|\t|\r|\n");
            Matcher matcher = pattern.matcher(str);
            return matcher.replaceAll("");
        }
        return "";
    }

    public static String removeIllegalFileChars(String pic) {
        Pattern pattern = Pattern.compile("[/\\\\:*?<>|\"\\n\\t@#$%;]"); // 不能作为文件名的字符
        Matcher matcher = pattern.matcher(pic);
        // Trimming runs after the removal, so leading and trailing spaces left behind are dropped
        // too.
        return matcher.replaceAll("").trim();
    }

    public static String removeCitySuffix(String city) {
        if (city.endsWith("市")) {
            return city.substring(0, city.length() - 1);
        }
        return city;
    }

    public static boolean toBoolean(Object obj) {
        return toBooleanOrDefault(obj, false);
    }

    public static boolean toBooleanOrDefault(Object obj, boolean defaultValue) {
        if (obj == null) return defaultValue;
        try {
            // parseBoolean gives true only for "true" in any case and false for every other text.
            // The default therefore applies only to null.
            return Boolean.parseBoolean(obj.toString());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int toIntOrZero(Object obj) {
        if (obj == null) {
            return 0;
        }
        // Non-numeric text falls back to 0 through toInt.
        return toInt(obj.toString(), 0);
    }

    public static int boolToInt(boolean checked) {
        return checked ? 0 : 1;
    }

    public static boolean isIndexInRange(int index, int length) {
        // A length of 0 or less always yields false, whatever the index.
        return length > 0 && index >= 0 && index < length;
    }

    public static boolean isZero(int pageIndex) {
        return pageIndex == 0;
    }
}
