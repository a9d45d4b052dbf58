package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.persist.Id;

import java.util.Calendar;

/**
 * Content a student submits on an attempt: text, comments, dates and the link to an assessment
 * attempt.
 */
public interface SubmissionAttempt
{

    public FormattedText getStudentSubmission();

    public void setStudentSubmission(FormattedText studentSubmission);

    public String getStudentComments();

    public void setStudentComments(String studentComments);

    // Gets the latest modified date
    public Calendar getDateModified();

    /**
     * Date the student made the attempt, distinct from the creation date and the latest modified
     * date.
     */
    public Calendar getAttemptedDate();

    public void setAttemptedDate(Calendar attemptedDate);

    // creation date of the attempt
    public Calendar getCreationDate();

    public void setCreationDate(Calendar creationDate);

    public Id getId();

    public AttemptStatus getStatus();

    public void setStatus(AttemptStatus status);

    /**
     * Id of the assessment attempt this submission is tied to, kept separately from getId.
     */
    public Id getAssessmentAttemptId();

    public void setAssessmentAttemptId(Id id);

    // true if this attempt is the group attempt itself
    public boolean isTheActualGroupAttempt();
}
