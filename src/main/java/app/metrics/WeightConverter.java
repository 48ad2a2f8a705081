/*
 * Turns a weight number into either a converted double or a display string with a unit suffix,
 * chosen by an integer unit code. convertWeight and formatWithUnit switch on the same codes and
 * share private helpers: toPounds and toCatty for conversion, formatStones for stone text, and
 * HALF_UP BigDecimal rounding through roundToScale or roundDecimals. Several paths format to text
 * first and then parse or print that text, so their results carry the formatter's precision.
 */
package app.metrics;

import com.qingniu.utils.NumberUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 体重单位转换工具类
 * 负责处理不同体重单位之间的转换和格式化
 */
public class WeightConverter {
    /**
     * DecimalFormat rounds HALF_EVEN by default, so the formatting below can differ from the
     * HALF_UP helpers on exact ties. The decimal point is always '.', whatever the device locale,
     * so the text parses back as a number.
     */
    private static final DecimalFormat oneDecimalFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
    private static final DecimalFormat twoDecimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Multiplier applied to the input for codes 12 and 13; for example, 100 times it is 3.527,
     * shown as 3.5 at one place.
     */
    private static final Double gramToOunceRatio = 0.03527;
    
    /**
     * 根据单位码将体重值从基础单位(公斤)转换为目标单位显示值
     */
    public static double convertWeight(double value, int weightUnit) {
        String formattedValue;
        
        // Results computed through formatted text are parsed back, so they carry exactly the
        // displayed places; code 1 with 3.14159 formats 3.14 and returns 3.14. Codes 8 and 16
        // return plain pounds here, not stones.
        switch (weightUnit) {
            case 2: // 磅
                return toPounds(value);
            case 4: // 斤
                return toCatty(value);
            case 10: // 克
            case 11: // 毫升(ml)
                formattedValue = formatTwoDecimals(value);
                break;
            case 12: // 盎司(oz)
            case 13: // 磅盎司(lb:oz)
                formattedValue = formatDecimals(value * gramToOunceRatio, 1);
                break;
            case 8: // 英石和磅(stlb)
            case 16: // 英石(st)
                return toPounds(value);
            case 14: // 牛奶体积(ml)
                formattedValue = formatTwoDecimals(value / 1.03d);
                break;
            case 1: // 千克(kg)
                formattedValue = formatTwoDecimals(value);
                break;
            default:
                // Unknown codes are not converted: the value is only cut to two places and the
                // code is logged.
                double result = Double.parseDouble(formatTwoDecimals(value));
                Qlog.i("QNNumberUtils", "getValueStrWithUnit--unit:" + weightUnit);
                return result;
        }
        return Double.parseDouble(formattedValue);
    }
    
    /**
     * 格式化为两位小数
     */
    private static String formatTwoDecimals(double value) {
        return twoDecimalFormat.format(value);
    }
    
    /**
     * 格式化为指定小数位数
     */
    public static String formatDecimals(Double value, int decimalPlaces) {
        Double roundedValue = roundDecimals(value, decimalPlaces);
        return String.format(Locale.US, "%." + decimalPlaces + "f", roundedValue);
    }
    
    /**
     * 四舍五入到一位小数
     */
    private static double roundOneDecimal(double value) {
        return roundToScale(value, 1);
    }
    
    /**
     * 格式化带单位的数值
     */
    public static String formatWithUnit(double weight, int weightUnit) {
        switch (weightUnit) {
            case 1: // 千克
                return formatTwoDecimals(weight) + "kg";
            case 2: // 磅
                // The double is concatenated as it is, so 70 gives 154.4lb, and a whole value
                // prints with .0 at the end.
                return toPounds(weight) + "lb";
            case 4: // 斤
                return toCatty(weight) + "斤";
            case 8: // 英石和磅
                return formatStones(weight, true);
            case 16: // 英石
                return formatStones(weight, false);
            case 10: // 克
                return formatTwoDecimals(weight) + "g";
            case 11: // 毫升
                return formatTwoDecimals(weight) + "ml";
            case 12: // 盎司
                return formatDecimals(gramToOunceRatio * weight, 1) + "oz";
            case 13: // 盎司(磅盎司格式)
                Double ounceValue = gramToOunceRatio * weight;
                // Whole pounds are the integer part of ounces over 16, and the rest is the
                // remainder; 1000 gives about 35.27 oz, so the text is 2lb:3.3oz.
                String poundText = ((int) (ounceValue / 16.0d)) + "lb";
                String ounceText = formatDecimals(ounceValue % 16.0d, 1) + "oz";
                return poundText + ":" + ounceText;
            case 14: // 牛奶体积
                return formatTwoDecimals(weight / 1.03d) + "ml(milk)";
            default:
                String defaultFormat = formatTwoDecimals(weight) + "kg";
                Qlog.i("QNNumberUtils", "getValueStrWithUnit--unit:" + weightUnit);
                return defaultFormat;
        }
    }
    
