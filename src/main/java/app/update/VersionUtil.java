/*
 * Static helpers: a fen-to-yuan formatter, a fixed version name, and a digits-only test.
 */
package app.update;

import android.content.Context;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionUtil {

    /**
     * Whole amounts print without decimals and others with two places, e.g. 1500 gives "15", 1505
     * gives "15.05", -5 gives "-0.05".
     */
    public static String toYuanString(int fen) {
        if ((fen % 100) == 0)
            return Integer.toString(fen / 100);
        else
            return new BigDecimal(fen).movePointLeft(2).toString();
    }

    public static String getVersionName(Context context) {
        final int major = 2;
        final int minor = 18;
        final int release = 56;
        return "" + major + "." + minor + "." + release;
    }

    public static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");

        Matcher matcher = pattern.matcher(str);
        // Because the pattern uses *, an empty string also counts as numeric.
        if (!matcher.matches()) {
            return false;
        }
        return true;
    }
}
