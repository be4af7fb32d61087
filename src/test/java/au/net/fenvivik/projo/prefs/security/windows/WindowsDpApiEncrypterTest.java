/*
 * Checks that encrypting and decrypting gives back the input, and that the encrypted bytes do not
 * contain the plain text. Bytes the encrypter did not produce fail with jasypt's
 * EncryptionOperationNotPossibleException, and a null input throws NullPointerException.
 */
package au.net.fenvivik.projo.prefs.security.windows;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.junit.Test;

public class WindowsDpApiEncrypterTest
{
	private final WindowsDpApiEncrypter encrypter = new WindowsDpApiEncrypter();
	
	@Test
	public void decryptGivesBackEncryptedBytes()
	{
		byte[] encrypted = encrypter.encrypt("secret".getBytes(UTF_8));
		// This asserts only that the plain text does not appear in the output.
		assertFalse(new String(encrypted, UTF_8).contains("secret"));
		assertEquals("secret", new String(encrypter.decrypt(encrypted), UTF_8));
	}
	
	@Test(expected = EncryptionOperationNotPossibleException.class)
	public void refusesBytesItDidNotProduce()
	{
		encrypter.decrypt("not encrypted by it".getBytes(UTF_8));
	}
	
	@Test(expected = NullPointerException.class)
	public void refusesNull()
	{
		encrypter.encrypt(null);
	}
}
