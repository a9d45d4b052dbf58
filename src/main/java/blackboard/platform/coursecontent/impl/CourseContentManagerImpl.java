package blackboard.platform.coursecontent.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseUtil;
import blackboard.data.coursemap.CourseNavigationUtil;
import blackboard.data.coursemap.impl.MapItemUtil;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.navigation.CourseToc;
import blackboard.data.user.User;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.ContentDbPersisterEx;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.content.ContentFileDbPersister;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoaderEx;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.user.impl.GuestUtil;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.persist.user.observer.ObserverAssociationManagerFactory;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.coursecontent.CourseContentManager;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.coursecontent.GroupAssignmentManager;
import blackboard.platform.coursecontent.GroupAssignmentManagerFactory;
import blackboard.platform.coursemap.CourseMapManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptFile;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptFileDAO;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.plugin.PlugInConstants;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.tracking.TrackingEventManager;
import blackboard.platform.tracking.TrackingEventManagerFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

/**
 * The CourseContentManager for data access and manipulation for course content and content file rows.
 */
public class CourseContentManagerImpl 
    implements CourseContentManager
{
    
    /* (non-Javadoc)
     * @see blackboard.platform.coursecontent.CourseContentManager#isAllowedToEditContentOrCourseAreas
     */
    @Override
    public boolean isAllowedToEditContentOrCourseAreas(Id courseId)
    {
        // The context course is switched for the entitlement check and put back in the finally
        // block, so the caller's context is restored even if the check throws.
        ContextImpl context = (ContextImpl) ContextManagerFactory.getInstance().getContext();
        Id contextCourseId = context.getCourseId();
        boolean courseIdChanged = false;
        try
        {
            if (!contextCourseId.equals(courseId))
            {
                context.setCourseId(courseId);
                courseIdChanged = true;
            }
            // Entitlement checks read the course from the context, which is why the context course
            // is switched first.
            return MapItemUtil.hasContentEditableEntitlement() || CourseEntitlement.CONFIGURE_COURSE_AREAS.isEntitled();
        }
        finally
        {
            if (courseIdChanged)
            {
                context.setCourseId(contextCourseId);
            }
        }
    }
    
    /* (non-Javadoc)
     * @see blackboard.platform.coursecontent.CourseContentManager#isAllowedReadonlyContentAccess
     */
    @Override
    public boolean isAllowedReadonlyContentAccess(Course course, Content content, User viewer, CourseMembership courseMembership)
        throws PersistenceException
    {
        // Editors and area configurers skip every availability, guest and observer rule below.
        if (isAllowedToEditContentOrCourseAreas(course.getId()))
        {
            return true;
        }
        
        boolean isObserver = ObserverUtil.isObserver(viewer);
        
        // validate content, toc and ToolUse
        if ( (course.getIsAvailable() || CourseEntitlement.VIEW_UNAVAILABLE_COURSE.isEntitled()) )
        {
            if (content.getIsAvailable() && (!content.getIsSampleContent()))
            {
                List<Content> contentPath = ContentDbLoader.Default.getInstance().loadPathAndStatus(content.getId(), viewer.getId(), null);
                // Element 0 of the loaded path is taken as the top-level item that owns the toc
                // entry; an empty path would throw here.
                CourseToc toc = CourseTocDbLoader.Default.getInstance().loadByContentId(contentPath.get(0).getId());
                if (!toc.getIsEnabled())
                {
                    return false; // licensed tool is disabled
                }
                
                // validation for guest and observer
                boolean isGuest = GuestUtil.isGuest(viewer, courseMembership);
                if (isGuest)
                {
                    if (!(course.getAllowGuests() && content.getAllowGuests()))
                    {
                        return false;
                    }
                    if (!toc.getAllowGuests())
                    {
                        return false;
                    }
                }
                if (isObserver)
                {
                    // Observers also need guest access switched on at course, content and toc
                    // level, so an area closed to guests is closed to observers too.
                    if (!(course.getAllowObservers() && course.getAllowGuests()))
                    {
                        return false;
                    }
                    if (!(content.getAllowObservers() && content.getAllowGuests()))
                    {
                        return false;
                    }
                    if (!(toc.getAllowGuests() && toc.getAllowObservers()))
                    {
                        return false;
                    }

                    List<User> observedUsers = ObserverAssociationManagerFactory.getInstance().loadCurrentObserveeAsList(viewer);
                    if (observedUsers.isEmpty())
                    {
                        return false;
                    }
                    // Only the first current observee is used; from here on the tool, path and
                    // membership checks run as that user, not as the observer.
                    viewer = observedUsers.get(0);
                    
                    try
                    {
                        courseMembership = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(course.getId(), viewer.getId());
                        // The observee must hold an available membership whose RowStatus is 0; any
                        // other RowStatus value denies access just as an unavailable membership
                        // does.
                        if (!(courseMembership.getIsAvailable() && courseMembership.getBbAttributes().getInteger("RowStatus").intValue() == 0))
                        {
                            return false;
                        }
                    }
                    catch (KeyNotFoundException e)
                    {
                        // User observes someone not in the course, so he's not allowed readonly access
                        return false;
                    }
                }
                if (!CourseNavigationUtil.isAssociatedToolAvailable(course, viewer, courseMembership, content, isGuest, isObserver))
                {
                    return false;
                }
                
                // content & content's parent path dates and position check
                Id parentContentId = content.getParentId();
                // Path availability is judged for the effective viewer, which for an observer is
                // the observee chosen above.
                boolean isFullPathAvailable = getIsFullPathAvailable(content.getId(), viewer.getId());
                if (!isFullPathAvailable)
                {
                    boolean partiallyVisible = content.getIsPartiallyVisible();
                    if (!partiallyVisible)
                    {
                        // A top-level item that fails its path rules is still let through here; a
                        // nested one needs the modify-content entitlement unless it is partially
                        // visible.
                        if (!Id.isValid(parentContentId))
                        {
                            // top level
                        }
                        else if (!SecurityUtil.userHasEntitlement(CourseEntitlement.MODIFY_COURSE_CONTENT.getEntitlementUid()))
                        {
                            return false;
                        }
                    }
                    if (partiallyVisible)
                    {
                        // This changes the passed-in content object, so the caller's copy is
                        // marked partially visible for later rendering decisions.
                        content.setVisibility(Content.ContentVisibility.PARTIALLY_VISIBLE);
                    }
                }

                // A viewer with no membership gets access only as a guest or observer; an enrolled
                // viewer needs a non-null membership.
                return (courseMembership != null) || isGuest || isObserver;
            }
        }
        return false;
    }
    
    /* (non-Javadoc)
     * @see blackboard.platform.coursecontent.CourseContentManager#getIsFullPathAvailable(blackboard.persist.Id content, blackboard.persist.Id userId)
     */
    @Override
    public boolean getIsFullPathAvailable(Id contentId, Id userId)
        throws PersistenceException, KeyNotFoundException
    {
        ContentDbLoader loaderContent = ContentDbLoader.Default.getInstance();
        boolean bIsAvailable = true;
        
        // Get parent content of the given one.
        List<Content> lParentContent = loaderContent.loadPathAndStatus(contentId, userId, null);
        // Element 0 of the path is read as the toc root; the loop below then requires every
        // element of the path to pass its rule.
        Id parentContetId = lParentContent.get(0).getId();

        //Check for enabled License
        try
        {
            CourseToc toc = CourseTocDbLoader.Default.getInstance().loadByContentId(parentContetId);
            if(!toc.getIsEnabled()){ return false; } //licensed tool is disabled too.
        } 
        catch(KeyNotFoundException knfe)
        {
            // A content item with no toc entry is treated as unavailable rather than raising an
            // error.
            return false;
        }
        
        // Check if the parent content is available.
        Iterator<Content> iterParentContent = lParentContent.iterator();
        // The loop never exits early; one failing element makes the whole path unavailable.
        while (iterParentContent.hasNext())
        {
            Content parentContent = iterParentContent.next();
            if (!parentContent.getContentStatus().getPassesRule())
            {
                bIsAvailable = false;
            } /* if */
        } /* while */
        return bIsAvailable;
    } /* getIsFullPathAvailable */
    
    /* (non-Javadoc)
     * @see blackboard.platform.coursecontent.CourseContentManager#isApplyPartialVisibilityRules(blackboard.data.content.Content, blackboard.data.course.Course, blackboard.data.user.User)
     */
    @Override
    public boolean isApplyPartialVisibilityRules(Content content, Course course, User user)
        throws PersistenceException, BbSecurityException
    {
        // Partial visibility rules apply only to viewers who cannot edit; editors always see the
        // item in full.
        if (Content.ContentVisibility.PARTIALLY_VISIBLE.equals(content.getVisibility()) && !isAllowedToEditContentOrCourseAreas(course.getId()))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public Content getContent(Id contentId)
        throws PersistenceException
    {
        ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
        return contentLoader.loadById(contentId);
    }
    
   /**
     * Checks if context user is allowed to access this Content.
     * If user is a designer, then return such a content with Content.ContentVisibility.VISIBLE;
     * otherwise only available content is loaded, and for an Ultra group assignment the user must be in an associated group.
     * User is checked with the entitlement to determine the content accessibility.
     * 
     * @param contentId the content's Id
     * @param courseId the content's course Id
     * @return content with <code>Content.ContentVisibility.VISIBLE</code> if user is allowed to access such
     * 	a content
     * @throws PersistenceException
     * @throws BbSecurityException if the user is not allowed to access the content
     * @throws Exception
     */
    @Override
    public Content getContentIfContextUserIsAllowedToSeeIt(Id contentId, Id courseId) throws PersistenceException,
    																						 BbSecurityException,  Exception
	{
        Context context = ContextManagerFactory.getInstance().getContext();
        User user = context.getUser();
		
        boolean isDesigner = CourseContentManagerFactory.getInstance().isAllowedToEditContentOrCourseAreas(courseId);
        CourseMembership courseMembership = null;
        Course course = null;
        try 
        {
            // For the context course the cached membership is reused; another course is loaded,
            // and a missing membership leaves it null so observers and guests can still be judged.
            if (context.getCourseId().equals(courseId))
            {
                courseMembership = context.getCourseMembership();
                course = context.getCourse();
            }
            else
            {
                course = CourseDbLoader.Default.getInstance().loadById(courseId);
                courseMembership = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, user.getId());
            }
        } 
        catch (KeyNotFoundException knfe) {}  // might be an observer

		ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
        Content content;
        if (isDesigner)
        {
        	content = getContent(contentId);
        }
        else
        {
        	// Non-editors only get available content, and may get null back, which ends in the
        	// security exception below.
        	content = contentLoader.loadByIdAndAvailability(contentId, true);
            // The group check runs only with a membership; an observer without one skips it here
            // and is checked by the read-only rules instead.
            if (content != null && courseMembership != null && content.getIsGroupContent()) {
            	String contentHandler = content.getContentHandler();
            	if (ContentHandlerInfo.UltraAssignment == ContentHandlerInfo.fromExternalHandle(contentHandler)) {
					if (!GroupAssignmentManagerFactory.getInstance().userHasAccessToGroupContent(contentId, courseMembership.getId())) {
						throw new BbSecurityException("The user is not enrolled in any group which is associated with this group content \""+contentId.getExternalString()+"\".");
					}
				}
			}
		}
        if(content != null){
        	// Visibility is reset to visible before the read-only check, which may downgrade it to
        	// partially visible.
        	content.setVisibility(Content.ContentVisibility.VISIBLE);
        }

        if (content != null &&
        	(isDesigner || CourseContentManagerFactory.getInstance().isAllowedReadonlyContentAccess(course, content, user, courseMembership)))
        {
            // Access is recorded as a tracking event only once it has been granted.
            trackContent(content, user.getId(), course.getId());
            return content;
        }
        else
        {
        	throw new BbSecurityException("The user is not a designer in the context course, and the user is not allowed access to the Content with ID "+contentId.getExternalString()+" as a non-designer.");
        }
	}
    

    @Override
    public List<Content> getContents(Id contentId) throws PersistenceException
    {
        ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
        return contentLoader.loadListById(contentId);
    }
    
    @Override
    public String getContentHandler(Id contentId)
    {
        // Returns an empty string when no row matches the id.
        return JdbcQueryHelper.get("select cnthndlr_handle from course_contents where pk1=?").setId(1, contentId).getFirstString("");
    }
    
    /**
     * Remove content from persistence layer.
     * @param contentId
     * @throws PersistenceException
     */
    @Override
    public void removeContent(Id contentId) throws PersistenceException
    {
        Content content = null;
        try
        {
            content = getContent(contentId);
        }
        catch(KeyNotFoundException kne)
        {
            // A missing item is treated as already deleted, so this overload is idempotent.
            return; // doesn't exist, no exception
        }
        
        removeContent(content, false);
    }
    
    @Override
    public void removeContent(Content content, boolean deleteGrades) throws PersistenceException
    {
        List<GradableItem> gradableItems;
        try
        {
            // Runtime and security failures from the gradebook are wrapped so callers only handle
            // PersistenceException.
            gradableItems = GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().getGradebookItemsByContentId(content.getId());
        }
        catch(PersistenceRuntimeException| BbSecurityException e)
        {
            throw new PersistenceException(e);
        }
        
        if( CollectionUtils.notEmpty(gradableItems))
        {
            if( ContentHandlerInfo.Assignment.getHandle().equals( content.getContentHandler()))
            {
                //The assignment manager needs to be notified about the deleted content.
                AssignmentEventManager.Factory.getInstance().handleAssignmentOperation( AssignmentEventHandler.Operation.DELETE, content, gradableItems.get(0), null, null, content.getIsGroupContent(), false);
            }

            // Keeping grades moves each column to the Grade Center so it outlives the content;
            // group attempt files go either way.
            if(!deleteGrades)
            {
                //If the content being deleted is a group assignment, we need to delete the group attempt files.
               if( content.getIsGroupContent() ) {
                    removeGroupAttemptFiles(content);
                }
                // move ownerhsip to the Grade Center.
                for(GradableItem gradableItem : gradableItems)
                {
                    GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().transferOwnershipToGradeCenter(gradableItem.getId());
                }
            }
            else
            {
                // A failed column deletion is logged and the content is still deleted, leaving
                // that column behind.
                try
                {
                    for(GradableItem gradableItem : gradableItems)
                    {
                        GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().deleteGradebookItem(gradableItem.getId());
                    }
                }
                catch(Exception e)
                {
                    LogServiceFactory.getInstance().logError("Could not delete a grade center item, deleting the content item and preserving the column", e);
                }
            }
        }
        
        // The content row is deleted last, after its gradebook items are transferred or removed.
        ContentDbPersister.Default.getInstance().deleteById(content.getId());
    }
    
    /**
     * This method deletes the group attempt files.
     * @param content
     */
    private void removeGroupAttemptFiles(Content content){
    	// Deletes only the file rows of each group attempt; the attempts themselves are left in
    	// place.
    	List<GroupAttempt> grpAttemptList = new ArrayList<GroupAttempt>();
    	grpAttemptList = GroupAttemptDAO.get().loadByContent(content.getId());
    	if(grpAttemptList != null && grpAttemptList.size() > 0){
    		for(GroupAttempt grpAttempt: grpAttemptList){
    			List<GroupAttemptFile> grpAttemptFileList = GroupAttemptFileDAO.get().loadByGroupAttemptId(grpAttempt.getId());
    			if(grpAttemptFileList != null && grpAttemptFileList.size() > 0){
    				GroupAttemptFileDAO grpAtemptFileDao = GroupAttemptFileDAO.get();
    				for (GroupAttemptFile grpAttemptFile : grpAttemptFileList) {
    					grpAtemptFileDao.deleteById(grpAttemptFile.getId());
    				}
    			}
    		}
    	}
    }

    /**
     * Move course content item to the new index.
     * @param itemId A Content Id in external string form.
     * @param newPosition
     * @throws ConcurrentModificationException
     * @throws Exception
     */
    @Override
    public void repositionCourseContent(String itemId, int newPosition, long timestamp) throws ConcurrentModificationException, Exception {		    	  	

    	// Every failure, including a missing item, leaves as a PersistenceException; the timestamp
    	// argument is not read.
    	try {
    		ContentDbLoader loader = ContentDbLoader.Default.getInstance();
    		ContentDbPersister persister = ContentDbPersister.Default.getInstance();

    		// get the existing instance
    		Content content = loader.loadById(Id.generateId(Content.DATA_TYPE, itemId));
    		// move the item to its new position
    		persister.reposition(content.getId(), newPosition);
    		
    		// clear the cache
    		CourseMapManagerFactory.getInstance().invalidateCache(content.getCourseId());
    		
    	} catch(Exception ex){
    		// The course map cache is cleared only after a successful reposition.
    		if (ex instanceof PersistenceException ) throw (PersistenceException)ex;
    		else throw new PersistenceException(ex);
    	}
    }
    
    /** This reindexes all of the children of the parent so their positions are in line.
     * 
     * @param parentId Unique id of the parent.
     * @param content Content whose position is used to order the children.
     */
    @Override
    public int correctChildrenPositions(Id parentId, Content content) throws PersistenceException
    {
        // The swap must come before renumbering so the given content keeps its own position when
        // two children share it.
        List<Content> children = ContentDbLoader.Default.getInstance().loadChildren(parentId, false, null);
        //swapListValues is needed to cope with the case where there is an invalid data in persistence where
        //2 children map to the same position which is the position value this children are expected to have.
        swapListValues(content, children);
        return getExpectedPosition(children);
    }
    
    /**
     * In the case where the children list for a parent have been corrected the list of children for the 
     * original parent have gaps where the pervious children were. This method will free up the gaps and
     * correct the positions for the remaining children of the original parent. 
     * 
     * @param originalParentId Unique id of the original parent.
     */
    @Override
    public int correctOriginalParentChildrenPositions(Id originalParentId) throws PersistenceException
    {
        List<Content> children = ContentDbLoader.Default.getInstance().loadChildren(originalParentId, false, null);
        return getExpectedPosition(children);
    }
    
    /**
     * Ensure children contents positions are valid and correct.
     * 
     * @param children List of child nodes for position verification.
     * @return Updated position.
     */
    private int getExpectedPosition(List<Content> children) throws PersistenceException
    {
        // Starts at -1 so the first child gets 0; the return value is the last index used, e.g. 3
        // children give 2, and an empty or null list gives -1.
        int expectedPosition = -1;
        
        if(children != null)
        {
            ContentDbPersisterEx persister = ContentDbPersisterEx.Default_2.getInstance();
            
            for(Content child : children)
            {
                // Only children out of sequence are written, e.g. positions 0, 2, 5 are rewritten
                // to 0, 1, 2 with two updates.
                if(child.getPosition() != ++expectedPosition)
                {
                    try
                    {
                        child.setPosition(expectedPosition);
                        persister.updatePosition(child);
                    }
                    catch(Exception e)
                    {
                        // A failed update is logged and the loop goes on, so some positions may
                        // stay out of sequence.
                        LogServiceFactory.getInstance().logError("Failed to reset child position.", e);
                    }
                }
            }
        }
        
        return expectedPosition;
    }
    
    /**
     * Ensures list values located at specified location is consistent with the
     * generated id to replace equivalent id value with an incorrect value.
     * 
     * @param content Content to act as indicator into list.
     * @param children List of child content; this is the list for swapping.
     */
    private void swapListValues(Content content, List<Content> children)
    {
        if(content != null && children != null && !children.isEmpty())
        {
            int contentPosition = content.getPosition();
            int childrenCount = children.size();
            
            // Positions outside the list, such as a new item appended past the end, leave the
            // order unchanged.
            if(contentPosition >= 0 && contentPosition < childrenCount)
            {
                Content childAtPosition = children.get(contentPosition);
                Id contentId = content.getId();

                if(childAtPosition != null && !childAtPosition.getId().equals(contentId))
                {
                    for(int i = 0; i < childrenCount; i++)
                    {
                        if(children.get(i).getId().equals(contentId))
                        {
                            // Moves the content into the slot its own position names, e.g. content
                            // at index 3 claiming position 1 is swapped with index 1.
                            Collections.swap(children, i, contentPosition);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Return only the available children for the given content
     */
    @Override
    public List<Content> getAvailableChildren(Id id, Id userId, boolean heavy) throws KeyNotFoundException, PersistenceException {
        ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
        return contentLoader.loadAvailableChildren(id, userId, heavy);
    }

    /* (non-Javadoc)
     * @see blackboard.platform.coursecontent.CourseContentManager#trackContent(blackboard.data.content.Content, blackboard.persist.Id, blackboard.persist.Id)
     */
    @Override
    public void trackContent(Content content, Id userId, Id courseId) {
    	trackContent(content, userId, courseId, false);
    }

    /* (non-Javadoc)
     * @see blackboard.platform.coursecontent.CourseContentManager#trackContent(blackboard.data.content.Content, blackboard.persist.Id, blackboard.persist.Id, boolean)
     */
    @Override
    public void trackContent(Content content, Id userId, Id courseId, boolean synthetic) {
        // The tracked flag is read once and passed to every event posted for this access.
        boolean isTracked = content.getIsTracked();
        TrackingEvent te = new TrackingEvent();
        te.setType(TrackingEvent.Type.CONTENT_ACCESS);

        te.setUserId(userId);
        te.setCourseId(courseId);
        te.setContentId(content.getId());
        te.setContent(content);
        String fullExtraData = constructExtraData(content, synthetic);
        te.setData(fullExtraData);

        TrackingEventManager tMgr = TrackingEventManagerFactory.getInstance();

        // handle group tracking
        if(content.getIsGroupContent()) {
            GroupAssignmentManager gaMgr = GroupAssignmentManagerFactory.getInstance();
            List<GroupAssignment> groupAssigns = gaMgr.getGroupAssignmentsByContent(content.getId());
            if(groupAssigns != null && groupAssigns.size() > 0) {

                // handle the first group for the current tracking event.
                te.setGroupId(groupAssigns.get(0).getGroupId());

                // deal with more than 1 group if necessary
                if(groupAssigns.size() > 1) {
                    // loop through rest if available
                    groupAssigns.remove(0);
                    for(GroupAssignment groupAssign : groupAssigns) {
                        TrackingEvent groupTe = (TrackingEvent) te.clone();
                        groupTe.setGroupId(groupAssign.getGroupId());
                        tMgr.postTrackingEvent(groupTe, isTracked);
                    }
                }
            }

        }
        tMgr.postTrackingEvent(te, isTracked);
    }

    /**
     * Given a content object, build the extra data field
     * on the tracking event using JSON
     * @param content The content object
     * @param synthetic Whether this is a 'synthetic' bit of content (i.e., the user has just viewed part of a content's files but not the content itself
     * @return The full extra data object, in JSON format
     */
    @VisibleForTesting
    public String constructExtraData(Content content, boolean synthetic) {
        // the javadoc for this method needs to be updated with any of these changes!
        JSONObject json = new JSONObject();

        // content handler
        String handler = "";
        if (content.getContentHandler() != null) {
            // The handler is cut to 65 characters and the title to 100; null values become empty
            // strings, not absent keys.
            handler = StringUtil.truncate(content.getContentHandler(), 65, true);
        }
        json.put("handler", handler);

        // content title
        String title = "";
        if (content.getPersistentTitle() != null) {
            title = StringUtil.truncate(content.getPersistentTitle(), 100, true);
        }
        json.put("title", title);

        // parent ID
        Id parentId = content.getParentId();
        // The parent key is left out for top-level content with no valid parent id.
        if(Id.isValid(parentId)) {
            json.put("parent", parentId.toExternalString());
        }

        // synthetic access
        json.put("synthetic", synthetic);

        return json.toString();
    }

    /**
     * @see blackboard.platform.coursecontent.CourseContentManager#updateAllCourseContentItemsViewMode(blackboard.persist.Id, java.lang.String)
     * 
     */
    @Override
    public void updateAllCourseContentItemsViewMode(Id courseId, String viewMode) throws PersistenceException
    {
        UpdateAllCourseContentItemsViewModeQuery query = new UpdateAllCourseContentItemsViewModeQuery(courseId, viewMode);
        query.run();
    }

    /**
     * @see blackboard.platform.coursecontent.CourseContentManager#updateContentsViewMode(blackboard.persist.Id, java.lang.String, boolean)
     */    
    @Override
    public void updateContentsViewMode(Id contentId, String viewMode, boolean bCascade) throws PersistenceException
    {
        ContentsViewModeUpdateQuery query = new ContentsViewModeUpdateQuery(contentId, viewMode, bCascade);
        query.run();
    }
    


    @Override
    public List<GradableCourseContent> getGradableContentByContentHandlerName(Id courseId, String contentHandlerName, boolean onlyReturnAvailable) throws PersistenceException {
    	List<GradableCourseContent> gradableContentList = null;
    	
    	/* Validate these parameters as valid */
    	if(courseId != null && courseId.getIsSet() && StringUtil.notEmpty(contentHandlerName)) {
	    	List<OutcomeDefinition> outcomeDefinitionList = null;
	    	try {
		    	/* Get the list of the gradable items for the selected content handler type within the selected course.
		    	 * This list may be null if the instructor has not added a gradable item for this type of content within the given course */
	    		OutcomeDefinitionDbLoaderEx outcomeDefinitionDbLoaderEx = OutcomeDefinitionDbLoaderEx.Default.getInstance();
		    	outcomeDefinitionList = outcomeDefinitionDbLoaderEx.loadByCourseIdAndContentHandler(courseId, contentHandlerName);
		    	
		    	// With no outcome definitions, or no matching contents, the result also stays
		    	// null.
		    	if(outcomeDefinitionList != null && outcomeDefinitionList.size() > 0) {
			    	/* Build a map containing all of the <Id, Content> pairs for the requested course and content handler */
		    		Map<Id, Content> contentsMap = getCourseContent(courseId, onlyReturnAvailable, true, contentHandlerName);
			    	if(contentsMap != null && contentsMap.size() > 0) {
				    	/* Build a GradableCourseContent list containing the matching Content and OutcomeDefinition objects by contentId */
				    	gradableContentList = new ArrayList<GradableCourseContent>();
				    	
				    	/* Search the outcomeDefinitionList for matching contentId values to determine if they are gradable within the given course */
				    	for(OutcomeDefinition outcome : outcomeDefinitionList) {
				    		Id contentId = outcome.getContentId();
				    		/* Validate the contentId and look through the contentsMap for Content matching this Id */
				    		if(contentId != null && contentId.getIsSet()) {
				    			// Only outcomes whose content is found in this course, and is
				    			// available when that is required, are returned.
				    			Content content = contentsMap.get(contentId);
				    			if(content != null) {
				    				/* Add this gradable content to the return list */
				    				GradableCourseContent gradableContent = new GradableCourseContent(outcome, content);
				    				gradableContentList.add(gradableContent);				    				
				    			} 
				    		} 
				    	}
			    	}	    	
		    	}
	    	} catch(PersistenceException pe) {
	    		// A missing key gives whatever has been built so far, possibly null, instead of an
	    		// error.
	    		if(! (pe instanceof KeyNotFoundException)) {
	    			throw pe;
	    		}
	    	}
    	}
    	return gradableContentList;
    }

    /**
     * @see blackboard.platform.coursecontent.CourseContentManager#getCourseContent(blackboard.persist.Id, boolean, boolean, java.lang.String)
     */    
    @Override
    public Map<Id, Content> getCourseContent(Id courseId, boolean onlyReturnAvailable, boolean onlyReturnFiles, String contentHandlerName) throws PersistenceException 
    {    	
    	/* build content handler names set from content handler */
    	Set<String> contentHandlerNamesSet = null;
    	if(StringUtil.notEmpty(contentHandlerName)) {
    		contentHandlerNamesSet = new HashSet<String>();
    		contentHandlerNamesSet.add(contentHandlerName);
    	}    	
    	// The onlyReturnFiles argument is ignored here; files-only filtering is always applied.
    	return getCourseContent(courseId, contentHandlerNamesSet, onlyReturnAvailable, true);
    }


    /**
     * @see blackboard.platform.coursecontent.CourseContentManager#getCourseContent(blackboard.persist.Id, java.util.Set, boolean, boolean)
     */    
    @Override
    public Map<Id, Content> getCourseContent(Id courseId, Set<String> contentHandlerNamesSet, boolean onlyReturnAvailable, boolean onlyReturnFiles) throws PersistenceException 
    {    	
        Map<Id, Content> contents = new HashMap<Id, Content>();
                
        ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
		CourseTocDbLoader tocLoader = CourseTocDbLoader.Default.getInstance();
    	List<CourseToc> tocList = tocLoader.loadByCourseId(courseId);
        // Now get all the children of all the top-level items defined in the toc file.
        for (CourseToc toc : tocList)
        {
        	// Each toc entry is walked into the same map, so content reachable from two entries is
        	// stored once under its id.
        	getCourseContent(toc.getContentId(), contents, contentHandlerNamesSet, 
        				 				 onlyReturnAvailable, onlyReturnFiles, contentLoader);
        }
        
        return contents;
    }

    /**
     *  @see blackboard.platform.coursecontent.CourseContentManager#getChildrenOfCourseTocWithContentLinkTargetType(blackboard.data.navigation.CourseToc, java.util.Set, boolean, boolean)
     */
    @Override
    public Map<Id, Content> getChildrenOfCourseTocWithContentLinkTargetType(
    											CourseToc toc, 
    											Set<String> contentHandlerNamesSet, 
    											boolean onlyReturnAvailable, 
    											boolean onlyReturnFiles)
    																			throws PersistenceException 
    {
        Map<Id, Content> contents = new HashMap<Id, Content>();
        // Only toc entries that target content have children; any other entry gives an empty map.
        if(null != toc && CourseToc.Target.CONTENT.equals(toc.getTargetType()) && null != toc.getContentId()){
   			ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
        	getCourseContent(toc.getContentId(), contents, contentHandlerNamesSet, onlyReturnAvailable, onlyReturnFiles, contentLoader);
        }
        return contents;
    }

    
    /**
     * This method gets the children of the provided parentID, and adds child contents that match the search parameters, and then recursively
     * checks the children of those content children.  They are added to the provided contents.
     * @param parentId The parent id whose children we are checking.
     * @param contents The map that will have the contents added to
     * @param contentHandlerNamesSet Could be null if you want to return all content types.
     * @param onlyReturnAvailable Whether to only return content that is currently available
     * @param onlyReturnFiles Whether to leave folders out of the result
     * @param contentLoader The content loader to use
     * @throws PersistenceException 
     */
    private void getCourseContent(Id parentId, Map<Id, Content> contents, Set<String> contentHandlerNamesSet, boolean onlyReturnAvailable, boolean onlyReturnFiles, ContentDbLoader contentLoader) throws PersistenceException {

        try {

            List<Content> childContentList = contentLoader.loadChildren(parentId);    						
            for (Content content : childContentList)
            {            	
                if(content.getIsFolder())
                {
                	// add the folder if we aren't filtering only for files, if we aren't filtering to only get available content or 
                	// if the content is available, and then recursively look in the folder for more content
                	if(!onlyReturnFiles && (!onlyReturnAvailable || content.getIsAvailable()) && (contentHandlerNamesSet == null || contentHandlerNamesSet.isEmpty() || contentHandlerNamesSet.contains(content.getContentHandler())))
                	{
                		contents.put(content.getId(), content);
                	}
                	getCourseContent(content.getId(), contents, contentHandlerNamesSet, onlyReturnAvailable, onlyReturnFiles, contentLoader);
                }
                else
                {
                	// add the piece of content if it is available (or we don't care about filtering out unavailable content) and if
                	// the provided id set is empty or contains the content's handler
                	if( (contentHandlerNamesSet == null || contentHandlerNamesSet.isEmpty() || contentHandlerNamesSet.contains(content.getContentHandler())) && (!onlyReturnAvailable || content.getIsAvailable()))
                	{
                		contents.put(content.getId(), content);
                	}
                }
            }     
        
        } catch(PersistenceException pe) {
        	// allow the return of an empty map in the case of no children for the content
    		if(! (pe instanceof KeyNotFoundException)) {
    			throw pe;
    		} 
        }
    	
    }

    @Override
    public void validateDestForAttachingLocalFileAsContentFile(String destinationCSFolder) throws FileSystemException {
    	// When the file manager is available, a bad folder surfaces as the editable-check's
    	// exception; otherwise this method throws.
    	if(ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser()){

    		// make sure the destination content system folder exists, and is editable
    		if(StringUtil.isEmpty(destinationCSFolder)){
    			// if unspecified, assume context folder
    			destinationCSFolder = ContentSystemServiceExFactory.getInstance().getNavigationManager().getLocationByContext();
    		}

    		// This call will throw an exception in the failure case
    		ContentSystemServiceExFactory.getInstance().getSecurityManagerEx().assertDocumentIsEditable(destinationCSFolder);
    	} else {
    		throw new FileSystemException("File manager is unavailable to this user");    		
    	}
    }

	@Override
	public ContentFile addAttachedLocalFileAsContentFile(Content content, File localFile, String targetCSFolder, String fileName, String linkName, 
														 ContentFile.Action action, IDocumentManager.DuplicateFileHandling handlingMethod) 
		throws FileSystemException, PersistenceException, ValidationException
	{
		// Persisting to ContentSystem, so ensure it is enabled in server settings
		if (ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser())
		{
			// store the file in the ContentSystem
			String csFileName = copyFileToContentSystem(localFile, targetCSFolder, fileName, handlingMethod);
			
			// get the file information from the ContentSystem
			Resource item = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getDocument(csFileName);

			// link name needs to match filename if not explicitly set
			if (StringUtil.isEmpty(linkName) && item.isValidEntry())
			{
				// The link name falls back to the stored name, which may differ from the requested
				// one after duplicate handling.
				linkName = item.getBaseName();
			}

			// add the contentFile object and return it
			return createContentFile(content, csFileName, linkName, item.getFileSize(), action, AbstractContentFile.StorageType.CS);
		}
		else
		{
			throw new RuntimeException("Invalid setting for persisting linked file to Content System");
		}
	}
	
	@Override
	public ContentFile addAttachedLocalFileAsContentFile(Content content, File localFile, String targetCSFolder, String fileName, String linkName,
														 IDocumentManager.DuplicateFileHandling handlingMethod) throws FileSystemException, PersistenceException, ValidationException {
		return addAttachedLocalFileAsContentFile(content, localFile, targetCSFolder, fileName, linkName, ContentFile.Action.LINK, handlingMethod);
	}	

	@Override
	public ContentFile addAttachedCSFileAsContentFile(Content content, String csFileName, String linkName, ContentFile.Action action) throws PersistenceException, ValidationException
	{
		ContentFile cf = null;
		
		// Persist contentFile object to persistence layer. Persistence layer must be enabled via server settings
		if (ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser())
		{

			// get the byte size of the file
			long fileSize = getFileSystemEntryFileSize(csFileName);

			// determine if the same attachment is already there, must compare filename
			ContentFile existingFile = getLinkedFileIfAlreadyExists(content.getId(), csFileName);
			// A file with the same CS name on this content is updated in place, so attaching the
			// same file twice does not duplicate it.
			if (existingFile == null)
			{
				cf = createContentFile(content, csFileName, linkName, fileSize, action, AbstractContentFile.StorageType.CS);
			}
			else
			{
				// update the link name, fileSize
				cf = updateContentFile(content, existingFile, linkName, fileSize, action);
			}
		}
		else
		{
			throw new RuntimeException("Invalid setting for persisting linked file to Content System");
		}
		
		return cf;
	}

	@Override
	public ContentFile addAttachedCSFileAsContentFile(Content content, String csFileName, String linkName)
			throws PersistenceException, ValidationException {
		return addAttachedCSFileAsContentFile(content, csFileName, linkName, ContentFile.Action.LINK);
	}
	
	@Override
	public ContentFile updateContentFile(Content content, ContentFile contentFile, String linkName, long fileSize,
			ContentFile.Action action) throws PersistenceException, ValidationException {

		// Nothing is persisted or registered when link name, size and action are all unchanged.
		if (!(StringUtil.isEqual(linkName, contentFile.getLinkName())) || fileSize != contentFile.getSize() || action != contentFile.getAction()) {

			contentFile.setLinkName(linkName);
			contentFile.setSize(fileSize);
			contentFile.setAction(action);
			// Only LINK and PACKAGE files get a database row, yet the resource link is registered
			// for every changed action.
			if (action == ContentFile.Action.LINK || action == ContentFile.Action.PACKAGE) {
				ContentFileDbPersister.Default.getInstance().persist(contentFile);
			}

			// register the contentFile link with the Content Reference table, be sure to pass courseId because context might not be set
			ContentSystemServiceExFactory.getInstance().getResourceLinkManager().registerResourceLink(content.getCourseId(), contentFile.getId(), contentFile.getName());

		}

		return contentFile;
	}
	
	private ContentFile getLinkedFileIfAlreadyExists(Id contentId, String csFileName) throws PersistenceException
	{
		ContentFile contentFile = null;
		if (Id.isValid(contentId) && StringUtil.notEmpty(csFileName))
		{
			List<ContentFile> contentFiles = loadContentFiles(contentId);

			if (contentFiles != null && contentFiles.size() > 0)
			{
				for (ContentFile file : contentFiles)
				{
					// Only content-system files are matched; a file of another storage type with
					// the same name is ignored.
					if (StringUtil.isEqual(file.getName(), csFileName) && file.getStorageType() == AbstractContentFile.StorageType.CS)
					{
						contentFile = file;
						break;
					}
				}
			}
		}
		else
		{
			// Unlike the public loaders, an invalid id or empty name is rejected with an
			// exception.
			throw new IllegalArgumentException("Invalid argument passed into CourseContentFileManager.getLinkedFileIfAlreadyExists");
		}
		return contentFile;
	}


	@Override
	public List<ContentFile> loadContentFiles(Id contentId) throws PersistenceException 
	{
		List<ContentFile> contentFiles = null;
		try
		{
			contentFiles = ContentFileDbLoader.Default.getInstance().loadByContentId(contentId);
		}
		catch (KeyNotFoundException knfe)
		{
			// A content item with no files gives null, not an empty list, so callers must check
			// for null.
			contentFiles = null;
		}
		return contentFiles;
	}

	private long getFileSystemEntryFileSize(String csFileName)
	{
		long fileSize = 0;
		Resource csFile = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getDocument(csFileName);
		if (csFile != null && csFile.isValidEntry())
		{
			fileSize = csFile.getFileSize();
		}
		return fileSize;
	}
	
	@Override
	public ContentFile createContentFile(Content content, String targetFileName, String linkName, long fileSize, ContentFile.Action action,
			AbstractContentFile.StorageType storageType)
		throws PersistenceException, ValidationException
	{
		return createContentFile(content, targetFileName, linkName, fileSize, action, storageType, false);
	}
	
	@Override
	public ContentFile createContentFile(Content content, String targetFileName, String linkName, long fileSize, ContentFile.Action action,
			AbstractContentFile.StorageType storageType, boolean skipRegisterResourceLink)
		throws PersistenceException, ValidationException
	{
		ContentFile cf = null;
		// Persist contentFile object to persistence layer. Persistence layer must be enabled via server settings
		if (ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser()  && StringUtil.notEmpty(targetFileName))
		{
			// create a contentFile object
			cf = new ContentFile();

			// linkname and name need to be set, use the same value unless explicitly given
			if (StringUtil.notEmpty(linkName))
			{
				cf.setLinkName(linkName);
			}
			else
			{
				cf.setLinkName(targetFileName);
			}
			cf.setName(targetFileName);
			cf.setSize(fileSize);
			cf.setContentId(content.getId());
			cf.setAction(action);
			cf.setStorageType(storageType);

			// link and package are persisted as this reference to a content system object is needed
			if (action == ContentFile.Action.LINK || action == ContentFile.Action.PACKAGE)
			{
				ContentFileDbPersister.Default.getInstance().persist(cf);
			}

			// register the contentFile link with the Content Reference table, be sure to pass courseId because context might not be set
			if (!skipRegisterResourceLink && Id.isValidPkId(cf.getId()))
			{
				ContentSystemServiceExFactory.getInstance().getResourceLinkManager().registerResourceLink(content.getCourseId(), cf.getId(), cf.getName());
			}
		}
		return cf;
	}
	
	private String copyFileToContentSystem(File localFile, String targetCSFolder, String fileName,
			IDocumentManager.DuplicateFileHandling errorHandling) throws FileSystemException, PersistenceException
	{
		String csFileName = null;

		// Persisting to ContentSystem, so ensure it is enabled in server settings
		if (ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser())
		{
			// make sure the destination content system folder exists
			if (StringUtil.isEmpty(targetCSFolder))
			{
				// default to the context location
				targetCSFolder = ContentSystemServiceExFactory.getInstance().getNavigationManager().getLocationByContext();
			}

			if (StringUtil.isEmpty(fileName))
			{
				fileName = localFile.getName();
			}

			DocumentManagerEx docMgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
			// remove invalid character
			fileName = ContentSystemServiceExFactory.getInstance().getSecurityManagerEx().removeInvalidEntryNameCharacters(fileName);

			// Files in private storage are moved, not copied, and always renamed on a clash,
			// whatever the caller asked for.
			if (ResourceUtil.inPrivateStorage(localFile))
			{
				ResourceFile file = (ResourceFile) ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager()
					.moveResources(localFile.getPath(), targetCSFolder, fileName, IDocumentManager.DuplicateFileHandling.Rename);

				return file.getLocation();
			}
			else
			{
				// write to content system, and return CS path for new file
				List<String> csUrls = null;
				csUrls = docMgr.writeToContentSystem(localFile, targetCSFolder, fileName, errorHandling);
				if (csUrls != null)
				{
					// this file will be the only entry in the list, always
					csFileName = csUrls.get(0);
				}
			}
		}
		return csFileName;
	}

	@Override
	public boolean verifyAttachedCSFile(ContentFile file)
	{
		// make sure the file exists in the ContentSystem (completing a round trip to the CS)
		 boolean isValid = false;
		 if(file.getStorageType() == AbstractContentFile.StorageType.CS && (StringUtil.notEmpty(file.getName())) ){
			 Resource document = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getDocument(file.getName());			 
			 if(document != null){
				 isValid = document.isValidEntry();
			 }
		 }
		 return isValid;
	}

	@Override
	public void validateContentInCourse() throws PersistenceException, BbSecurityException
	{
		Context ctx = ContextManagerFactory.getInstance().getContext();

		//Assert that the context course is available by duration for the context membership
		boolean isCourseAvailableByDuration = CourseUtil.courseIsAvailableByDuration(true, ctx.getCourse(), null, null, ctx.getCourseMembership());
		// Access is denied before content is checked when the course is out of its duration for
		// this membership.
		if (!isCourseAvailableByDuration)
		{
			throw new BbSecurityException (LocalizationUtil.getBundleString("common", "common.accessdenied.text"));
		}

		Id requestContentId = ctx.getContentId();
		Id requestCourseId = ctx.getCourseId();

		//Assert that if there is a content in the context, then the content is within the course
		if (Id.isValid(requestContentId) && Id.isValid(requestCourseId))
		{
			Content content = ContentDbLoader.Default.getInstance().loadById(requestContentId);
			Id realCourseId = content.getCourseId();
			// Content with no course id passes; only a course id that differs from the request's
			// is refused.
			if (realCourseId != null && !realCourseId.equals(requestCourseId))
			{
				throw new BbSecurityException (LocalizationUtil.getBundleString("common", "common.accessdenied.text"));
			}
		}
	}
	
	
    @Override
    public void saveCourseContent(Content courseDoc) throws PersistenceException, ValidationException
    {
        ContentDbPersister contentPersister = ContentDbPersister.Default.getInstance();
        contentPersister.persist(courseDoc);
    }
    
	 @Override
	 public Id saveContent(Content content) throws PersistenceException, ValidationException
	 {
        Course course = CourseDbLoader.Default.getInstance().loadById(content.getCourseId());
        // make sure context and passed in are the same
        Context ctx = ContextManagerFactory.getInstance().getContext();
        Id courseIdFromContext = ctx.getCourseId();
        Id courseIdFromContent = course.getId();
        // Content may only be saved into the course in the current context; a mismatch is reported
        // as access denied.
        if(!courseIdFromContext.equals(courseIdFromContent))
        {
        	throw new ValidationException( LocalizationUtil.getBundleString("common", "common.accessdenied.text"));
        }
        
        // clear the cache
        CourseMapManagerFactory.getInstance().invalidateCache(content.getCourseId());
        
        // if not system, a user with create/modify content perms only can edit
        boolean isSystemCourse = (course.getServiceLevelType() == Course.ServiceLevel.SYSTEM);
        // System courses skip the create/modify content entitlement check.
        if (!isSystemCourse && !SecurityUtil.userHasAnyEntitlements(new String[] { PlugInConstants.MODIFY_COURSE_CONTENT,
                                                                                  PlugInConstants.CREATE_COURSE_CONTENT }))
        {
            throw new ValidationException(LocalizationUtil.getBundleString("content", "content.no.valid.permission"));
        }
		
		// if this is updating and the parent id has changed, reset the original parent's children
		Id originalParentId = null;
		if(PkId.isValidPkId(content.getId()))
		{
			// The stored parent must be read before the save, since afterwards only the new parent
			// is known.
			originalParentId = ContentDbLoader.Default.getInstance().loadById(content.getId()).getParentId();		
		}
		
		saveCourseContent(content);
		
		// Moving to another parent leaves a gap in the old parent's positions, which is closed
		// here.
		if(originalParentId != null && !originalParentId.equals(content.getParentId()))
		{
			correctOriginalParentChildrenPositions(originalParentId);
		}
		
		// ensure new parent is corrected
		correctChildrenPositions(content.getParentId(), content);

		return content.getId();
    }
	 
	 @Override
	 public Id saveContentFile(Content content, ContentFile contentFile) throws PersistenceException, ValidationException
	 {
		 if (null == content)
		 {
			 throw new ValidationException("content cannot be null");
		 }
		 ContentDbPersister contentPersister = ContentDbPersister.Default.getInstance();
		 ContentFileDbPersister cfPersister = ContentFileDbPersister.Default.getInstance();

		 // The content is persisted first so a new item has an id for the file to reference.
		 contentPersister.persist(content);
		 contentFile.setContentId(content.getId());
		 cfPersister.persist(contentFile);
		 return content.getId();
	 }


	@Override
	public List<Link> loadLinksByReferredToIdAndType(Id id, Link.ReferredToType type)throws KeyNotFoundException, PersistenceException
	{
		return LinkDbLoader.Default.getInstance().loadByReferredToIdAndType(id, type);
	}
	
	@Override
	public List<Link> loadCourseLinksByCourseIdAndReferredToIdTypeLabel(Id courseId, Id referredToId, Link.ReferredToType referredToType, String label)throws KeyNotFoundException, PersistenceException
	{
		return LinkDbLoader.Default.getInstance().loadCourseLinksByCourseIdAndReferredToIdTypeLabel(courseId, referredToId, referredToType, label);
	}
	 
	/**
     * Private class for updating a Content's view mode.
     *
     */
    private static class ContentsViewModeUpdateQuery
        extends ModificationQuery
    {
        private final String _viewMode;
        private final Id _pk1;
        private final boolean _bCascade;
        
        public ContentsViewModeUpdateQuery(Id pk1, String viewMode, boolean bCascade)
        {
            this._pk1 = pk1;
            this._viewMode = viewMode;
            this._bCascade = bCascade;
        }
        
        @Override
        protected Statement prepareStatement(Connection con)
            throws SQLException
        {
            StringBuilder sql = new StringBuilder();
            if (this._bCascade)
            {              
                // The UNION adds the root row itself to its descendants, so the cascade also
                // updates the given content.
                sql.append("UPDATE course_contents SET view_mode = ? WHERE pk1 IN ");
                sql.append("(SELECT descendant_pk1 FROM x_course_contents WHERE ancestor_pk1 = ? ");
                sql.append("UNION ALL SELECT pk1 FROM course_contents WHERE pk1 = ?)");
            }
            else
            {
                sql.append("UPDATE course_contents SET view_mode = ? WHERE pk1 = ? ");
            }           
            
            PreparedStatement stmt = con.prepareStatement(sql.toString());
            DbUtil.setString(stmt, 1, this._viewMode);
            Bb5Util.setId(stmt, 2, this._pk1);
            if (this._bCascade)
            {
                // The same id binds both the ancestor and the root placeholders.
                Bb5Util.setId(stmt, 3, this._pk1);
            }
            
            return stmt;
        }
    }

    /**
     * Private class for updating all course content Items View Mode
     *
     */
    private static class UpdateAllCourseContentItemsViewModeQuery
    extends ModificationQuery
    {
        private final String _viewMode;
        private final Id _pk1;
        
        public UpdateAllCourseContentItemsViewModeQuery(Id pk1, String viewMode)
        {
            this._pk1 = pk1;
            this._viewMode = viewMode;
        }
        
        @Override
        protected Statement prepareStatement(Connection con)
        throws SQLException
        {
            String sql = "UPDATE course_contents SET view_mode = ? WHERE crsmain_pk1 = ?";
            
            PreparedStatement stmt = con.prepareStatement(sql);
            DbUtil.setString(stmt, 1, this._viewMode);
            Bb5Util.setId(stmt, 2, this._pk1);
            
            return stmt;
        }
    }
	
	@Override
	public boolean isCourseContentMatched(Id courseId, Id contentId) throws PersistenceException
	{
		// getContent throws for an unknown id, so a missing content raises an error instead of
		// giving false.
		Content content = getContent(contentId);
		if (null != courseId && null != content) {
			return courseId.equals(content.getCourseId());
		}
		return false;
	}
	
	@Override
	public void checkCourseContentMatched(Id courseId, Id contentId) throws PersistenceException, BbSecurityException
	{
		if (!isCourseContentMatched(courseId,contentId)) {
			throw new BbSecurityException (LocalizationUtil.getBundleString("common", "common.accessdenied.text"));
		}
	}
}
