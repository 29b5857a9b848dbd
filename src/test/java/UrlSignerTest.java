import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlSignerTest {

	private static String param(String url, String name) {
		int start = url.indexOf("&" + name + "=") + name.length() + 2;
		int end = url.indexOf('&', start);
		return url.substring(start, end < 0 ? url.length() : end);
	}

	@Test
	public void signatureCarriesTheValueAndACheckByte() {
		UrlSigner.baseUrl = "http://localhost/c?GID=7&id";
		UrlSigner.sessionId = 0x1234567890abcdefL;
		UrlSigner.requestCounter = 42;
		UrlSigner.clientId = 7;
		String first = UrlSigner.buildSignedUrl(1000, "en");
		String second = UrlSigner.buildSignedUrl(3000, "en");

		assertEquals("http://localhost/c?GID=7&id=1234567890abcdef0000002a00000007&l=en", first.substring(0, first.indexOf("&s=")));
		int signedFirst = (int) Long.parseLong(param(first, "s").substring(2), 16);
		int signedSecond = (int) Long.parseLong(param(second, "s").substring(2), 16);
		// the same id gives the same key, so the two values differ as their signatures do
		assertEquals(1000 ^ 3000, signedFirst ^ signedSecond);
		// the check byte brings the byte sum of the signed value to zero modulo 256
		int check = Integer.parseInt(param(first, "s").substring(0, 2), 16);
		int sum = (signedFirst & 255) + (signedFirst >> 8 & 255) + (signedFirst >> 16 & 255) + (signedFirst >>> 24) + check;
		assertEquals(0, sum & 255);
	}
}
