/*
 * Checks MoneyVoiceConverter: how toChineseMoney reads an amount string as Chinese money text, and
 * how toVoiceResources maps that text to raw clips.
 */
package androidnative.utils.audio;

import static androidnative.utils.audio.MoneyVoiceConverter.toChineseMoney;
import static org.junit.Assert.assertEquals;

import com.ionicframework.lifecirclemerchantfront573168.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoneyVoiceConverterTest {

    @Test
    public void zerosInsideAGroupAreReadOnceAndZerosAtGroupEndsNotAtAll() {
        assertEquals("壹仟零伍拾元", toChineseMoney("1050"));
        assertEquals("壹万零伍元", toChineseMoney("10005"));
        assertEquals("壹万元", toChineseMoney("10000"));
        // In 100010000 the 亿 group is 1 and the 万 group is 0001, which is read as 零壹万. The final
        // 0000 group adds nothing but 元.
        assertEquals("壹亿零壹万元", toChineseMoney("100010000"));
        assertEquals("元", toChineseMoney("0"));
    }

    @Test
    public void fractionsAreReadDigitByDigitAndAZeroFractionIsWholeYuan() {
        // The integer part 0 is read as 零 here, unlike "0" alone, which reads as just 元.
        assertEquals("零点伍元", toChineseMoney("0.5"));
        assertEquals("壹佰元", toChineseMoney("100.0"));
        assertEquals("壹仟零伍点伍元", toChineseMoney("1005.50"));
    }

    @Test
    public void pastSixteenDigitsTheHeadIsReadDigitByDigitAndHasNoClipForItsUnit() {
        // With 17 digits, the five digits above 兆 are read one by one. toVoiceResources has no
        // clip for 兆, so 壹兆伍元 becomes one, five, yuan.
        assertEquals("壹貳叁肆伍兆陆仟柒佰捌拾玖亿零壹佰貳拾叁万肆仟伍佰陆拾柒元", toChineseMoney("12345678901234567"));
        assertEquals(Arrays.asList(R.raw.voice_one, R.raw.voice_five, R.raw.voice_yuan),
                MoneyVoiceConverter.toVoiceResources("壹兆伍元"));
    }
}
