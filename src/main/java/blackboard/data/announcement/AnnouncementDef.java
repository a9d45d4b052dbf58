/*
 * Defines the string keys under which Announcement stores and reads its fields in its
 * _bbAttributes map, on top of the keys inherited from BbObjectDef. Each value equals the matching
 * accessor name without its get or set prefix, except ORDER_NUM.
 */
package blackboard.data.announcement;

import blackboard.data.BbObjectDef;

/**
 * This interface defines the constants used to access metadata fields in
 * the blackboard.data.announcement.Announcement class.
 *
 */
public interface AnnouncementDef extends BbObjectDef
{
  public static final String AUDIENCE = "Audience";
  public static final String BODY = "Body";
  public static final String COURSE_ID = "CourseId";
  public static final String CREATOR_USER_ID = "CreatorUserId";
  public static final String IS_PERMANENT = "IsPermanent";
  /**
   * Backs getPosition and setPosition, which keep the stored value either positive or -1.
   */
  public static final String ORDER_NUM = "OrderNum";
  public static final String PRIORITY = "Priority";
  public static final String PUSH_NOTIFY = "PushNotify";
  public static final String RESTRICTION_END_DATE = "RestrictionEndDate";
  public static final String RESTRICTION_START_DATE = "RestrictionStartDate";
  public static final String SHOW_ON_COURSES = "ShowOnCourses";
  public static final String SHOW_ON_LOGIN = "ShowOnLogin";
  public static final String TITLE = "Title";
  public static final String TITLE_COLOR = "TitleColor";
  public static final String TYPE = "Type";
  public static final String LAST_SMS_SENT_DATE = "LastSmsSentDate";
  /**
   * The constant name is shortened, but the value is spelled out to match
   * getLastTextToVoiceMsgSentDate.
   */
  public static final String LAST_T2V_SENT_DATE = "LastTextToVoiceMsgSentDate";
}
