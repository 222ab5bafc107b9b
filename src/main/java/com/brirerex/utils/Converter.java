package com.brirerex.utils;

/**
 * Conversions of byte arrays to text for the logs
 */
public class Converter {

	/**
	 * @param bytes bytes to convert
	 * @param length number of bytes to convert from the start
	 * @return the bytes as hexadecimal pairs separated by spaces, e.g. "0A FF 12"
	 */
	public static String byteArrayToHex(byte[] bytes, int length)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; bytes != null && i < length; i++)
		{
			if (i > 0)
				sb.append(' ');
			sb.append(String.format("%02X", bytes[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * @param bytes bytes to convert
	 * @return all the bytes as hexadecimal pairs separated by spaces
	 */
	public static String bytesToByteString(byte[] bytes)
	{
		return byteArrayToHex(bytes, bytes == null ? 0 : bytes.length);
	}
}