    /**
     * 四舍五入到两位小数
     */
    private static double roundTwoDecimals(double value) {
        return roundToScale(value, 2);
    }
    
    /**
     * 通用四舍五入方法
     */
    private static double roundToScale(double value, int scale) {
        try {
            // Going through String.valueOf rounds the shortest decimal text, so 2.675 becomes 2.68
            // instead of using the binary value just below it; NaN or infinite input makes
            // BigDecimal throw, which yields 0.0.
            BigDecimal bigDecimal = new BigDecimal(String.valueOf(value));
            BigDecimal roundedDecimal = bigDecimal.setScale(scale, BigDecimal.ROUND_HALF_UP);
            return roundedDecimal.doubleValue();
        } catch (NumberFormatException e) {
            return 0.0d;
        }
    }
    
    /**
     * 四舍五入到整数
     */
    public static int roundToInt(Double value) {
        // Math.round sends ties toward positive infinity, so 2.5 gives 3 and -2.5 gives -2; a null
        // value throws on unboxing.
        return (int) Math.round(value);
    }
    
    /**
     * 通用格式化方法
     */
    public static Double roundDecimals(Double value, int places) {
        // Rounds the shortest decimal text once, HALF_UP, e.g. 0.149 → 0.1 at one place. A null
        // value throws NumberFormatException.
        String formattedString = String.valueOf(value);
        
        // Unlike roundToScale, nothing is caught here, so NaN or infinite values also throw
        // NumberFormatException.
        BigDecimal decimal = new BigDecimal(formattedString);
        BigDecimal roundedDecimal = decimal.setScale(places, BigDecimal.ROUND_HALF_UP);
        return roundedDecimal.doubleValue();
    }
    
    /**
     * 格式化为一位小数
     */
    private static String formatOneDecimal(double value) {
        return oneDecimalFormat.format(value);
    }
    
    /**
     * 格式化英石单位
     */
    private static String formatStones(double weight, boolean useStones) {
        double pounds = toPounds(weight);
        String result;
        
        if (useStones) {
            // 英石和磅格式 (stlb)
            if (pounds < 14.0f) {
                result = formatOneDecimal(pounds) + "lb";
            } else {
                // Stones are whole multiples of 14 lb, with the rest shown in pounds; 70 gives
                // 154.4 lb with a remainder of about 0.4, so the text is 11st0.4lb, while exactly
                // 140 lb gives 10st.
                double remainder = pounds % 14.0f;
                if (remainder == 0.0d) {
                    result = ((int) (pounds / 14.0f)) + "st";
                } else {
                    result = ((int) (pounds / 14.0f)) + "st" + roundOneDecimal(remainder) + "lb";
                }
            }
        } else {
            // 英石格式 (st)
            result = NumberUtils.getPrecisionShow(pounds / 14.0f, 2) + "st";
        }
        return result;
    }
    
    /**
     * 公斤转斤
     */
    private static double toCatty(double kilograms) {
        // 公斤 -> 斤 (乘以2)
        return roundOneDecimal(kilograms * 2.0d);
    }
    
    /**
     * 公斤转磅
     */
    private static double toPounds(double kilograms) {
        // 公斤 -> 磅: 按 1kg ≈ 2.2046lb 换算, 以 0.2 磅为精度四舍五入
        double poundValue = roundTwoDecimals(kilograms * 100.0d);
        int intermediate = (int) ((poundValue * 11023.0d + 50000.0d) / 100000.0d); // 0.2 磅的个数, 加 50000 实现四舍五入
        // Doubling the count and dividing by ten turns units of 0.2 lb into pounds, and
        // roundOneDecimal removes the float division error. For 70 kg: 7000 × 11023 + 50000 =
        // 77211000, divided by 100000 gives 772, then 1544 / 10 gives 154.4.
        return roundOneDecimal((intermediate << 1) / 10.0f);
    }
}
