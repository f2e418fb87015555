/*
 * Formats numbers for display using a locale kept in a static field, which setLocale takes from
 * the device configuration, plus an email check.
 */
package com.alnolia.framework;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormatter 
{
	private static Locale LOCALE;
	
	public static String formatNumber(long number) {
		// Only this method defaults the locale to US, and that default then stays for the other
		// formatters; with it 1234567 prints as "$1,234,567".
		if (null == LOCALE) {
			// default to US
			LOCALE = Locale.US;
		}

		// format with currency symbol

		NumberFormat nf = NumberFormat.getCurrencyInstance(LOCALE);
		nf.setMaximumFractionDigits(0);  
		
		return nf.format(number);
	}

	public static String formatNumberWithoutCurrency(long number) {
		try {
			
			NumberFormat nf = NumberFormat.getNumberInstance(LOCALE);
		
			nf.setMaximumFractionDigits(0);
			
			return nf.format(number);
		} catch (Exception e) {
			
		}
		// Any formatting failure falls back to plain digits without grouping, e.g. "1234567".
		return String.format("%s", number);
	}
	
	public static String formatNumberWithoutCurrencyInFloat(float number) {
		try {
			
			NumberFormat nf = NumberFormat.getNumberInstance(LOCALE);
		
			// Up to two decimals, so 3.14159 prints as "3.14" in US.
			nf.setMaximumFractionDigits(2);
			
			return nf.format(number);
		} catch (Exception e) {
			
		}
		return String.format("%s", number);
	}
	
	public static void setLocale(Context context)
	{
		NumberFormatter.LOCALE = context.getResources().getConfiguration().locale;
	}
	
	public static final boolean isValidEmail(CharSequence target) {
	    // Null or empty input gives false before the pattern is tried.
	    return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
}
