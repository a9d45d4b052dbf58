/*
 * Lists the attribute keys under which TrackingEvent stores its values; each string equals the
 * literal key used in TrackingEvent's constructor and accessors, so a change here must be matched
 * there.
 */
package blackboard.platform.tracking.data;

import blackboard.data.BbObjectDef;

public abstract interface TrackingEventDef extends BbObjectDef {
	public final static String EVENT_TYPE = "EventType";
    public final static String EVENT_DATA = "EventData";
    public final static String USER_ID = "UserId";
    public final static String COURSE_ID = "CourseId";
    public final static String CONTENT_ID = "ContentId";
    public final static String FORUM_ID = "ForumId";
    public final static String GROUP_ID = "GroupId";
    public final static String INTERNAL_HANDLE = "InternalHandle";
    public final static String STATUS = "Status";
    public final static String SESSION_ID = "SessionId";
    public final static String TIME_STAMP = "TimeStamp";
}
