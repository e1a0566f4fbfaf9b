/*
 * Regex checks for phone numbers; isPhone accepts anything that matches either the mobile or the
 * local pattern. Each call compiles its pattern anew, and a null number makes matcher throw
 * NullPointerException.
 */
package app.update;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class PhoneValidator {
	
/**
 * 验证手机格式
 */
    public static boolean isMobile(String number) throws PatternSyntaxException {
    	// Exactly 11 digits: a 1, then 3 to 9, then nine more. For example, 13812345678 matches
    	// and 12812345678 does not.
    	String regex = "^(1[3-9][0-9])\\d{8}$";
	    Pattern p = Pattern.compile(regex);
	    Matcher m = p.matcher(number);
	    return m.matches();
    }

/**
 * 验证固定电话号码：8位，以5、6、8或9开头
 * @param number 电话号码
 * @return true - 成功，false - 不正确
 */
	public static boolean isLocalPhone(String number) throws PatternSyntaxException {
		String regex = "^(5|6|8|9)\\d{7}$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(number);
		return m.matches();
	}

	public static boolean isPhone(String number) throws PatternSyntaxException {
		return isMobile(number) || isLocalPhone(number);
	}
}
