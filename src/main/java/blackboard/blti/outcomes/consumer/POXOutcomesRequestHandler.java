package blackboard.blti.outcomes.consumer;

import blackboard.blti.outcomes.NoPOXDataException;
import blackboard.blti.outcomes.templates.OutcomeTemplate;
import blackboard.blti.outcomes.templates.OutcomesTemplates;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthValidator;
import net.oauth.SimpleOAuthValidator;
import net.oauth.server.OAuthServlet;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * Shall be used in a javax.servlet.Servlet by calling handle in the service
 * method.
 * 
 * <pre>
 *                        <code>
public class MyLTIConsumer extends javax.servlet.http.HttpServlet {

...
	protected void service (final HttpServletRequest request, final HttpServletResponse response){
		POXOutcomesRequestHandler poxOutcomesRequesthandler = new POXOutcomesRequestHandler(request,response){
			...Complete methods...
		};
		poxOutcomesRequesthandler.handle();
	}
	...
                        </code>
		</pre>
 * 
 * @see #getKeySecret()
 * @see #getScore()
 * @see #setScore(double)
 * @see #clearGrade()
 */
public abstract class POXOutcomesRequestHandler {
	protected HttpServletRequest _request;
	protected HttpServletResponse _response;

	private String _sourcedId;
	/**
	 * Raw request bytes, kept so the body hash is checked against exactly what was sent rather
	 * than the decoded string.
	 */
	private byte[] _body;

	public POXOutcomesRequestHandler(HttpServletRequest request,
			HttpServletResponse response) {

		assert null != request;
		assert null != response;

		_request = request;
		_response = response;
	}

	/**
	 * Validates and Handles a POX Request
	 * 
	 * @throws NoPOXDataException
	 *             if the request body is empty or not POX data
	 */
	public final void handle() throws IOException, NoPOXDataException {
		// The servlet stream can be read only once, and both parsing and the body hash need it, so
		// it is buffered here.
		_body = IOUtils.toByteArray(_request.getInputStream());
		String poxDocumentStr = IOUtils.toString(new ByteArrayInputStream(
				_body), _request.getCharacterEncoding());

		// A blank body skips all handling, and no POX response is written.
		if (poxDocumentStr != null && !poxDocumentStr.trim().isEmpty()) {
			POXRequest poxRequest = new POXRequest(poxDocumentStr);

			// Read before validation so failure responses can name it; a missing sourcedId throws
			// NoPOXDataException here, outside the try, so nothing is written.
			_sourcedId = poxRequest.getSourcedID();

			// Handle Operation
			String poxResponse = "";

			try {
				// Authentication runs before any operation, so an unverified request never reaches
				// setScore or clearGrade.
				checkValidRequest();

				POXRequest.Operation operation = poxRequest.getOperation();
				switch (operation) {
				case ReadResult:
					poxResponse = handleReadResult(poxRequest);
					break;
				case ReplaceResult:
					poxResponse = handleReplaceResult(poxRequest);
					break;
				case DeleteResult:
					poxResponse = handleDeleteResult(poxRequest);
					break;
				default:
					poxResponse = handleNotSupported(poxRequest, operation
							+ " is not supported");
					break;
				}
			} catch (NotValidSourcedIdException e) {
				logException(e);
				poxResponse = handleFailure(poxRequest, "Incorrect sourcedId:["
						+ _sourcedId + "]");
			} catch (UnsupportedOperationException e) {
				logException(e);
				poxResponse = handleNotSupported(poxRequest, e.getMessage());
			} catch (Exception e) {
				// Everything else, including failed OAuth checks and rejected scores, becomes a
				// failure response with the exception message.
				logException(e);
				poxResponse = handleFailure(poxRequest, e.getMessage());
			}

			// Must be set before getWriter, otherwise the writer does not use UTF-8.
			_response.setCharacterEncoding("UTF-8");
			_response.getWriter().append(poxResponse);
			return;
		}
		throw new NoPOXDataException();
	}

	public final String getSourcedId() {
		return _sourcedId;
	}

