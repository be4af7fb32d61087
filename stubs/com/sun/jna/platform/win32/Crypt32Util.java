// Stand-in for the Windows host (jna-platform's Crypt32Util, the Data Protection API), for tests
// and the example on machines without Windows: AES-GCM under a key made once per process for the
// current user, with the IV kept in front of the encrypted bytes.
package com.sun.jna.platform.win32;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;

public abstract class Crypt32Util
{
	private static final int IV_LENGTH = 12;
	private static final int TAG_LENGTH = 16;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final SecretKeySpec USER_KEY = new SecretKeySpec(randomBytes(32), "AES");
	
	public static byte[] cryptProtectData(byte[] data)
	{
		byte[] iv = randomBytes(IV_LENGTH);
		try
		{
			return ArrayUtils.addAll(iv, crypt(Cipher.ENCRYPT_MODE, iv, data, 0));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}
	
	public static byte[] cryptUnprotectData(byte[] data)
	{
		if (data.length < IV_LENGTH + TAG_LENGTH)
			throw new Win32Exception(WinError.ERROR_INVALID_DATA);
		
		try
		{
			return crypt(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH), data, IV_LENGTH);
		}
		catch (GeneralSecurityException e)
		{
			throw new Win32Exception(WinError.ERROR_INVALID_DATA);
		}
	}
	
	private static byte[] crypt(int mode, byte[] iv, byte[] data, int offset) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, USER_KEY, new GCMParameterSpec(TAG_LENGTH * 8, iv));
		return cipher.doFinal(data, offset, data.length - offset);
	}
	
	private static byte[] randomBytes(int length)
	{
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}
}
