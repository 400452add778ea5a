/*
 * Turns a decimal amount string into a Chinese uppercase reading that ends in 元, and turns that
 * reading into a list of raw audio resource ids to play in order. toChineseMoney splits off the
 * fraction and passes the integer digits to spellLargeNumber. spellLargeNumber cuts them into
 * four-digit groups with splitIntoGroups, spells each group with spellGroup, adds 万, 亿 or 兆 by
 * group position, then tidies the zeros with collapseZeros. Fraction digits are read one by one,
 * and toVoiceResources walks the finished reading character by character; all methods are static
 * and share no state.
 */
package androidnative.utils.audio;

import com.ionicframework.lifecirclemerchantfront573168.R;

import java.util.ArrayList;
import java.util.List;

public class MoneyVoiceConverter {

    /**
     * 将金额字符串转换为中文大写读法，以“元”结尾。
     *
     * @param money
     * @return
     */
    public static String toChineseMoney(String money) {
        // Null or empty input returns null rather than a string, so a caller passing the result to
        // toVoiceResources must check for it first.
        if (money == null || "".equals(money)) {
            return null;
        }
        String decimalPart = "";
        // Only the first dot splits the value; "12.50" gives money "12" and decimalPart "50".
        if (money.contains(".")) {
            int index = money.indexOf(".");
            decimalPart = money.substring(index + 1);
            money = money.substring(0, index);
        }
        String integerPart = "";
        // spellLargeNumber has unit names for only four groups, which covers sixteen digits.
        // Longer values keep their low twelve digits as groups and read the rest digit by digit
        // before 兆. For "12345" followed by twelve more digits, the head reads 壹貳叁肆伍兆.
        if (money.length() > 16) {
            integerPart = spellLargeNumber(money.substring(money.length() - 12));
            money = money.substring(0, money.length() - 12);
            integerPart = spellDigits(money) + "兆" + integerPart;
        } else {
            integerPart = spellLargeNumber(money);
        }
        // spellLargeNumber("0") returns an empty string, because the lone group is stripped to ""
        // and the leading 零 is then trimmed. So "0.5" gets 零 here and reads 零点伍元.
        if (money.equals("0") && !decimalPart.equals("") && integerPart.equals("")) {
            integerPart = "零";
        }
        // A fraction of "", "0" or "00" adds no 点 part, so "8.00" gives 捌元; a fraction such as
        // "05" reads 零伍.
        if (decimalPart.equals("") || decimalPart.equals("00") || decimalPart.equals("0")) {
            return integerPart + "元";
        } else {
            return integerPart + "点" + spellDigitsTrimmed(decimalPart) + "元";
        }
    }

    /**
     * 小数部分逐位转换，去掉末尾的一个零。
     *
     * @param numbers
     * @return
     */
    private static String spellDigitsTrimmed(String numbers) {
        // Digits must be ASCII 0 to 9, since any other character indexes outside the table and
        // throws. The input must also be non-empty, because the last-character check below fails
        // on an empty string.
        String digitBig[] = {"零", "壹", "貳", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};

        StringBuffer chinese = new StringBuffer();
        for (int i = 0; i < numbers.length(); i++) {
            chinese.append(digitBig[numbers.charAt(i) - '0']);
        }
        String chineseStr = chinese.toString();
        // Only one trailing 零 is dropped: "50" gives 伍, while "500" gives 伍零.
        if (chineseStr.substring(chineseStr.length() - 1, chineseStr.length()).equals("零"))
            chineseStr = chineseStr.substring(0, chineseStr.length() - 1);
        return chineseStr;
    }

    /**
     * 逐位转换为中文大写数字。
     *
     * @param numbers
     * @return
     */
    private static String spellDigits(String numbers) {
        String digitBig[] = {"零", "壹", "貳", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};

        StringBuffer chinese = new StringBuffer();
        for (int i = 0; i < numbers.length(); i++) {
            chinese.append(digitBig[numbers.charAt(i) - '0']);
        }
        return chinese.toString();
    }

    /**
     * 按四位一组拼读整数部分，带万、亿、兆单位
     *
     * @param number
     * @return
     */
    private static String spellLargeNumber(String number) {
        // These four names set the sixteen-digit limit that toChineseMoney works around.
        final String LARGEUNIT[] = {"", "万", "亿", "兆"};
        List<String> temps = splitIntoGroups(number);
        StringBuffer buff = new StringBuffer();
        // Groups come low-order first, so index i is also the unit index, and inserting at the
        // front puts the high-order groups first.
        for (int i = 0; i < temps.size(); i++) {
            String temp = temps.get(i);
            // An all-zero group is empty and adds no unit. For "100000000" the groups are "", ""
            // and "1", which build 零壹亿零零, and that collapses to 壹亿.
            if (temp.length() != 0) {
                buff.insert(0, spellGroup(temp) + LARGEUNIT[i]);
            }
            // A group shorter than four digits, or emptied because it was all zeros, gets a 零 in
            // front. collapseZeros later merges repeats and strips a leading or trailing one. Example:
            // "10005" splits to ["5","1"], builds "零壹万零伍", and collapses to "壹万零伍".
            if (temp.length() < 4) {
                buff.insert(0, "零");
            }
        }
        return collapseZeros(buff);
    }

