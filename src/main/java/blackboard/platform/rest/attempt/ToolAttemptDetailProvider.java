package blackboard.platform.rest.attempt;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.SubmissionAttempt;
import blackboard.platform.security.authentication.BbSecurityException;

/**
 * Tool specific attempt detail provider.
 */
public interface ToolAttemptDetailProvider
{

    /**
     * Create a Tool specific TO for the provided attemptDetail TO.
     * 
     * @param attemptDetail
     *          The attempt detail to base the tool specific object on
     * @param returnWebServiceId
     *          Flag to indicate if the web_service_id should be in the handle
     * 
     * @return the tool specific ToolAttemptDetail implementation
     */
    public ToolAttemptDetail getToolAttemptDetail(AttemptDetail attemptDetail,
        boolean returnWebServiceId);

    /**
     * Get the class used to represent the tool specific attempt detail
     *
     * @return The class
     */
    public Class<?> getToolAttemptDetailImplementationClass();

    /**
     * Create a new attempt that is consuming a tool specific transfer object that implements ToolAttemptDetail
     *
     * @param loggedonUser The user submitting the attempt
     * @param ctxCourse The course that is providing the context of this submission attempt
     * @param gradableItem The gradable item that the attempt is being submitted against
     * @param attemptDetail The attemptDetail being submitted
     * @param toolAttemptDetail The tool specific attempt detail to be used to populate the tool attempt
     * @return A Tool specific ToolAttemptDetail TO populated by consuming the toolAttemptDetail param
     * @throws BbSecurityException when there was a problem creating the attempt.
     */
    public ToolAttemptDetail createAttempt(User loggedonUser, Course ctxCourse,
        GradableItem gradableItem, SubmissionAttempt attemptDetail,
        ToolAttemptDetail toolAttemptDetail) throws BbSecurityException;

    /**
     * Update the attemptDetail with tool specific info populated in toolAttemptDetail.
     *
     * @param attemptDetail The attempt being stored.  Tool specific settings should be applied to it.
     * @param gradableItem The gradable item this is being submitted against
     * @param toolAttemptDetail The tool specific implementation of ToolAttemptDetail used to populate the attempt
     */
    public void updateAttemptDuringAttemptSubmission(SubmissionAttempt attemptDetail,
        GradableItem gradableItem, ToolAttemptDetail toolAttemptDetail);
    
    /**
     * Post the grade of the attempt
     * @param attempt the working grade attempt.
     * @throws Exception when posting the grade fails
     */
    public void postGrade(SubmissionAttempt attempt) throws Exception;
}
