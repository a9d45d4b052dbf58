/*
 * Checked exception for an outcomes reply whose status is not success; it keeps the status and
 * description, and its message joins both, e.g. "status: FAILURE; bad id".
 */
package blackboard.blti.outcomes.provider;

public class POXFailureException extends Exception {

	private static final long serialVersionUID = 1L;
	private POXResponse.Status _status;
	private String _description;

	public POXFailureException(POXResponse.Status status, String description) {
		super("POX Operation did not succeed, status: "
				+ status.toString() + "; "
				+ description);

		_status = status;
		_description = description;
	}

	public POXResponse.Status getStatus() {
		return _status;
	}

	public String getDescription() {
		return _description;
	}
}
