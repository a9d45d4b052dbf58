package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface GradeManager {
    /**
     * Score string that marks a request to revert the last override rather than set a score;
     * isRevertLastOverride is the check for such strings.
     */
    public static final String REVERT_LAST_OVERRIDE_IND_STR = "-";

    /**
     * Unlike getGradeDetailWithAttemptsAndHistory, a missing grade is declared to surface as
     * KeyNotFoundException.
     */
    public GradeWithAttemptScore getGrade(Id columnId, Id userId) throws KeyNotFoundException, BbSecurityException;

    public GradeDetail getGradeDetailWithAttemptsAndHistory(Id columnId, Id userId) throws BbSecurityException ;

    /**
     * Deprecated; getGradeDetailWithAttemptsAndHistory takes the same column and user arguments.
     */
    @Deprecated
    public GradeDetail getGradeDetail(Id columnId, Id userId) throws BbSecurityException;

    /**
     * The hidden flag decides whether hidden grades are part of the returned list.
     */
    List<GradeWithAttemptScore> getGradesForItem(Id agId, boolean includeHidden);

    /**
     * Same as the two-argument form, with parentGroupId as a raw long rather than an Id.
     */
    List<GradeWithAttemptScore> getGradesForItem(Id agId, boolean includeHidden, long parentGroupId);

    List<CourseUserInformation> getStudentList(Id courseId);

    /**
     * Student list as seen by a limited grader, for the same course as getStudentList.
     */
    public List<CourseUserInformation> getStudentListByLimitedGrader(Id courseId);

    /**
     * Looks up the detail from an attempt Id rather than a column and user pair.
     */
    GradeDetail getGradeDetailForAttempt(Id attempt) throws BbSecurityException;

    /**
     * Lighter counterpart of getGradeDetailForAttempt for the same attempt Id.
     */
    GradeDetail getSuperLightGradeDetailByAttempt(Id attempt) throws BbSecurityException;

    /**
     * Runs as one transaction, so a failure leaves the exemption unchanged.
     */
    @Transaction
    void updateExemption(Id userId, Id columnId, boolean exempt) throws BbSecurityException;

    /**
     * Adds a publish flag to the three-argument form.
     */
    @Transaction
    void updateExemption(Id userId, Id columnId, boolean exempt, boolean publish) throws BbSecurityException;

    /**
     * The numeric grade and updateScoreStr are passed together; the string form may carry
     * REVERT_LAST_OVERRIDE_IND_STR.
     */
    @Transaction
    void updateGrade(double grade, String updateScoreStr, Id userId, Id columnId, boolean availableToStudent) throws BbSecurityException;

    /**
     * Adds a hidden flag to the five-argument form.
     */
    @Transaction
    void updateGrade(double grade, String updateScoreStr, Id userId, Id columnId, boolean availableToStudent, boolean hidden) throws BbSecurityException;

    /**
     * clearOverrides decides whether overrides are cleared along with the grades in the column.
     */
    @Transaction
    void clearAll(boolean clearOverrides, Id columnId, Id courseId) throws BbSecurityException;

    /**
     * Adds a hidden flag to the three-argument form.
     */
    @Transaction
    void clearAll(boolean clearOverrides, Id columnId, Id courseId, boolean hidden) throws BbSecurityException;

    /**
     * The collection is named excludeIdArray here but selectIdArray in the overload, so check
     * which users it denotes before calling.
     */
    @Transaction
    void clearSelected(Collection<Id> excludeIdArray, boolean clearOverrides, Id columnId, Id courseId) throws BbSecurityException;

    /**
     * Adds a hidden flag to the four-argument form.
     */
    @Transaction
    void clearSelected(Collection<Id> selectIdArray, boolean clearOverrides, Id columnId, Id courseId, boolean hidden) throws BbSecurityException;

    /**
     * Return all grades broker related objects(MarkDTO, BookEntryDTO, StoredCourseDTO)
     */
    Collection<GradeDTO> getStudentChanges(Id courseId, Id userId, long lastModifiedTime);

    /**
     *  The return of this method is the grade attempt pk1 for the student.
     */
    @Transaction
    long updateOverride(GradeDetail grade, boolean calculate, boolean imported, boolean changedData) throws BbSecurityException;

    /**
     *  The return of this method is the grade attempt pk1 for the student.
     *  force argument is to let grade override works if the first attempt
     *  is not pending
     */
    @Transaction
    long updateOverride(GradeDetail grade, boolean calculate, boolean imported, boolean changedData, boolean force) throws BbSecurityException;

    /**
     * Deprecated; takes the same arguments as the four-argument updateOverride.
     */
    @Deprecated
    @Transaction
    void updateOverrideComments(GradeDetail grade, boolean calculate, boolean imported, boolean changedData) throws BbSecurityException;

    /**
     * Score counterpart of updateGrade; returns an Id, while the GradeDetail forms return a long.
     */
    @Transaction
    Id updateOverride(Id userId, Id columnId, double overrideScore, String updateScoreStr, boolean availableToStudent) throws BbSecurityException;

    /**
     * Adds a hidden flag to the five-argument form.
     */
    @Transaction
    Id updateOverride(Id userId, Id columnId, double overrideScore, String updateScoreStr, boolean availableToStudent, boolean hidden) throws BbSecurityException;

    /**
     * Takes feedback comments in place of the availableToStudent flag.
     */
    @Transaction
    Id updateOverride(Id userId, Id columnId, double overrideScore, String updateScoreStr, FormattedText comments, boolean hidden) throws BbSecurityException;

    /**
     * Adds a showPending flag to the six-argument comment form.
     */
    @Transaction
    Id updateOverride(Id userId, Id columnId, double overrideScore, String updateScoreStr, FormattedText comments, boolean hidden, boolean showPending) throws BbSecurityException;

    /**
     * updateOverride - takes general and instructor feedback as separate `FormattedText` parameters.
     */
    @Transaction
    Id updateOverride(Id userId, Id columnId, double overrideScore, String updateScoreStr, FormattedText comments, FormattedText myStuffComments) throws BbSecurityException;

    /**
     * Adds a hidden flag to the two-comment form.
     */
    @Transaction
    Id updateOverride(Id userId, Id columnId, double overrideScore, String updateScoreStr, FormattedText comments, FormattedText myStuffComments, boolean hidden) throws BbSecurityException;

    /**
     * Get the GradeId if it exists or create anew one and return it's id.
     */
    Id getOrCreateGradeId(Id columnId, Id userId);

    /**
     * Update the grade - throw an exception if Override is not allowed.
     */
    @Transaction
    void updateGrade(GradeDetail gradeDetail, boolean availableToStudent, Id gradebookUserId) throws BbSecurityException;

    /**
     * Return the grade information in an easy to read map format
     */
    Map<String, FormattedText> getComments(Id columnId, Id userId) throws BbSecurityException;


    /**
     * Returns a long; both comment texts and both visibility flags are written in one call.
     */
    long setComments(Id columnId, Id userId, FormattedText gradeComment, FormattedText adminComment,
                     boolean showFeedback, boolean showNotes) throws BbSecurityException;


    /**
     * The first Id may be a column or a group, as its name states.
     */
    GradeWithAttemptScore getCourseGrade(Id columnOrGroupId, Id userId) throws BbSecurityException;


    /**
     * Adds a hidden flag to the two-argument form.
     */
    GradeWithAttemptScore getCourseGrade(Id columnOrGroupId, Id userId, boolean hidden) throws BbSecurityException;

    /**
     * Check if there is any calculated grade in fisrt attempt in the course or user, if got it,
     * trigger grade broker to re-calculate all the calculated grades in the course or user.
     */
    @Transaction
    boolean refreshCalculatedGrades(Id courseId, Id userId);

    /**
     * Course-wide form of the user-scoped refresh; it returns whether a refresh took place.
     */
    @Transaction
    boolean refreshCalculatedGrades(Id courseId);

    /**
     * Gets the selected attendees for attendance in the given grade column.
     * Populates the cohort members with all the users from that group
     * This ensures that new group members retain any previous existing grades if that person is removed from that group and readded
     */
    @Transaction
    void addAllAsAttendee(Id courseId, Id gradeColumnId);

    /**
     * Gets the selected attendees for attendance in the given grade column.
     * Populates the cohort members with all the users from that group
     * This ensures that new group members retain any previous existing grades if that person is removed from that group and readded
     */
    @Transaction
    void addAllAsAttendee(String courseId, Id gradeColumnId);

    /**
     * Synchronizes attendance with a list of groups. Basically replaces attendance with the group membership for the selected groups
     */
    @Transaction
    void syncAttendanceWithGroups(Id gradeColumnId, Collection<Id> fromGroupIds);

    /**
     * Synchronizes attendance with the given group. Only keeps attendance for those listed in the group
     */
    @Transaction
    void syncAttendanceWithGroup(Id gradeColumnId, Id fromGroupId);

    /**
     * Synchronizes attendance with the given group. Only keeps attendance for those listed in the group
     */
    @Transaction
    void syncAttendanceWithGroup(String gradeColumnId, Id fromGroupId);

    /**
     * Check if it's possible for grade to be overridden
     * @param gradeDetail {@link GradeDetail}
     * @return true if can be overridden, false otherwise
     */
    boolean canOverrideGrade(GradeDetail gradeDetail);

    /**
     * Get the GradeDetail based on given gradeId
     * @param gradeId gradeId
     * @return GradeDetail with no related information
     */
    public GradeDetail getGradeDetailById(Id gradeId);

    /**
     * Check if the given score string requests reverting the last override
     */
    boolean isRevertLastOverride(String s);

    /**
     * GradeBook post given gradeDetail to students. Refresh lastComputerTime and student visible column of GradeDetail. It is equivalent to link.
     * @param gradeDetail gradeDetail to be posted if posed flag is false and ShowPending if false as well.
     * @return true if posted, false if not
     */
    boolean postGradeDetailIfOverriddenAndPending(GradeDetail gradeDetail);

    /**
     * Post pending and overridden gradedetails to students of a given column
     * @param pk1 column id
     * @return count of posted grade detail
     */
    long postPendingGradeDetailsForGivenColumn(Id pk1);
}
