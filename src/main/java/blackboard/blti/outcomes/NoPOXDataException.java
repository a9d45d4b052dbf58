package blackboard.blti.outcomes;

/**
 * Wrapper exception for data that is not a POX according to specification:
 * 
 * Possible origins:
 * - null or empty String
 * - JDOMException parsing data as XML
 * - POX data without a required field
 *
 */
public class NoPOXDataException extends RuntimeException {
    private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so parsing need not declare it; handle() throws this message-less form when the
	 * request body is blank.
	 */
	public NoPOXDataException() {
	}

	public NoPOXDataException(String message) {
		super(message);
	}

	public NoPOXDataException(String message, Exception cause) {
		super(message, cause);
	}

}
