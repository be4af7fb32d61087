package au.net.fenvivik.projo.prefs.security.windows;

import com.sun.jna.platform.win32.Crypt32Util;
import com.sun.jna.platform.win32.Win32Exception;

import org.jasypt.encryption.ByteEncryptor;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;

/**
 * Encrypts and decrypts bytes using the Microsoft Windows Data Protection API.
 * <p>
 * Encryption is performed using the security details of the current Windows user account.
 */
public class WindowsDpApiEncrypter implements ByteEncryptor
{
	/**
	 * Hands the bytes to the Data Protection API under the current Windows user account, so only
	 * that same account can decrypt the result.
	 */
	public byte[] encrypt(byte[] binary)
	{
		if (binary == null)
			throw new NullPointerException("binary == null");
		
		try
		{
			return Crypt32Util.cryptProtectData(binary);
		}
		catch (Win32Exception e)
		{
			// Wraps the Win32 failure in jasypt's exception so callers see only the ByteEncryptor
			// failure type.
			throw new EncryptionOperationNotPossibleException(e);
		}
	}

	public byte[] decrypt(byte[] encryptedBinary)
	{
		if (encryptedBinary == null)
			throw new NullPointerException("encryptedBinary == null");
		
		try
		{
			// Input that was not produced for this user account surfaces as a Win32Exception and
			// is rewrapped below.
			return Crypt32Util.cryptUnprotectData(encryptedBinary);
		}
		catch (Win32Exception e)
		{
			throw new EncryptionOperationNotPossibleException(e);
		}
	}
}
