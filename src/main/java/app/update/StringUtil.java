/*
 * Small string helpers: two-decimal formatting, left padding, empty and blank checks, regex
 * checks, and hex-string to byte-array conversion.
 */
package app.update;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

public class StringUtil {
	static DecimalFormat df = new DecimalFormat("#0.00");

	/**
	 * Always gives two decimals: 3.14159 becomes "3.14" and 0.5 becomes "0.50".
	 */
	public static String formatTwoDecimals(double pDoubleValue) {
		return df.format(pDoubleValue);
	}

	/**
	 * An empty pad returns the input as is, and a longer input keeps its last len characters:
	 * ("12345","0",3) gives "345". Otherwise only whole copies of padStr are added, so ("7","0",3)
	 * gives "007" but ("7","ab",4) gives "ab7". A null input yields the padding alone.
	 */
	public static String padLeft(String input, String padStr, int len) {
		if(isEmpty(padStr)) return input;
		int L = (input != null) ? input.length() : 0;
		if (L > len)
			return input.substring(L - len);
		String ret = "";
		int N = (len - L) / padStr.length();
		for (int i = 0; i < N; ++i) ret += padStr;
		if(L != 0) ret += input;
		return ret;
	}

	public static boolean isEmpty(String pString) {
		return pString == null || pString.length() == 0;
	}

	public static boolean isBlank(String pString) {
		return pString == null || pString.trim().length() == 0;
	}

	public static boolean isAlphanumeric(String str) {
		if (str.matches("^[a-z0-9A-Z]+$"))
			return true;
		return false;
	}

	/**
	 * Accepts 15 or 18 characters: 14 or 17 digits followed by one letter or digit.
	 */
	public static boolean isIdCard(String idCard) {
		String regex = "(\\d{14}[0-9a-zA-Z])|(\\d{17}[0-9a-zA-Z])";
		Pattern pattern = Pattern.compile(regex);
		return pattern.matcher(idCard).matches();
	}

	/**
	 * An odd-length string gets a leading "0", so "abc" becomes the bytes 0x0a and 0xbc.
	 */
	public static byte[] hexStringToBytes(String hex) {
		int len = (hex.length() / 2);
		if(hex.length() % 2 != 0) {
			hex = "0" + hex;
		}
		len = hex.length();
		byte[] result = new byte[(len < 2 ? len : len/2)];
		byte[] achar = new byte[len];
		achar = hex.getBytes();
		int t1, t2;
		for(int p = 0; p < (hex.length()/2); p++) {
			if(achar[2*p] >= 48 && achar[2*p] <= 57) { //0----9
				t1 = achar[2*p] - 48;
			} else if(achar[2*p] >= 97 && achar[2*p] <= 122){ //a---z
				t1 = achar[2*p] - 97 + 10;
			} else {                                           //A---Z
				// Any character that is not a digit or a lowercase letter is treated as an
				// uppercase letter, so "1F" gives 0x1F.
				t1 = achar[2*p] - 65 + 10;
			}
			if(achar[2*p+1] >= 48 && achar[2*p+1] <= 57) {
				t2 = achar[2*p+1] - 48;
			} else if(achar[2*p+1] >= 97 && achar[2*p+1] <= 122){
				t2 = achar[2*p+1] - 97 + 10;
			} else {
				t2 = achar[2*p+1] - 65 + 10;
			}
			result[p] = (byte)((t1<<4) + t2);
		}
		return result;
	}
}
