/*
 * Carries one student's grade for one gradable item, keyed by course-user id and item id, as plain
 * mutable fields. Most setters store their value as given. setScore passes the score through
 * Rounder.round5 before storing it. syncStatusFlags overwrites the in-progress and needs-grading
 * flags together from a single attempt status, so that call never leaves both set.
 */
package blackboard.platform.gradebook2;

/**
 * This class encapsulates all the information required to represent a student graded attempt for a particular gradable
 * item definition. An attempt stores only the score of the attempt, and does not represent the gradable item
 * information.
 */
public class GradeDTO {
    /**
     * Identifies the student row. Together with _itemId it names the cell this grade belongs to.
     */
    private long _courseUserId;
    private long _itemId;
    private String _textInput;
    private double _score;
    private double _points;
    private boolean _reset;
    private boolean _override;
    private boolean _inProgress;
    private boolean _needsGrading;
    private boolean _exempt;
    private boolean _excluded;
    private boolean _overrideBeforeAttempt;
    /**
     * Kept as a string and stored unparsed, like _lastSavedDate, so callers format and read these
     * values themselves.
     */
    private String _numOfAttempts;
    private String _lastSavedDate;

    public boolean isExcluded() {
        return _excluded;
    }

    public void setExcluded(boolean isExcluded) {
        _excluded = isExcluded;
    }

    public boolean isExempt() {
        return _exempt;
    }

    public void setExempt(boolean isExempt) {
        _exempt = isExempt;
    }

    public long getCourseUserId() {
        return _courseUserId;
    }

    public void setCourseUserId(long courseUserId) {
        _courseUserId = courseUserId;
    }

    public long getItemId() {
        return _itemId;
    }

    public void setItemId(long itemId) {
        _itemId = itemId;
    }

    public double getScore() {
        return _score;
    }

    /**
     * The stored value is the rounded one, so getScore can differ from the argument. setPoints
     * does no such rounding.
     */
    public void setScore(double score) {
        _score = Rounder.round5(score);
    }

    public String getTextInput() {
        return _textInput;
    }

    public void setTextInput(String textInput) {
        _textInput = textInput;
    }

    public boolean isOverride() {
        return _override;
    }

    public void setOverride(boolean isOverride) {
        _override = isOverride;
    }

    public void setOverrideBeforeAttempt(boolean isOverrideBeforeAttempt) {
        _overrideBeforeAttempt = isOverrideBeforeAttempt;
    }

    public boolean isOverrideBeforeAttempt() {
        return _overrideBeforeAttempt;
    }

    public boolean isInProgress() {
        return _inProgress;
    }

    public void setInProgress(boolean isInProgress) {
        _inProgress = isInProgress;
    }

    public boolean isNeedsGrading() {
        return _needsGrading;
    }

    public void setNeedsGrading(boolean needsGrading) {
        _needsGrading = needsGrading;
    }

    public double getPoints() {
        return _points;
    }

    public void setPoints(double points) {
        _points = points;
    }

    public boolean isReset() {
        return _reset;
    }

    public void setReset(boolean reset) {
        _reset = reset;
    }

    public void setNumOfAttempts(String numOfAttempts) {
        _numOfAttempts = numOfAttempts;
    }

    public String getNumOfAttempts() {
        return _numOfAttempts;
    }

    public void setLastSavedDate(String lastSavedDate) {
        _lastSavedDate = lastSavedDate;
    }

    public String getLastSavedDate() {
        return _lastSavedDate;
    }

    /**
     *
     * @param status attempt status
     */
    public void syncStatusFlags(AttemptStatus status) {
        // Comparing from the constant side makes a null status give false rather than throw, so
        // null or any other status clears both flags. For example, NEEDS_GRADING sets
        // _needsGrading true and _inProgress false.
        _inProgress = AttemptStatus.IN_PROGRESS.equals(status);
        _needsGrading = AttemptStatus.NEEDS_GRADING.equals(status);
    }
}
