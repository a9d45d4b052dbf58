/*
 * Carries one user's cell from a CSV gradebook upload: the parsed score, the raw text, the user
 * name, the course membership id, and optional instructor and feedback comments. Validation code
 * later records whether the grade is valid or changed, the attempt it maps to, whether to
 * override, and a message. CsvGradableItem collects these rows and reads getTextInput when it
 * rebuilds its grade line.
 */
package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.persist.Id;
import blackboard.platform.rest.receipt.LocalizableMessage;

public class CsvGrade {
	// providers
	private Double _attemptScore;

	private String _userName;

	private Id _courseUserId;
	
	/**
	 * Raw cell text as uploaded; CsvGradableItem.getGradesString shows "-" for a row where this is
	 * null.
	 */
	private String _textInput;

	private FormattedText _instructorComments;
	
	private FormattedText _studentFeedbackComment;

	// clients
	private boolean _nullWithAttempts = false;

	/**
	 * Starts true, so a grade counts as valid until a caller marks it otherwise.
	 */
	private boolean _validGrade = true;

	private LocalizableMessage _localizableMessage;

	/**
	 * Starts false until a caller sets it.
	 */
	private boolean _gradeChanged = false;
	
	private Id _attemptId;

	private boolean _doOverride;

	/**
	 * A boxed Double, so null means no parsed score, and toString then leaves the score out.
	 */
	public Double getAttemptScore() {
		return _attemptScore;
	}

	public void setAttemptScore(Double score) {
		_attemptScore = score;
	}
	
	public String getTextInput() {
        return _textInput;
    }

    public void setTextInput(String textInput) {
        _textInput = textInput;
    }

	public String getUserName() {
		return _userName;
	}

	public void setUserName(String userName) {
		_userName = userName;
	}

	public Id getCourseUserId() {
		return _courseUserId;
	}

	public void setCourseUserId(Id courseUserId) {
		_courseUserId = courseUserId;
	}

	public FormattedText getInstructorComments() {
		return _instructorComments;
	}

	public void setInstructorComments(FormattedText comments) {
		_instructorComments = comments;
	}

	public FormattedText getStudentFeedbackComment() {
		return _studentFeedbackComment;
	}

	public void setStudentFeedbackComment(FormattedText feedbackComment) {
		this._studentFeedbackComment = feedbackComment;
	}

	/**
	 * Always prints the user name line. Score and text input are appended only when non-null, each
	 * closing with "] ]" and with no line break between them, so a row with score 8.5 and text
	 * "8.5" shows both on one line after the user name.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("CsvGrade:[\n");
		sb.append("\t userName[" + _userName + "]\n");
		if (_attemptScore != null) {
			sb.append("\t attemptScore [" + _attemptScore + "] ]");
		}
		
		if (_textInput != null) {
            sb.append("\t textInput [" + _textInput + "] ]");
        }
		return sb.toString();
	}

	public void setNullWithAttempts(boolean nullWithAttempts) {
		this._nullWithAttempts = nullWithAttempts;
	}

	public boolean isNullWithAttempts() {
		return _nullWithAttempts;
	}

	public Id getAttemptId() {
		return _attemptId;
	}

	public void setAttemptId(Id attemptId) {
		this._attemptId = attemptId;
	}

	public boolean isDoOverride() {
		return _doOverride;
	}

	public void setDoOverride(boolean doOverride) {
		this._doOverride = doOverride;
	}

	public LocalizableMessage getMessage() {
		return _localizableMessage;
	}

	public void setMessage(LocalizableMessage message) {
		this._localizableMessage = message;
	}

	public boolean isValidGrade() {
		return _validGrade;
	}

	public void setValidGrade(boolean validGrade) {
		this._validGrade = validGrade;
	}

	public boolean isGradeChanged() {
		return _gradeChanged;
	}

	public void setGradeChanged(boolean gradeChanged) {
		_gradeChanged = gradeChanged;
	}
}
