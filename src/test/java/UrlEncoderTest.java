/*
 * Checks the app's UrlEncoder on query text: unreserved marks pass through, a space becomes a
 * plus, and other characters become percent escapes of their UTF-8 bytes.
 */
import java.net.URLEncoder;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UrlEncoderTest {

    @Test
    public void encodesTheQueryAsUtf8() throws Exception {
        assertEquals("AZaz09-_.!~*'()", UrlEncoder.encode("AZaz09-_.!~*'()"));
        assertEquals("salom+dunyo", UrlEncoder.encode("salom dunyo"));
        assertEquals("a%26b%3Dc%2F%3F%0A%7F", UrlEncoder.encode("a&b=c/?\n\u007f"));
        assertEquals("%D0%B4%D0%B0", UrlEncoder.encode("да"));
        assertEquals("%E2%82%AC", UrlEncoder.encode("€"));
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            longText.append("привет € world ");
        }
        // A long mixed text must match the JDK's URLEncoder in UTF-8 exactly.
        assertEquals(URLEncoder.encode(longText.toString(), "UTF-8"), UrlEncoder.encode(longText.toString()));
    }
}
