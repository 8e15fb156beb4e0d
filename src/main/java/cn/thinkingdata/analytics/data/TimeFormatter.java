/*
 * Turns a millisecond duration into a seconds string with at most three decimals, clamped between
 * zero and one day; an instance only keeps the start time passed to its constructor.
 */
package cn.thinkingdata.analytics.data;

public final class TimeFormatter {

    public long startTime;
    public long totalTime;
    public long elapsedTime = 0;

    public TimeFormatter(long startTime) {
        this.startTime = startTime;
    }

    public static String formatSeconds(long duration) {
        try {
            if (duration < 0) {
                return String.valueOf(0);
            } else if (duration > 24 * 60 * 60 * 1000) {
                return formatSeconds(24 * 60 * 60 * 1000);
            }

            double temp = duration / 1000d;
            if (temp < 0) {
                return String.valueOf(0);
            }
            // index becomes 1000, so 1234 ms becomes 1.234, is scaled to 1234, rounded and divided
            // back, giving "1.234".
            int digit = 3;
            int index = 1;
            for (int i = 0; i < digit; i++) {
                index = index * 10;
            }
            double resultf2 = index;
            return String.valueOf(Math.round(temp * resultf2) / resultf2);
        } catch (Exception e) {
            e.printStackTrace();
            return String.valueOf(0);
        }
    }
}
