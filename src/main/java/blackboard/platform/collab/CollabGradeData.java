package blackboard.platform.collab;

import blackboard.base.FormattedText;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.intl.LocaleManagerFactory;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Value object that encapsulates grade information on a collaboration object
 * for a user.
 */
public class CollabGradeData
{
    private final CollabObject _collabObject;
    private final Id _courseUserId;
    private final String _courseUserName;
    private final Id _groupAttemptId;

    private final AttemptDetail _attempt;
    private final AttemptDetail _groupAttempt;
    private final GradeDetail _gradeDetail;
    /**
     * Held as a raw number; locale formatting happens only in getPossiblePointsLocaleString.
     */
    private final double _possiblePoints;

    public CollabGradeData(final CollabObject collabObject, Id courseUserId,
            final String courseUserName, final Id groupAttemptId, final AttemptDetail attempt,
            final AttemptDetail groupAttempt, final GradeDetail gd, final double possiblePoints)
    {
        _collabObject = collabObject;
        _courseUserId = courseUserId;
        _courseUserName = courseUserName;
        _groupAttemptId = groupAttemptId;

        _attempt = attempt;
        _groupAttempt = groupAttempt;
        _gradeDetail = gd;
        _possiblePoints = possiblePoints;
    }

    /**
     * Copy constructor. Note - this is a shallow copy (no attempt instances 
     * are copied).
     */
    public CollabGradeData(final CollabGradeData src)
    {
        // Fields are shared with src; both objects point to the same attempts and grade detail.
        _collabObject = src._collabObject;
        _courseUserId = src._courseUserId;
        _courseUserName = src._courseUserName;
        _groupAttemptId = src._groupAttemptId;
        _attempt = src._attempt;
        _groupAttempt = src._groupAttempt;
        _gradeDetail = src._gradeDetail;
        _possiblePoints = src._possiblePoints;
    }

    public CollabObject getCollabObject()
    {
        return _collabObject;
    }

    public Id getCourseUserId()
    {
        return _courseUserId;
    }

    public String getCourseUserName()
    {
        return _courseUserName;
    }

    public Id getGroupAttemptId()
    {
        return _groupAttemptId;
    }

    public Id getGradeDetailId()
    {
        Id id = null;
        if (_gradeDetail != null)
        {
            id = _gradeDetail.getId();
        }

        return id;
    }

    public Id getAttemptId()
    {
        Id id = null;
        if (_attempt != null)
        {
            id = _attempt.getId();
        }

        return id;
    }

    /**
     * Returns the grade applicable for the attempt. If the attempt was overridden by a manual
     * grade, the method returns the new grade.
     */
    public String getGradePoints()
    {
        // Either get the manual grade or the cascading grade.
        String gp = isGradeOverridden() ? _gradeDetail.getManualGrade() : getAttemptGrade();
        // A grade that is not numeric (a letter grade, for instance) makes parseDouble throw, and
        // the catch returns it unformatted; a numeric string such as "7.5" is reformatted for the
        // current locale.
        try
        {
            if (gp != null)
                gp = LocaleManagerFactory.getInstance().getLocale().formatNumber(Double.parseDouble(gp));
        }
        catch (Exception e)
        {
            // not numeric; keep the raw grade
        }
        return gp;
    }

    /**
     * Returns the grade for the attempt.
     */
    private String getAttemptGrade()
    {
        String grade = null;
        if (null != _attempt)
            grade = _attempt.getGrade();

        return grade;
    }

    /**
     * Returns the Feedback Comments for the attempt
     */
    private FormattedText getAttemptFeedbackComment()
    {
        FormattedText comment = null;
        if (null != _attempt)
            comment = _attempt.getFeedBackToUser();

        return comment;
    }

