/*
 * Sends an outcomes XML message to a service URL, signed with OAuth from the stored key and
 * secret, and returns the reply body as text. The public send hashes the body and builds and signs
 * the OAuth message. It then hands the same bytes to the protected send, which does the HTTP POST
 * and reads the reply.
 */
package blackboard.blti.outcomes.provider;

import blackboard.blti.outcomes.NoPOXDataException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

import org.apache.commons.codec.binary.Base64;

public class HttpOutcomesConnection {

	protected String _key;
	protected String _secret;
	protected String _url;

	public HttpOutcomesConnection(String url, String key, String secret) {
		_url = url;
		_key = key;
		_secret = secret;
	}

	public String send(String poxOut) throws IOException, OAuthException {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			
            // These exact bytes are both hashed and written out, so the oauth_body_hash matches
            // what the receiver digests.
            byte[] poxOutBytes = poxOut.getBytes("utf-8");
			md.update(poxOutBytes);

			// Base64 of the 20-byte SHA-1 digest, always 28 characters including padding.
			String hash64 = Base64.encodeBase64String(md.digest());

			OAuthConsumer oauthConsumer = new OAuthConsumer("about:blank",
					_key, _secret, null);
			OAuthAccessor oauthAccessor = new OAuthAccessor(oauthConsumer);

			OAuthMessage message = new OAuthMessage("POST", _url, null,
					new ByteArrayInputStream(poxOut.getBytes("utf-8")));

			message.addParameter(
					"oauth_body_hash", hash64);
			message.addParameter("oauth_signature_method",
					"HMAC-SHA1");
			// Runs after the body hash is added so the signature covers it; this fills in the
			// remaining OAuth parameters and the signature.
			message.addRequiredParameters(oauthAccessor);

			return send(message, poxOutBytes);
		} catch (URISyntaxException | NoSuchAlgorithmException e) {
			// Both are wrapped unchecked, so callers see only IOException and OAuthException.
			throw new RuntimeException(e);
		}
	}

	protected String send(OAuthMessage message, byte[] poxOutBytes) throws IOException, NoPOXDataException {

		// POST the POX-Outcome message as application/xml with the OAuth
		// Authorization header

		String authorizationHeader = message.getAuthorizationHeader(null);

		URL outcomesServiceURL = new URL(_url);
		HttpURLConnection connection = (HttpURLConnection) outcomesServiceURL
				.openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/xml");
		// The header carries the signed OAuth parameters, including the body hash, because the
		// body itself is XML rather than form data.
		connection.setRequestProperty("Authorization", authorizationHeader);
		
		
		
		connection.setUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput(true);

		// Send POX-Outcome
		DataOutputStream dataStream = new DataOutputStream(
				connection.getOutputStream());
		
		
		try
		{
		    dataStream.write(poxOutBytes);
		}
		finally
		{
		    dataStream.close();
		}

		// We shall get a response
		connection.connect();

		// Get response
		InputStreamReader resultStream = new InputStreamReader(new BufferedInputStream(connection.getInputStream()), "UTF-8");
		try {
		    StringBuilder result = new StringBuilder();
		    char[] readChars = new char[512];
		    
		    int numCharsRead = resultStream.read(readChars);
		    
		    while (numCharsRead != -1){
		        // Copies only the characters actually read, so a final short read of 100
		        // characters does not append 412 stale ones.
		        result.append(Arrays.copyOf(readChars, numCharsRead));
		        numCharsRead = resultStream.read(readChars);
		    }
			return result.toString();
		} finally {
		    resultStream.close();
		}
	}
}
