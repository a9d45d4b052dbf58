/*
 * Broadcasts gradebook events to every registered GradeEventHandler: item saves and removals,
 * attempt and grade changes, cleared attempts and reconciliation notices. Each public method wraps
 * one handler callback in a lambda and hands it to forEachHandler with a label. forEachHandler
 * walks the handler list from BaseEventManager and isolates failures, so one broken handler does
 * not stop the rest. A single shared instance is exposed through Factory.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.persist.Id;
import blackboard.platform.events.BaseEventManager;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import java.util.Collection;
import java.util.function.Consumer;

public class GradeEventManager extends BaseEventManager<GradeEventHandler>
{
	/**
	 * Shared instance, built once when the class loads and handed out through SingletonFactory.
	 */
	public static final IFactory<GradeEventManager> Factory = SingletonFactory.getFactory(new GradeEventManager());

	public void registerGradeableItemSaved( GradableItem gradeItem, boolean isNewItem,
		GradableItem oldGradeItem )
	{
		forEachHandler(
			handler -> handler.gradeableItemSaved( gradeItem, isNewItem, oldGradeItem ),
			"gradeableItemSaved" );
	}

	public void createOrUpdateNeedsReconciliationNotification( GradableItem gradableItem )
	{
		forEachHandler( handler -> handler.createOrUpdateNeedsReconciliationNotification( gradableItem ),
			"createOrUpdateNeedsReconciliationNotification" );
	}

	public void deleteNeedsReconciliationNotification( GradableItem gradableItem )
	{
		forEachHandler( handler -> handler.deleteNeedsReconciliationNotification( gradableItem ),
			"deleteNeedsReconciliationNotification" );
	}

	public void registerGradeColumnRemoved( GradableItem gradeItem )
	{
		forEachHandler( handler -> handler.gradeColumnRemoved( gradeItem ), "gradeColumnRemoved" );
	}

	public void registerGradeAttemptChanged( GradableItem gradableItem, AttemptDetail attempt,
		CourseMembership courseUser, GradeDetail grade, boolean autoGrade )
	{
		forEachHandler(
			handler -> handler.gradeAttemptChanged( gradableItem, attempt, courseUser, grade, autoGrade ),
			"gradeAttemptChanged" );
	}

	public void registerGradeDetailChanged( GradableItem gradableItem, GradeDetail grade, CourseMembership courseUser )
	{
		forEachHandler( handler -> handler.gradeDetailChanged( gradableItem, grade, courseUser ),
			"gradeDetailChanged" );
	}

	public void registerGroupGradeAttemptChanged( GroupAttempt groupAttempt )
	{
		forEachHandler( handler -> handler.groupGradeAttemptChanged( groupAttempt ), "groupGradeAttemptChanged" );
	}

	public void registerAttemptCleared( GradableItem gradableItem, Id attemptId, CourseMembership courseUser,
		boolean hasAttemptsRemaining )
	{
		forEachHandler(
			handler -> handler.attemptCleared( gradableItem, attemptId, courseUser, hasAttemptsRemaining ),
			"attemptCleared" );
	}

	public void registerGroupAttemptCleared( GradableItem gradeItem, GroupAttempt groupAttempt,
		Collection<AttemptDetail> individualAttempts )
	{
		forEachHandler(
			handler -> handler.groupAttemptCleared( gradeItem, groupAttempt, individualAttempts ),
			"groupAttemptCleared" );
	}

	public void registerGradeAttemptCleared( GradableItem gradableItem, Id attemptDetailId, Id gradeDetailId,
		CourseMembership courseUser )
	{
		forEachHandler(
			handler -> handler.gradeAttemptCleared( gradableItem, attemptDetailId, gradeDetailId, courseUser ),
			"gradeAttemptCleared" );
	}

	/**
	 * @deprecated Use {@link #registerNewAttemptSaved(AttemptDetail)} instead
	 */
	@Deprecated
	public void registerNewAttemptSaved( Attempt attempt )
	{
		// Turns the legacy Attempt into an AttemptDetail by reloading it by id through the attempt
		// manager, then reuses the AttemptDetail overload, so group attempts are filtered out
		// there too.
		AttemptDetail attemptDetail = GradebookManagerFactory.getAttemptManager().getAttempt( attempt.getId() );
		registerNewAttemptSaved( attemptDetail );
	}

	public void registerNewAttemptSaved( AttemptDetail attempt )
	{
		// don't call for group attempts
		if( !attempt.isGroupAttempt() )
		{
			// Group attempts reach handlers through registerNewGroupAttemptSaved instead, so
			// newAttemptSaved sees individual attempts only.
			forEachHandler( handler -> handler.newAttemptSaved( attempt ), "newAttemptSaved" );
		}
	}

	public void registerNewGroupAttemptSaved( GroupAttempt attempt )
	{
		forEachHandler( handler -> handler.newGroupAttemptSaved( attempt ), "newGroupAttemptSaved" );
	}

    @Override
	protected String getExtensionName()
	{
		// Extension name reported to BaseEventManager, which supplies the handlers that
		// forEachHandler iterates.
		return "blackboard.platform.gradeEventHandler";
	}

	/**
	 * Runs the callback on each handler in turn; handlerName is used only in the error log line.
	 * For example, a throw from gradeColumnRemoved logs "Failed in event handler
	 * gradeColumnRemoved", and the loop moves on to the next handler.
	 */
	private void forEachHandler( Consumer<GradeEventHandler> consumer, String handlerName )
	{
		// Handlers run one after another on the calling thread, in the order getHandlers() returns
		// them.
		for( GradeEventHandler handler : getHandlers() )
		{
			try
			{
				consumer.accept( handler );
			}
			catch( Throwable t )
			{
				// Because Throwable, including Errors, is caught here, it is handed to
				// ExceptionUtil.checkForThreadDeath before anything is logged.
				ExceptionUtil.checkForThreadDeath( t );
				LogServiceFactory.getInstance().logError( "Failed in event handler " + handlerName, t );
			}
		}
	}
}
