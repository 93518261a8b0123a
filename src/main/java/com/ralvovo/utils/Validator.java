/*
 * Static checks for user-entered text: regular-expression format checks, plus a DNS lookup for the
 * domain of an email address. Apart from isValidName and isValidPhone, each method catches any
 * exception and returns false, so a null argument yields false rather than an exception.
 */
package com.ralvovo.utils;

import android.util.Patterns;

import java.net.InetAddress;
import java.util.regex.Pattern;

import util.log.Logger;

public class Validator
{
	public static boolean isEmailDomainResolvable(String address)
	{
		try 
		{
			// Takes everything after the first '@', or the whole string when there is no '@'
			// (indexOf gives -1, plus 1 is 0). The lookup uses the network and blocks. An
			// unresolvable host throws, ends in the catch and returns false.
			String	postfix = address.substring(address.indexOf('@') + 1);
			Logger.d("-------------- doLookup email=%s, postfix=%s", address, postfix);
			
			InetAddress addr;
			if ((addr = InetAddress.getByName(postfix)) != null)
			{
				Logger.d("-------------- lookup InetAddress [%s] OK", addr.getHostAddress());
				return true;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	public static boolean isAlphanumeric(CharSequence target)
	{
		try 
		{
			Pattern pattern = Pattern.compile("^[0-9a-zA-Z]+$");
	        return (pattern.matcher(target).matches());
		} 
		catch (Exception e) 
		{
			return false;
		}
	}
	
	public static boolean isValidName(CharSequence target)
	{
		String filtered = StringFilter.filter(target.toString());
		
		// Rejects any input whose length the filter changes; only the lengths are compared, not
		// the characters.
		if (target.length() != filtered.length())
		{
			return false;
		}
		else
		{
			try 
			{
				// The first character class is required, so an empty name fails.
				Pattern pattern = Pattern.compile("^[^~\\:!@#$%^&*\\\\()\\-+={}|<>,\\[\\]?/;\"\"][^~\\:!@#$%^&*\\\\()\\+={}|<>,\\[\\]?/;\"\"]{0,39}$");	// no special characters ('-' not allowed first), max: 40, blank allowed
		        return (pattern.matcher(target).matches());
			} 
			catch (Exception e) 
			{
				return false;
			}
		}
	}
	
	public static boolean isValidEmail(CharSequence email)
	{
		try 
		{
			Pattern pattern = Patterns.EMAIL_ADDRESS;
			
			return (pattern.matcher(email).matches());
		} 
		catch (Exception e) 
		{
			return false;
		}
	}
	
	public static boolean isValidPassword(CharSequence password)
	{
		try 
		{
			Pattern pattern = Pattern.compile("(^[!-~]{8,20}$)"); // 8 ~ 20 characters, printable ASCII without blank
			
			return (pattern.matcher(password).matches());
		} 
		catch (Exception e) 
		{
			return false;
		}
	}
	
	public static boolean isValidPhone(CharSequence phone)
	{
		if (phone == null) return false;
		// Input of up to three characters must be all ASCII digits, so "" fails and "112" passes.
		// Longer input goes to the platform phone pattern.
		if (phone.length()>3)
		{
			return Patterns.PHONE.matcher(phone).matches();
		}
		return isNumeric(phone);
	}
	
	public static boolean isFourDigits(CharSequence code)
	{
		try 
		{
			Pattern pattern = Pattern.compile("[0-9]{4}"); // 4 digits, ASCII values

			// matches() needs the whole input to fit, so "12345" and "123" both fail.
			return pattern.matcher(code).matches();
		} 
		catch (Exception e) 
		{
			return false;
		}
	}
	
	/**
	 * verify the string contains only numbers
	 */
	public static boolean isNumeric(CharSequence target)
	{
		try 
		{
			Pattern pattern = Pattern.compile("^[0-9]+$");
	        return (pattern.matcher(target).matches());
		} 
		catch (Exception e) 
		{
			return false;
		}
	}
}
