/*
 * Parses an incoming outcomes request and reads its fields. The sourcedId and message identifier
 * must be present and non-empty. The operation is found by searching the raw text, and the score
 * is parsed from the result element.
 */
package blackboard.blti.outcomes.consumer;

import blackboard.blti.outcomes.NoPOXDataException;
import blackboard.blti.outcomes.POXDocument;

public class POXRequest extends POXDocument {

	public enum Operation {
		ReadResult("readResult"), ReplaceResult("replaceResult"), DeleteResult(
				"deleteResult"), Unknown("any");

		private String _xmlTag;

		Operation(String xmlTag) {
			_xmlTag = xmlTag;
		}

		/**
		 * A plain substring test on the unparsed text, so "<replaceResultRequest>" matches
		 * ReplaceResult; source must not be null.
		 */
		public boolean matches(String source) {
			return source.contains("<" + _xmlTag);
		}

		public String toPoxName() {
			return _xmlTag;
		}
	}

	public POXRequest(String pox) throws NoPOXDataException {
		super(pox);
	}

	public String getSourcedID() throws NoPOXDataException {
		return getTagValue("sourcedId", true);
	}

	public Operation getOperation() {
		// The first match in the order read, replace, delete wins; with none, Unknown is returned,
		// whose POX name is "any".
		if (Operation.ReadResult.matches(_pox))
			return Operation.ReadResult;
		else if (Operation.ReplaceResult.matches(_pox))
			return Operation.ReplaceResult;
		else if (Operation.DeleteResult.matches(_pox))
			return Operation.DeleteResult;
		else
			return Operation.Unknown;

	}

	public String getMessageIdentifier() throws NoPOXDataException {
		return getTagValue("imsx_messageIdentifier", true);
	}

	/**
	 * Reads the score of the request.
	 * 
	 * @return null if no score element exists else the score
	 * @throws NumberFormatException
	 *             if it is not null and cannot be parsed as double.
	 */
	public Double getScore() throws NumberFormatException {
		String score = getXPathValue("//lti:resultScore/lti:textString", false);
		if (null != score) {
			try {
				// An empty element counts as present: "" fails parsing and, like "0,85", is
				// rethrown with the bad text, while "0.85" gives 0.85.
				return Double.parseDouble(score);
			} catch (NumberFormatException e) {
				throw new NumberFormatException("[" + score
						+ "] is not a valid score value"
						+ " (expected: number using dot as decimal separator)");
			}
		} else
			return null;
	}
}