	private void checkValidRequest() throws OAuthException, IOException,
			NotValidSourcedIdException {
		// Runs first because getKeySecret and the other callbacks may look up data by sourcedId.
		validateSourcedId();

		String[] keySecret = getKeySecret();

		OAuthMessage msg = OAuthServlet.getMessage(_request, null);
		// A null array or one without exactly two entries fails as an OAuth error.
		if (null != keySecret && keySecret.length == 2) {
			OAuthValidator validator = getOAuthValidator();

			OAuthConsumer consumer = new OAuthConsumer("about:blank",
					keySecret[0], keySecret[1], null);

			try {
				validator.validateMessage(msg, new OAuthAccessor(consumer));
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
			// The signature covers oauth_body_hash as a parameter; this check ties that hash to
			// the actual body bytes.
			checkBodyHash(msg);
		} else {
			throw new OAuthException("Incorrect Key/Secret for Sourced ID ["
					+ _sourcedId + "]");
		}
	}

	private void checkBodyHash(OAuthMessage msg) throws OAuthException,
			IOException {
		String bodyHash = msg.getParameter("oauth_body_hash");
		if (null == bodyHash) {
			throw new OAuthException("Missing oauth_body_hash for Sourced ID ["
					+ _sourcedId + "]");
		}
		byte[] expected;
		try {
			// SHA-1 over the raw bytes, the same digest the sender computes over the UTF-8 bytes
			// it posts.
			expected = MessageDigest.getInstance("SHA-1").digest(_body);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		// MessageDigest.isEqual compares every byte without stopping at the first difference.
		if (!MessageDigest.isEqual(expected, Base64.decodeBase64(bodyHash))) {
			throw new OAuthException(
					"oauth_body_hash does not match the request body");
		}
	}

	/**
	 * Sets a new prefixed messageIdentifier on the response and references
	 * the messageIdentifier of the POXRequest.
	 */
	private void setMessageIdentifiers(OutcomeTemplate poxResponse,
			POXRequest poxRequest) {
		poxResponse.set("messageIdentifier", "pox_msg_"
				+ System.currentTimeMillis());
		// A request without imsx_messageIdentifier makes this throw NoPOXDataException.
		poxResponse.set("messageRefIdentifier",
				poxRequest.getMessageIdentifier());
	}

	private String handleReplaceResult(POXRequest poxRequest) {
		// Save
		Double score = poxRequest.getScore();

		// Inclusive range, so 0 and 1 are accepted and 1.01 is rejected; a request without a score
		// is rejected too.
		if (null == score || score < 0 || score > 1) {
			throw new IllegalArgumentException(
					"Score should be between 0 and 1");
		}
		setScore(score);

		return handleSuccess(poxRequest);
	}

	private String handleDeleteResult(POXRequest poxRequest) {
		clearGrade();

		return handleSuccess(poxRequest);
	}

	private String handleSuccess(POXRequest poxRequest) {
		OutcomeTemplate poxResponse = OutcomesTemplates.get()
				.getSuccessResponseTemplate();
		poxResponse.set("sourcedId", poxRequest.getSourcedID());
		setMessageIdentifiers(poxResponse, poxRequest);
		poxResponse.set("operation", poxRequest.getOperation().toPoxName());

		return poxResponse.toString();
	}

	private String handleNotSupported(POXRequest poxRequest,
			String errorDescription) {
		OutcomeTemplate poxResponse = OutcomesTemplates.get()
				.getNotSupportedResponseTemplate();
		setMessageIdentifiers(poxResponse, poxRequest);
		// For Unknown this reports "any" as the operation.
		poxResponse.set("operation", poxRequest.getOperation().toPoxName());
		poxResponse.set("description",
				null == errorDescription ? "" : errorDescription);

		return poxResponse.toString();
	}

	private String handleReadResult(POXRequest poxRequest) {
		Double score = getScore();

		OutcomeTemplate poxResponse = OutcomesTemplates.get()
				.getReadResultResponseTemplate();
		poxResponse.set("sourcedId", poxRequest.getSourcedID());
		setMessageIdentifiers(poxResponse, poxRequest);

		// No stored grade is reported as an empty score, not as an error.
		poxResponse.set("score", null == score ? "" : score.toString());

		return poxResponse.toString();
	}

	private String handleFailure(POXRequest poxRequest, String message) {
		OutcomeTemplate poxResponse = OutcomesTemplates.get()
				.getFailureResponseTemplate();
		setMessageIdentifiers(poxResponse, poxRequest);
		poxResponse.set("description", message);
		poxResponse.set("operation", poxRequest.getOperation().toPoxName());

		return poxResponse.toString();
	}

	/**
	 * Override to supply a differently configured validator, for example one with another
	 * timestamp window.
	 */
	protected OAuthValidator getOAuthValidator() {
		return SHARED_VALIDATOR;
	}

	/**
	 * Shared across handler instances so nonces already used within the timestamp window are
	 * remembered between requests.
	 */
	private static final OAuthValidator SHARED_VALIDATOR = new SimpleOAuthValidator();

	/**
	 * Validates the sourcedId rising an Exception if wrong. Please notice that
	 * getKeySecret and the others usually use sourcedId to access data and that
	 * could be sourcedId dependent.
	 * 
	 * @throws NotValidSourcedIdException
	 *             to reply incorrect_sourcedId
	 * @throws UnsupportedOperationException
	 *             to reply not_supported
	 */
	protected abstract void validateSourcedId()
			throws NotValidSourcedIdException, UnsupportedOperationException;

	/**
	 * Retrieves the grade for the sourcedId
	 * 
	 * @see POXRequest
	 * @return the score, or null if there is none
	 * @throws UnsupportedOperationException
	 *             to reply not_supported
	 */
	protected abstract Double getScore() throws UnsupportedOperationException;

	/**
	 * Sets the grade for the sourcedId
	 * 
	 * @param score
	 *            a value between 0 and 1
	 * @see POXRequest
	 * @throws UnsupportedOperationException
	 *             to reply not_supported
	 */
	protected abstract void setScore(double score)
			throws UnsupportedOperationException;

	/**
	 * Clears the grade for the sourcedId
	 * 
	 * @throws UnsupportedOperationException
	 *             to reply not_supported
	 */
	protected abstract void clearGrade() throws UnsupportedOperationException;

	/**
	 * Retrieves key and secret array.
	 * 
	 * ex. {<code>"key","secret"</code>}
	 * 
	 * @return non-null key secret array
	 * @throws NotValidSourcedIdException
	 *             to reply incorrect_sourcedId
	 * @throws UnsupportedOperationException
	 *             to reply not_supported
	 */
	protected abstract String[] getKeySecret()
			throws NotValidSourcedIdException, UnsupportedOperationException;

	/**
	 * Log a POXRequest exception
	 */
	protected void logException(Exception e) {
		// By default, do not log
	}

}
