/*
 * Supplies default answers for the ScoreProviderTool contract, so a concrete score provider only
 * has to implement getHandle and override the behaviours it supports. Capability queries mostly
 * answer false or null. Grade-center points changes, grade-change notifications, clearing
 * attempts, showing grades and blocking the current user from grading answer true instead.
 * getContentHandlerHandle reuses getHandle, and handleNeedsGrading rejects every call with an
 * exception.
 */
package blackboard.platform.gradebook2;

import blackboard.base.NameValue;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.platform.rest.attempt.ToolAttemptDetailProvider;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class BaseScoreProviderTool implements ScoreProviderTool 
{

	/**
	 * Handle identifying this score provider.
	 */
	public abstract String getHandle();
	
	@SuppressWarnings( "deprecation" )
	public String getTypeName(GradableItemInfo gradableItem)
	{
		// Null means this provider gives no type name of its own; a subclass overrides this to
		// supply one.
		return null;
	}

	public Collection<NameValue> getActivityTypes()
	{
		return null;
	}

	public boolean supportsResetAll()
	{		
		return false;
	}
	
	@SuppressWarnings( "deprecation" )
	public String getItemEditUrl(GradableItemInfo item, String sourceWebContext)
		throws BbSecurityException
	{
		return null;
	}
	
	@SuppressWarnings( "deprecation" )
	public boolean isHasItemEditUrl(boolean isListPage)
	{
		return false;
	}
	
	public boolean supportsViewAllActivity()
	{
		return false;
	}

	@SuppressWarnings( "deprecation" )
	public Boolean isValidContent(Id courseContentId, String roleType)
	{
		// Boolean rather than boolean, so null is a third answer distinct from true and false, and
		// this base class gives that third answer.
		return null;
	}

	@SuppressWarnings( "deprecation" )
	public List<String> getUnsupportedActionNames(GradableItemInfo item)
	{
		// An empty list rather than null, so callers can iterate without a null check; no action
		// is reported as unsupported.
		return Collections.emptyList();
	}

	public boolean supportsAnonymousGrading()
	{
		return false;
	}

	public boolean supportsTrueAnonymousGrading()
	{
		return false;
	}

	public boolean supportsDelegatedGrading()
	{
		return false;
	}

	public boolean supportsViewAttemptWithNullId(GradableItem item)
	{
		return false;
	}

	public boolean supportsGradeCenterPointsChange()
	{
		// Unlike most capability flags here, this defaults to true, so a subclass must override it
		// to forbid points changes.
		return true;
	}

	@SuppressWarnings( "deprecation" )
	public boolean supportsViewMultipleAttemptsDirectly()
	{
		return false;
	}

	/**
	 * Needs grading is not supported by default; always throws.
	 * 
	 * @see blackboard.platform.gradebook2.ScoreProviderTool#handleNeedsGrading(blackboard.data.gradebook.impl.OutcomeDefinition, blackboard.platform.gradebook2.AttemptDetail, blackboard.data.course.CourseMembership)
	 */
	@Deprecated
	public void handleNeedsGrading(OutcomeDefinition outcomeDefinition, AttemptDetail attempt,
			CourseMembership courseMembership)
	{
		// outcomeDefinition and its id must be non-null. Otherwise building the message throws a
		// NullPointerException instead of this RuntimeException.
		throw new RuntimeException("BaseScoreProviderTool.handleNeedsGrading, needs grading is not supported for score provider handle: [" + outcomeDefinition.getScoreProviderHandle() + "], gradebook column id: [" + outcomeDefinition.getId().toExternalString() + "].");
	}	

	/**
	 * Determines if this user can see an attempt's grade and feedback.
	 * @param item
	 * @param attemptId
	 * @param studentCourseMembershipId
	 * @return true if it can be seen, false otherwise
	 */
	@SuppressWarnings( "deprecation" )
	public boolean getCanShowGrade(GradableItemInfo item, final Id attemptId, final Id studentCourseMembershipId)
	{
		// By default the grade and feedback of every attempt are shown, whatever item, attempt or
		// membership is passed.
		return true;
	}
	
	/**
	 * Action name constant for subclasses; nothing in this class reads it.
	 */
	protected static final String ACTION_GRADE_WITH_USER_NAMES_HIDDEN = "cmGradeWithUserNamesHidden";
	
	public GradebookColumnDisplaySettings getGradebookColumnDisplaySettings()
	{
		// A new settings object on each call, so one caller's changes to the result do not reach
		// another caller.
		return new GradebookColumnDisplaySettings();
	}
	
	public boolean canCreateGradeChangeNotifications()
	{
		return true;
	}
	
	public boolean supportsClearingAttempts(GradableItem gradableItem){
		return true;
	}
	
	public String getGradeQuestionsUrl(String attemptDefId,String courseId) 
	{ 
		return null; 
	}

	public ToolAttemptDetailProvider getToolAttemptDetailProvider(){
		return null;
	}
	
	public String getViewAttemptsUrl(String attemptId, String columnId){
		return null;
	}

	public Set<String> getActivityTypesSet(){
	    return null;
	}

	public Set<Id> getParentIdsOfResourceLinksForAttempt(AttemptDetail attempt){
		return null;
	}

    public String getContentHandlerHandle() {
        // The content handler handle defaults to the provider's own handle; override this when the
        // two differ.
        return getHandle();
    }

	public boolean isCurrentUserBlockedFromGrading(GradableItem gradableItem) {
		// Defaults to true, so the current user counts as blocked from grading until a subclass
		// decides otherwise.
		return true;
	}
	
	public boolean isColumnEffectivelyAvailableForUser(GradableItem gradableItem, Id userId){
		return false;
	}
	
	
}
