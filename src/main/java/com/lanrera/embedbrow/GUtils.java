package com.lanrera.embedbrow;

import java.util.regex.Pattern;

public class GUtils
{
	// Splits s on the literal separator, keeping empty fields.
	public static String[] csv2Array(String s, String separator)
	{
		return s.split(Pattern.quote(separator), -1);
	}
	
	// Two hex digits a byte, e.g. "0aFF" gives {10, -1}.
	public static byte[] hexToBytes(String hex)
	{
		byte[] bytes = new byte[hex.length()/2];
		for (int i = 0; i<bytes.length; i++)
		{
			bytes[i] = (byte) Integer.parseInt(hex.substring(2*i, 2*i+2), 16);
		}
		return bytes;
	}
	
	public static String bytesToHex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder(bytes.length*2);
		for (byte b : bytes)
		{
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
