package blackboard.persist.content.impl;

import blackboard.data.content.Content;
import blackboard.data.content.CourseLink;
import blackboard.data.content.Lesson;
import blackboard.data.content.LessonPlan;
import blackboard.data.course.Course;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.ultra.UltraUiManager;
import blackboard.util.LabelEnum;
import blackboard.util.StringUtil;

import java.util.Calendar;

/**
 * Decides whether a save of a Content object should trigger a notification, comparing its state
 * before and after the save.
 */
public class ContentNotificationPolicy {

    private Content _oldContentState;
    private Content _newContentState;
    private boolean _updatingExistingContent;

    public ContentNotificationPolicy(Content oldContentState, Content newContentState) {
        // Might be null if this is a new Content object.
        if(oldContentState != null) {
            // Both states are cloned so later changes by the caller cannot alter the comparison.
            _oldContentState = (Content)oldContentState.clone();
        }
        _newContentState = (Content)newContentState.clone();
        // A null old state means new content; date, availability and title checks are then never
        // reached, as they would dereference null.
        _updatingExistingContent = oldContentState != null;
    }

    /**
     * @return whether a notification should be sent for the Content object.
     */
    public boolean shouldSendNotification() {
        boolean shouldSendNotification = false;
        // Branch order matters: the first match decides, so a Lesson in an Ultra indirect folder
        // still notifies, while an indirect link does not.
        if(isNotificationSendingContentContainer()) {
            if( 
                !_updatingExistingContent // New container
                || (_updatingExistingContent && (startDateChanged() || endDateChanged() || availabilityChanged() || titleChanged())) // Content reflecting a changed date/availability status or changed title
              ) {
                shouldSendNotification = true;
            }
        } 
        // Ultra Course Indirect content should not get sent notifications
        else if(isUltraCourseIndirectContent()) {
            shouldSendNotification = false;
        }
        // A link doesn't have a parent-child relationship but notifications should still be sent
        else if(_newContentState instanceof CourseLink) {
            if(linkSupportsNotifications()) {
                shouldSendNotification = true;
            }
        }
        // Ultra bbpages
        else if (isUltraBbPageContainer()) {
            shouldSendNotification = true;
        }
        // Content object that isn't a container or isn't an assignment.
        else if(!isContentContainer() 
            && !isAssignmentContent()) {
            // Folders and assignments fall through to false here; assignments are left out of this
            // rule.
            shouldSendNotification = true;
        }
        return shouldSendNotification;
    }
    
    private boolean startDateChanged() {
        return !calendarsAreEqual(_oldContentState.getStartDate(), _newContentState.getStartDate());
    }

    private boolean endDateChanged() {
        return !calendarsAreEqual(_oldContentState.getEndDate(), _newContentState.getEndDate());
    }    
    
    /**
     * Two nulls are equal, one null is a change, otherwise Calendar.equals decides, which also
     * compares time zone and calendar settings.
     */
    private boolean calendarsAreEqual(Calendar date1, Calendar date2) {
        if(date1 == null && date2 == null) {
            return true;
        } else if(date1 != null && date2 == null) {
            return false;
        } else if(date1 == null && date2 != null) {
            return false;
        } else if (date1 != null && date2 != null) {
            return date1.equals(date2);
        }
        return false;
    }

    private boolean availabilityChanged() {
        return !(_oldContentState.getIsAvailable() == _newContentState.getIsAvailable());
    }

    private boolean titleChanged() {
        return !StringUtil.isEqual(_oldContentState.getTitle(), _newContentState.getTitle());
    }

    private boolean isContentContainer() {
        return StringUtil.isEqual(_newContentState.getContentHandler(), ContentHandlerInfo.Folder.getHandle());
    }
    
    private boolean isAssignmentContent() {
        return StringUtil.isEqual(_newContentState.getContentHandler(), ContentHandlerInfo.Assignment.getHandle());
    }
    
    private boolean isUltraBbPageContainer(){
        //The question isn't whether it's an Ultra bbPage container, rather is it a container that we want to send a notification for
        return _newContentState.getIsBbPage();
    }
    
    /** 
     * Ultra courses define a course toc indirect label, that when
     * an Ultra course is created, a course toc indirect object is created.
     * 
     * @return true if the course is ultra, and if the content is indirectly
     * associated with the course (eg, a child of the indirect course toc item).
     * Otherwise, false.
     */
    boolean isUltraCourseIndirectContent() {
        // Only content with a valid parent in an Ultra course on an Ultra-enabled system can count
        // as indirect.
        if (UltraUiManager.Factory.getInstance().isUltraUiEnabled()) {
            Id parentContentId = _newContentState.getParentId();
            if (Id.isValid(parentContentId)) {
                Id courseId = _newContentState.getCourseId();
                try {
                    Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
                    if (!course.getUltraStatus().isUltra()) {
                        return false;
                    }
                    CourseToc courseToc = CourseTocDbLoader.Default.getInstance().loadByContentId(parentContentId);
                    // Compared by toc label; a parent with no toc entry raises
                    // KeyNotFoundException, which gives false.
                    return LabelEnum.ULTRA_COURSE_TOC_INDIRECT_LABEL.getLabel().equals(courseToc.getLabel());
                } catch (KeyNotFoundException knfe) {
                    // This is expected, so do nothing.
                    return false;
                } catch (PersistenceException e) {
                    // Load failures are logged and treated as not indirect, so the notification
                    // may still be sent.
                    LogServiceFactory.getInstance().logError("Could not load course by course id (" + 
                        courseId + ") or courseToc by content id (" + parentContentId + ") to determine Ultra indirect content status.", e);
                    return false;
                }
            }
        }
        return false;
    }
    
    private boolean isNotificationSendingContentContainer() {
        return ( _newContentState instanceof Lesson 
        || _newContentState instanceof LessonPlan );
    }
    
    private boolean linkSupportsNotifications() {
        CourseLink link = (CourseLink) _newContentState;
        String contentHandler = link.getContentHandler();
        // A null handler on a link would throw here.
        return (contentHandler.equals(ContentHandlerInfo.Journal.getHandle())
                || contentHandler.equals(ContentHandlerInfo.Blog.getHandle())
                || contentHandler.equals(ContentHandlerInfo.DiscussionBoard.getHandle()));
    }
}
