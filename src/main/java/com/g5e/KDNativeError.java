package com.g5e;

/**
 * An error of the KD runtime, with its KD error code, for the native side.
 */
public class KDNativeError extends RuntimeException
{

	public final int code;

	public KDNativeError(int code)
	{
		super("KD error 0x" + Integer.toHexString(code));
		this.code = code;
	}

}
