package coding.yu.ccompiler.util;

public class TimeUtils {

    public static String getCurrentMillis(){
        return System.currentTimeMillis()+"";
    }

    // First nine digits of the current time in milliseconds
    public static String getMillisPrefix() {
        // For "1700000000123" this gives "170000000", so the value changes only every 10,000 ms.
        return (System.currentTimeMillis()+"").substring(0,9);
    }
}
