/*
 * Declares the grading operations for a collaboration object: building a CollabGradeData view of a
 * user's grade, checking whether grading results may be shown, and reading, clearing, reverting
 * and saving attempt grades. The write operations carry the Transaction annotation, and
 * CollabGradeManagerFactory offers both an instance wrapped by TransactionInterfaceFactory and a
 * plain one, so callers choose whether transaction handling applies.
 */
package blackboard.platform.collab;

import blackboard.base.FormattedText;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

public interface CollabGradeManager
{
    ////////////////////////////////////////////////////////////////////////////
    //     load( Collab )GradeData methods
    ////////////////////////////////////////////////////////////////////////////

    public CollabGradeData getGradeData(final CollabObject collabObject, final Id courseUserId, final String courseUserName, 
        final Id groupId, final boolean createAttempt) throws PersistenceException;

    /**
     * Overload that takes the GradableItem from the caller rather than only the CollabObject,
     * which can also supply one through loadGradableItem.
     */
    public CollabGradeData getGradeData(final CollabObject collabObject, final GradableItem gradableItem, final Id courseUserId, 
            final String courseUserName, final Id groupId, final boolean createAttempt) throws PersistenceException;

    /**
     * Unlike the other two overloads, this one takes neither a user name nor a group id.
     */
    public CollabGradeData getGradeData(final CollabObject inCollabObject, final GradableItem inGradableItem, Id courseUserId, 
            final boolean createAttempt) throws PersistenceException;

    ////////////////////////////////////////////////////////////////////////////
    //     permission methods
    ////////////////////////////////////////////////////////////////////////////
    public boolean canViewGradingResult(final CollabObject collabObject, final Id courseUserId, final boolean isStudent);

    ////////////////////////////////////////////////////////////////////////////
    //     grade data DB methods
    ////////////////////////////////////////////////////////////////////////////
    public AttemptDetail getAttempt(final CollabObject collabObject, final Id courseUserId, final Id groupId) throws PersistenceException;

    /**
     * Unlike revertGrade, this takes the group attempt id as well as the course user.
     */
    @Transaction
    public AttemptDetail clearGrade(final CollabObject collabObject, final Id courseUserId, final Id groupAttemptId) throws PersistenceException;

    @Transaction
    public AttemptDetail revertGrade(final CollabObject collabObject, final Id courseUserId) throws PersistenceException;

    /**
     * Works on a group rather than a single course user and returns the GroupAttempt; it declares
     * no checked exception, so failures reach callers only as unchecked exceptions.
     */
    @Transaction
    public GroupAttempt saveGroupDraftGrade(final CollabObject collabObject, final Id groupId,
            final String grade, final FormattedText feedbackComment, final FormattedText gradingNotes,
            final Calendar scheduleDate, final CoreGradedRubricRequest rubricRequest);
    
    /**
     * Returns a long rather than an attempt and declares Exception, so every caller must handle a
     * checked failure; it also needs the HTTP request.
     */
    @Transaction
    public long saveDraftGrade(final GradableItem gradableItem, final AttemptDetail attempt, 
            final String grade, final FormattedText feedbackComment, final FormattedText gradingNotes,
            final Id courseUserId, final HttpServletRequest request) throws Exception;

    /**
     * The grade to change is named by gradeId, the last-graded date comes from the caller, and
     * BbSecurityException may be thrown as well as PersistenceException.
     */
    @Transaction
    public AttemptDetail gradeAndLogGradeChange(final CollabObject collabObject, final Id gradeId, 
            final Id courseUserId, final String grade, final FormattedText feedbackComment, 
            final FormattedText gradingNotes, final Calendar lastGradedDate, 
            final CoreGradedRubricRequest rubricRequest) throws BbSecurityException, PersistenceException;

    
}
