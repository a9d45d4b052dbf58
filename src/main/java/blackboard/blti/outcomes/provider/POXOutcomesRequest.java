/*
 * Builds, sends and checks outgoing outcomes requests for read, replace and delete. Each request
 * type fills its XML template with the sourcedId, a fresh message identifier and, for replace, the
 * score. It sends the result through an HttpOutcomesConnection, parses the reply and throws
 * POXFailureException unless the status is success. The identifier source is a static field shared
 * by all requests.
 */
package blackboard.blti.outcomes.provider;

import blackboard.blti.outcomes.NoPOXDataException;
import blackboard.blti.outcomes.templates.OutcomeTemplate;
import blackboard.blti.outcomes.templates.OutcomesTemplates;

import java.io.IOException;
import java.util.UUID;

import net.oauth.OAuthException;

public class POXOutcomesRequest {

	public interface MessageIdentifierFactory {
		String getNextIdentifier();
	}

	public static class UUIDMessageIdentifierFactory implements
			MessageIdentifierFactory {

		@Override
		public String getNextIdentifier() {
			return UUID.randomUUID().toString();
		}

	}

	/**
	 * Static, so replacing it affects every later request; by default each message gets a random
	 * UUID.
	 */
	protected static MessageIdentifierFactory _messageIdentifierFactory = new UUIDMessageIdentifierFactory();

	public static void setMessageIdentifierFactory(
			MessageIdentifierFactory msgIdFactory) {
		// Checked only when assertions are enabled; otherwise a null surfaces as a
		// NullPointerException when a request is sent.
		assert null != msgIdFactory;
		_messageIdentifierFactory = msgIdFactory;
	}

	public static ReadResultRequest newReadResult(String sourcedId) {
		return new ReadResultRequest(sourcedId);
	}

	public static ReplaceResultRequest newReplaceResult(String sourceId,
			double score) throws IllegalArgumentException {
		return new ReplaceResultRequest(sourceId, score);
	}

	public static DeleteResultRequest newDeleteResult(String sourcedId) {
		return new DeleteResultRequest(sourcedId);
	}

	protected void setMessageIdentifier(OutcomeTemplate template) {
		template.set("messageIdentifier",
				_messageIdentifierFactory.getNextIdentifier());
	}

	protected void checkResponse(POXResponse poxResponse)
			throws POXFailureException {
		// Any status but SUCCESS fails, including UNKNOWN when the reply has no recognisable
		// imsx_codeMajor.
		if (!POXResponse.Status.SUCCESS.equals(poxResponse.getStatus()))
			throw new POXFailureException(poxResponse.getStatus(),
					poxResponse.getStatusDescription());
	}

	public static final class ReadResultRequest extends POXOutcomesRequest {
		private String _sourcedId;

		/**
		 * Private constructors mean instances come only from the static new factories.
		 */
		private ReadResultRequest(String sourcedId) {
			_sourcedId = sourcedId;
		}

		public Double send(HttpOutcomesConnection connection)
				throws IOException, OAuthException, POXFailureException,
				NoPOXDataException {
			OutcomeTemplate readResult = OutcomesTemplates.get()
					.getReadResultTemplate();
			readResult.set("sourcedId", _sourcedId);
			setMessageIdentifier(readResult);

			POXResponse poxResponse = new POXResponse(
					connection.send(readResult.toString()));

			checkResponse(poxResponse);

			// Null when the reply has no textString element or an empty one.
			return poxResponse.getScore();
		}
	}

	public static final class ReplaceResultRequest extends POXOutcomesRequest {
		private String _sourcedId;
		private double _score;

		private ReplaceResultRequest(String sourcedId, double score) {
			_sourcedId = sourcedId;
			_score = score;
		}

		public Double send(HttpOutcomesConnection connection)
				throws IOException, OAuthException, POXFailureException,
				NoPOXDataException {
			OutcomeTemplate replaceResult = OutcomesTemplates.get()
					.getReplaceResultTemplate();
			replaceResult.set("sourcedId", _sourcedId);
			// Double.toString always uses a dot, so 0.5 is sent as "0.5" whatever the locale.
			replaceResult.set("score", Double.toString(_score));
			setMessageIdentifier(replaceResult);

			POXResponse poxResponse = new POXResponse(
					connection.send(replaceResult.toString()));

			checkResponse(poxResponse);

			// Returns whatever textString the reply carries, or null if there is none.
			return poxResponse.getScore();
		}
	}

	public static final class DeleteResultRequest extends POXOutcomesRequest {
		private String _sourcedId;

		private DeleteResultRequest(String sourcedId) {
			_sourcedId = sourcedId;
		}

		public void send(HttpOutcomesConnection connection) throws IOException,
				OAuthException, POXFailureException, NoPOXDataException {
			OutcomeTemplate deleteResult = OutcomesTemplates.get()
					.getDeleteResultTemplate();
			deleteResult.set("sourcedId", _sourcedId);
			setMessageIdentifier(deleteResult);

			POXResponse poxResponse = new POXResponse(
					connection.send(deleteResult.toString()));
			// Delete has no result to return; success is shown only by the absence of an
			// exception.
			checkResponse(poxResponse);
		}
	}
}
