/*
 * Checked exception carrying the rejected sourcedId; the request handler catches it and answers
 * with a failure reply naming that id.
 */
package blackboard.blti.outcomes.consumer;

public class NotValidSourcedIdException extends Exception {
    private static final long serialVersionUID = 1L;
    private String _sourcedId;

    /**
     * Builds the message from the id, so "abc" gives "Incorrect Sourced Id [abc]".
     */
    public NotValidSourcedIdException(String sourcedId) {
        super("Incorrect Sourced Id [" + sourcedId + "]");

        _sourcedId = sourcedId;
    }

    public NotValidSourcedIdException(String message, String sourcedId) {
        super(message);

        _sourcedId = sourcedId;
    }

    public String getSourcedId() {
        return _sourcedId;
    }
}
