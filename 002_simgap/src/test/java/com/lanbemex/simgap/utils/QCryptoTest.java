package com.lanbemex.simgap.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** QCrypto's helpers on a standard JDK. */
public class QCryptoTest {

	/** The AES-128 example of FIPS-197, appendix C.1, with only the JDK's own providers installed. */
	@Test
	public void mkAESGivesAKeyTheCiphersTake() {
		List<Provider> installed = Arrays.asList(Security.getProviders());
		Provider bc = Security.getProvider("BC");
		Security.removeProvider("BC");
		try {
			byte[] c = QCrypto.encrypt(QCrypto.CIPHER_AES_ECB_NOPADDING, QCrypto.mkAES(Util.hex2ba("000102030405060708090A0B0C0D0E0F")), null, Util.hex2ba("00112233445566778899AABBCCDDEEFF"));
			assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A", Util.a2hex(c));
		} finally {
			if (bc != null)
				Security.insertProviderAt(bc, installed.indexOf(bc) + 1);
		}
	}

	/** 0, O, I and l are not base58 digits. */
	@Test
	public void base58DecodeRejectsCharactersOutsideTheAlphabet() {
		assertEquals("003A", Util.a2hex(QCrypto.base58Decode("121")));
		assertNull(QCrypto.base58Decode("12O"));
	}
}
