/*
 * Parses an outcomes reply and reads its status, description and score, each taken from the first
 * matching element anywhere in the document.
 */
package blackboard.blti.outcomes.provider;

import blackboard.blti.outcomes.NoPOXDataException;
import blackboard.blti.outcomes.POXDocument;

public class POXResponse extends POXDocument {

	public POXResponse(String pox) throws NoPOXDataException {
		super(pox);
	}

	public enum Status {
		SUCCESS, FAILURE, UNSUPPORTED, UNKNOWN;

	}

	public Status getStatus() {
		String status = getTagValue("imsx_codeMajor", false);

		// Matching is exact and case-sensitive, so "Success" or a missing element yields UNKNOWN.
		if ("success".equals(status))
			return Status.SUCCESS;
		else if ("failure".equals(status))
			return Status.FAILURE;
		else if ("unsupported".equals(status))
			return Status.UNSUPPORTED;
		else
			return Status.UNKNOWN;
	}

	public String getStatusDescription() {
		String statusDescription = getTagValue("imsx_description", false);

		return null == statusDescription ? "" : statusDescription;
	}

	public Double getScore() throws NumberFormatException {
		String score = getTagValue("textString", false);

		// An empty textString gives null rather than a parse error; other non-numeric text throws
		// NumberFormatException.
		if (null != score && score.length() > 0)
			return Double.parseDouble(score);
		else
			return null;
	}

}
