/*
 * Builds a local-time timestamp made of year, month and day, a dash, then hours, minutes and
 * seconds, with every field after the year padded to two digits.
 */
package coding.yu.ccompiler.util;

import java.util.Date;

public class DateUtils {

    @SuppressWarnings("deprecation")
    public static String getFormattedTimestamp(){
        StringBuilder sb=new StringBuilder();
        Date date=new Date();
        // getMonth is zero-based, hence the +1, so month index 2 prints as "03". getYear counts
        // from 1900, and only its last two digits follow "20".
        sb.append("20"+date.getYear()%100)
                .append(date.getMonth()+1 > 9 ? date.getMonth()+1 : "0"+(date.getMonth()+1))
                .append(date.getDate()>9? date.getDate() : "0"+date.getDate())
                .append("-")
                .append(date.getHours()>9? date.getHours() : "0"+date.getHours())
                .append(date.getMinutes()>9? date.getMinutes() : "0"+date.getMinutes())
                .append(date.getSeconds()>9? date.getSeconds() : "0"+date.getSeconds());
        return sb.toString();
    }
}