    /**
     * Returns the Feedback Comments.
     */
    public FormattedText getFeedbackComment()
    {
        FormattedText comments = null;
        // The manual grade decides the source, so comments always come from the same record as the
        // grade returned by getGradePoints.
        if (isGradeOverridden())
        {
            // For a manual grade, pull comments from GradeDetail
            comments = _gradeDetail.getStudentComments();
        }
        else
        {
            // For cascading, pull comments from AttemptDetail
            comments = getAttemptFeedbackComment();
        }
        return comments;
    }

    /**
     * Returns the instructor notes for the attempt.
     */
    private FormattedText getAttemptGradingNotes()
    {
        return (null != _attempt)? _attempt.getInstructorNotes() : null;
    }

    /**
     * Returns the Instructor Comments
     */
    public FormattedText getGradingNotes()
    {
        FormattedText comments = null;
        // Same rule as getFeedbackComment: notes follow whichever record supplies the grade.
        if (isGradeOverridden())
        {
            // For a manual grade, pull comments from GradeDetail
            comments = _gradeDetail.getInstructorComments();
        }
        else
        {
            // For cascading, pull comments from AttemptDetail
            comments = getAttemptGradingNotes();
        }
        return comments;
    }

    /**
     * Returns the date the attempt was graded.
     */
    public String getGradingDate()
    {
        // Returns null both when there is no attempt and when the attempt has never been graded.
        if (null == _attempt)
            return null;

        Calendar lastGraded = _attempt.getLastGradedDate();
        if (lastGraded != null)
        {
            // A new DateFormat is built on each call because DateFormat is not thread-safe and the
            // locale is read per call.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, LocaleManagerFactory
                    .getInstance().getLocale().getLocaleObject());
            return df.format(lastGraded.getTime());
        }
        else
        {
            return null;
        }
    }

    /**
     * Indicates if the grade is from the overriding of the group attempt by an attempt in group collaboration.
     * In this case, there can be a manual grade (and comments) for the individual user on top of the 
     * overridden attempt/grade.
     * 
     * @return true if group collaboration with a group attempt and an overridden attempt/grade, false otherwise
     */
    public boolean isGroupGradeOverride()
    {
        // getCollabObject() must not be null here or this throws; the other fields may be null.
        // True only when the object has a group and a group attempt, and either the individual
        // attempt overrides it or a manual grade exists.
        return (null != getCollabObject().getGroupId()) && (null != _groupAttempt)
                && ((null != _attempt && _attempt.isOverride()) || isGradeOverridden());
    }

    /**
     * Indicates whether the grade for the attempt is a manual grade.
     * 
     * @return true if manual grade, false otherwise
     */
    public boolean isGradeOverridden()
    {
        // A grade detail with a null manual grade counts as not overridden, so the attempt grade
        // is used instead.
        return (_gradeDetail != null) && (_gradeDetail.getManualGrade() != null);
    }

    public String getManualGradeOverride()
    {
        String grade = null;
        if (null != _gradeDetail)
            grade = _gradeDetail.getManualGrade();

        return grade;
    }

    /**
     * For group collaboration, when there is an overridden attempt/grade from an individual attempt 
     * for the group attempt or an individual manual grade. This method is used to get the group attempt grade.
     * 
     * @return The graded points for the group attempt, or null if not a group grade override
     */
    public String getGroupGrade()
    {
        String grade = null;
        // Guarded by isGroupGradeOverride, which ensures _groupAttempt is non-null before it is
        // read.
        if (isGroupGradeOverride())
            grade = _groupAttempt.getGrade();
        return grade;
    }

    /**
     * @return the possible points
     */
    public double getPossiblePoints()
    {
        return _possiblePoints;
    }

    public String getPossiblePointsLocaleString()
    {
        // Formatted with the current locale at call time, not at construction.
        return LocaleManagerFactory.getInstance().getLocale().formatNumber(_possiblePoints);
    }

    public int getNumGradeHistory()
    {
        // Zero when there is no grade detail, so callers need not check for null.
        int numHistory = 0;
        if (null != _gradeDetail)
            numHistory = _gradeDetail.getNumHistory();

        return numHistory;
    }
    
}
