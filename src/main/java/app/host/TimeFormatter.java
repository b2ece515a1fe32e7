/*
 * Turns a count of seconds into clock text: 125 gives "02:05" and 3725 gives "1:02:05".
 */
package app.host;

public class TimeFormatter {
    public static String formatDuration(long seconds) {
        long second = seconds % 60;
        long minute = (seconds / 60) % 60;
        // Hours wrap at 24, so 90000 seconds (25 hours) formats as "1:00:00".
        long hour = (seconds / (60 * 60)) % 24;

        String secondStr;
        String minuteStr;
        String hourStr;

        secondStr = second < 10 ? "0" + second : "" + second;
        minuteStr = minute < 10 ? "0" + minute : "" + minute;
        // Hours are not zero-padded, while minutes and seconds always have two digits.
        hourStr = "" + hour;

        if (hour > 0) {
            return hourStr + ":" + minuteStr + ":" + secondStr;
        } else {
            return minuteStr + ":" + secondStr;
        }
    }
}