    /**
     * 合并连续的零并去掉开头和末尾的零
     *
     * @param buff
     * @return
     */
    private static String collapseZeros(StringBuffer buff) {
        // Runs of 零 are merged into one first, then any 零 at either end is stripped; 零壹万零零伍
        // becomes 壹万零伍.
        return buff.toString().replaceAll("零+", "零").replaceAll("^零+|零+$", "");
    }


    /**
     * 拼读一组最多四位的数字，带拾、佰、仟单位
     *
     * @param group
     * @return
     */
    private static String spellGroup(String group) {
        final String CHINESE[] = {"零", "壹", "貳", "叁", "肆",
                "伍", "陆", "柒", "捌", "玖"};
        final String UNITS[] = {"", "拾", "佰", "仟"};
        boolean needZero = false;

        StringBuffer temp = new StringBuffer();
        int len = group.length();
        // The loop walks from the lowest digit, and UNITS[len - i - 1] is the power of ten for
        // position i.
        for (int i = len - 1; i >= 0; i--) {
            if (group.charAt(i) != '0') {
                temp.insert(0, CHINESE[group.charAt(i) - '0'] + UNITS[len - i - 1]);
                needZero = true;
            } else {
                // needZero stays false until a non-zero digit appears, so trailing zeros as in
                // "1200" make no sound, while an inner run writes a single 零. The inner loop moves
                // i to the next non-zero digit, and i++ undoes one step so the for loop's i--
                // lands on it. For "1050" this gives 伍拾, then 零, then 壹仟, which reads 壹仟零伍拾.
                if (needZero) {
                    temp.insert(0, CHINESE[0]);
                    // 跳过连续的零
                    while (i > 0) {
                        i--;
                        if (group.charAt(i) != '0') {
                            break;
                        }
                    }
                    i++;
                }
            }
        }
        // Input made only of zeros appends nothing, so it reads as a single 零.
        if (temp.length() == 0) {
            temp.append(CHINESE[0]);
        }
        return temp.toString();
    }

    /**
     * 从低位起每4位分为一组，并去掉每组开头的零
     *
     * @param number
     * @return
     */
    private static List<String> splitIntoGroups(String number) {
        List<String> temps = new ArrayList<>();
        // Reversing the digits lets fixed four-character slices be taken from the low-order end;
        // each slice is reversed back before use.
        StringBuffer buffer = new StringBuffer(number).reverse();
        int start = 0;
        // The strict < leaves the last slice, full or partial, to the block after the loop;
        // "123456789" yields "6789", "2345", then "1".
        for (int end = 4; end < buffer.length(); end += 4) {
            StringBuffer group = new StringBuffer(buffer.subSequence(start, end)).reverse();
            // Leading zeros are stripped so spellGroup never sees a zero prefix. A group of all
            // zeros stays in the list as "" so that later groups keep their unit index.
            while (group.length() > 0 && group.charAt(0) == '0') {
                group.deleteCharAt(0);
            }
            temps.add(group.toString());
            start += 4;
        }
        if (start < buffer.length()) {
            StringBuffer group = new StringBuffer(buffer.subSequence(start, buffer.length())).reverse();
            while (group.length() > 0 && group.charAt(0) == '0') {
                group.deleteCharAt(0);
            }
            temps.add(group.toString());
        }
        return temps;
    }


    /**
     * Maps each character of a toChineseMoney reading to a raw audio resource, in order.
     * Characters without a branch, including 亿 and 兆, add nothing, and a null argument throws.
     */
    public static List<Integer> toVoiceResources(String chineseMoney) {
        List<Integer> voiceSources = new ArrayList<>();
        for (int index = 0; index < chineseMoney.length(); ++index) {
            String c = chineseMoney.substring(index, index + 1);
            if (c.equals("点")) {
                voiceSources.add(R.raw.voice_point);
            } else if (c.equals("零")) {
                voiceSources.add(R.raw.voice_zero);
            } else if (c.equals("壹")) {
                voiceSources.add(R.raw.voice_one);
            } else if (c.equals("貳")) {
                voiceSources.add(R.raw.voice_two);
            } else if (c.equals("叁")) {
                voiceSources.add(R.raw.voice_three);
            } else if (c.equals("肆")) {
                voiceSources.add(R.raw.voice_four);
            } else if (c.equals("伍")) {
                voiceSources.add(R.raw.voice_five);
            } else if (c.equals("陆")) {
                voiceSources.add(R.raw.voice_six);
            } else if (c.equals("柒")) {
                voiceSources.add(R.raw.voice_seven);
            } else if (c.equals("捌")) {
                voiceSources.add(R.raw.voice_eight);
            } else if (c.equals("玖")) {
                voiceSources.add(R.raw.voice_nine);
            } else if (c.equals("拾")) {
                voiceSources.add(R.raw.voice_ten);
            } else if (c.equals("佰")) {
                voiceSources.add(R.raw.voice_hundred);
            } else if (c.equals("仟")) {
                voiceSources.add(R.raw.voice_thousand);
            } else if (c.equals("万")) {
                voiceSources.add(R.raw.voice_ten_thousand);
            } else if (c.equals("元")) {
                voiceSources.add(R.raw.voice_yuan);
            }
        }
        return voiceSources;
    }
}
