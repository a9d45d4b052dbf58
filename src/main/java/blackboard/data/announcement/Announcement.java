package blackboard.data.announcement;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.base.GenericFieldFilter;
import blackboard.base.ListFilter;
import blackboard.data.BbObject;
import blackboard.data.Positionable;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.validation.ConstraintViolation;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.service.ValidatorFactory;

import java.util.Calendar;

/**
 * An announcement whose fields live in _bbAttributes under the AnnouncementDef keys. validate()
 * checks creator, course and date order.
 */
@PublicAPI
public class Announcement extends BbObject implements Positionable
{
  // // CONSTANTS

  private static final long serialVersionUID = -366410163455515961L;

  /**
   * label: DataType corresponding to this class
   */
  public static final DataType DATA_TYPE = new DataType(Announcement.class);

  // ////////////////////////////////////////////////////////////////////////////
  //
  // Constructors
  //
  // ////////////////////////////////////////////////////////////////////////////

  /**
   * Default Ctor. This ctor initializes all fields in the _bbAttributes class.
   */
  public Announcement()
  {
    // create the _bbAttributes object and initialize all fields
    super();
    // UNSET_ID rather than null, so validate() can call isSet() on these without a null check.
    _bbAttributes.setId(AnnouncementDef.COURSE_ID, Id.UNSET_ID);
    _bbAttributes.setId(AnnouncementDef.CREATOR_USER_ID, Id.UNSET_ID);
    _bbAttributes.setString(AnnouncementDef.TITLE, null);
    _bbAttributes.setFormattedText(AnnouncementDef.BODY,
        new FormattedText());
    _bbAttributes.setCalendar(AnnouncementDef.RESTRICTION_START_DATE,
        null);
    _bbAttributes
        .setCalendar(AnnouncementDef.RESTRICTION_END_DATE, null);
    _bbAttributes.setBoolean(AnnouncementDef.IS_PERMANENT, false);
    _bbAttributes.setBbEnum(AnnouncementDef.TYPE, Type.DEFAULT);
    _bbAttributes.setBoolean(AnnouncementDef.SHOW_ON_LOGIN, false);
    _bbAttributes.setBoolean(AnnouncementDef.SHOW_ON_COURSES, false);
    _bbAttributes.setBoolean(AnnouncementDef.PUSH_NOTIFY, false);
    // -1 is the "no position" value that getPosition and setPosition use too.
    _bbAttributes.setInteger(AnnouncementDef.ORDER_NUM, -1);
    // Same default that setTitleColor applies to null.
    _bbAttributes.setString(AnnouncementDef.TITLE_COLOR, "#000000");
    _bbAttributes.setCalendar(AnnouncementDef.LAST_SMS_SENT_DATE, null);
    _bbAttributes.setCalendar(AnnouncementDef.LAST_T2V_SENT_DATE, null);
    _bbAttributes.setBbEnum(AnnouncementDef.PRIORITY, Priority.DEFAULT);
    // An empty string, so getAudience can trim without a null check.
    _bbAttributes.setString(AnnouncementDef.AUDIENCE, "");
  }

  // ////////////////////////////////////////////////////////////////////////////
  //
  // Special Accessor Methods
  //
  // ////////////////////////////////////////////////////////////////////////////

  /**
   * Sets the audience property. This property contains a string indicating the
   * groups that should receive pushnotify/SMS messages.
   *
   * @param audience
   */
  public void setAudience(String audience)
  {
    _bbAttributes.setString(AnnouncementDef.AUDIENCE, audience);
  }

  /**
   * Indicates the audience property. This property contains a string indicating the
   * groups that should receive pushnotify/SMS messages.
   *
   * @return a String of audience groups
   */
  public String getAudience()
  {
    // Returns a trimmed value, while setAudience stores the string untrimmed.
    return _bbAttributes.getSafeString(AnnouncementDef.AUDIENCE).trim();
  }

  /**
   * Sets the priority property. This property determines the priority of this
   * Announcement.
   *
   * @param ePriority
   */
  public void setPriority(Priority ePriority)
  {
    _bbAttributes.setBbEnum(AnnouncementDef.PRIORITY, ePriority);
  }

  /**
   * Indicates the priority property. This property determines the priority of
   * this Announcement.
   *
   * @return a Priority BbEnum
   */
  public Priority getPriority()
  {
    Priority priority = (Priority) _bbAttributes
        .getBbEnum(AnnouncementDef.PRIORITY);
    // A null priority reads as Priority.DEFAULT (STANDARD).
    return (priority == null ? Priority.DEFAULT : priority);
  }

  /**
   * Indicates the title color property. This property determines the color of the
   * title of this Announcement.
   *
   * @return a title color
   */
  @Length(max = 20, message="titlecolor.length")
  public String getTitleColor()
  {
    return _bbAttributes.getSafeString(AnnouncementDef.TITLE_COLOR).trim();
  }

  /**
   * Sets the title color of the announcement.
   *
   * @param strTitleColor
   */
  public void setTitleColor(String strTitleColor)
  {
    // Null resets to black, and other values are stored trimmed, so the getter's trim sees no
    // surrounding spaces.
    _bbAttributes.setString(AnnouncementDef.TITLE_COLOR,
        strTitleColor != null ? strTitleColor.trim() : "#000000");
  }

  /**
   * Indicates the course to which this announcement belongs.
   *
   * @return a Course Id
   */
  public Id getCourseId()
  {
    return _bbAttributes.getSafeId(AnnouncementDef.COURSE_ID);
  }

  /**
   * Sets the course to which this announcement belongs.
   *
   * @param iCourseId
   */
  public void setCourseId(Id iCourseId)
  {
    _bbAttributes.setId(AnnouncementDef.COURSE_ID, iCourseId);
  }

  /**
   * The date this object was created.
   *
   * @return the creation date as a Calendar
   */
  @Override
  public Calendar getCreatedDate()
  {
    // Uses the literal key "createdDate" instead of an AnnouncementDef constant.
    return _bbAttributes.getCalendar("createdDate");
  }

  /**
   * Sets the date this object was created.
   *
   * @param cCreatedDate
   *          the creation date as a Calendar
   */
  @Override
  public void setCreatedDate(Calendar cCreatedDate)
  {
    _bbAttributes.setCalendar("createdDate", cCreatedDate);
  }

  /**
   * Indicates the user who is associated with this announcement.
   *
   * @return a User Id
   */
  public Id getCreatorUserId()
  {
    return _bbAttributes.getSafeId(AnnouncementDef.CREATOR_USER_ID);
  }

  /**
   * Sets the user who is associated with this announcement.
   *
   * @param iCreatorUserId
   */
  public void setCreatorUserId(Id iCreatorUserId)
  {
    _bbAttributes.setId(AnnouncementDef.CREATOR_USER_ID, iCreatorUserId);
  }

  // ////////////////////////////////////////////////////////////////////
  //
  // Boolean Fields
  //
  // ////////////////////////////////////////////////////////////////////

  /**
   * true if this announcement is permanent
   *
   * @return a boolean
   */
  public boolean getIsPermanent()
  {
    return _bbAttributes.getSafeBoolean(AnnouncementDef.IS_PERMANENT);
  }

  /**
   * Sets whether this announcement is permanent.
   *
   * @param bIsPermanent
   */
  public void setIsPermanent(boolean bIsPermanent)
  {
    _bbAttributes.setBoolean(AnnouncementDef.IS_PERMANENT, bIsPermanent);
  }

  /**
   * Indicates whether this announcement should be shown on login page.
   *
   * @return a boolean
   */
  public boolean getShowOnLogin()
  {
    return _bbAttributes.getSafeBoolean(AnnouncementDef.SHOW_ON_LOGIN);
  }

  /**
   * Sets whether this announcement should be shown on login page.
   *
   * @param bShowOnLogin
   */
  public void setShowOnLogin(boolean bShowOnLogin)
  {
    _bbAttributes.setBoolean(AnnouncementDef.SHOW_ON_LOGIN, bShowOnLogin);
  }

  /**
   * Indicates whether this announcement should be shown on course pages.
   *
   * @return a boolean
   */
  public boolean getShowOnCourses()
  {
    return _bbAttributes.getSafeBoolean(AnnouncementDef.SHOW_ON_COURSES);
  }

  /**
   * Indicates whether push notifications should be generated for this
   * Announcement.
   *
   * @return a boolean
   */
  public boolean getPushNotify()
  {
    return _bbAttributes.getSafeBoolean(AnnouncementDef.PUSH_NOTIFY);
  }

  /**
   * Sets whether this announcement should be shown on course pages.
   *
   * @param bShowOnCourses
   */
  public void setShowOnCourses(boolean bShowOnCourses)
  {
    _bbAttributes.setBoolean(AnnouncementDef.SHOW_ON_COURSES, bShowOnCourses);
  }

  /**
   * Sets whether push notifications should be generated for this
   * Announcement.
   *
   * @param bPushNotify
   */
  public void setPushNotify(boolean bPushNotify)
  {
    _bbAttributes.setBoolean(AnnouncementDef.PUSH_NOTIFY, bPushNotify);
  }

  // ////////////////////////////////////////////////////////////////////
  //
  // String Fields
  //
  // ////////////////////////////////////////////////////////////////////

  /**
   * The title of the announcement.
   *
   * @return a String title
   */
  @Length(max = 333, message="announcement.column.title.length")
  public String getTitle()
  {
    return _bbAttributes.getSafeString(AnnouncementDef.TITLE);
  }

  /**
   * Sets the title of the announcement.
   *
   * @param strTitle
   */
  public void setTitle(String strTitle)
  {
    _bbAttributes.setString(AnnouncementDef.TITLE, strTitle);
  }

  /**
   * Indicates the body of the Announcement.
   *
   * @return a FormattedText object.
   */
  public FormattedText getBody()
  {
    return _bbAttributes.getSafeFormattedText(AnnouncementDef.BODY);
  }

  /**
   * Sets the body of the Announcement from a FormattedText object.
   *
   * @param body
   */
  public void setBody(FormattedText body)
  {
    _bbAttributes.setFormattedText(AnnouncementDef.BODY, body);
  }

  /**
   * Indicates the earliest date on which this Announcement will be visible.
   *
   * @return a Calendar date
   */
  public Calendar getRestrictionStartDate()
  {
    return _bbAttributes
        .getCalendar(AnnouncementDef.RESTRICTION_START_DATE);
  }

  /**
   * Sets the earliest date on which this Announcement will be visible.
   *
   * @param cRestrictionStartDate
   */
  public void setRestrictionStartDate(Calendar cRestrictionStartDate)
  {
    _bbAttributes.setCalendar(AnnouncementDef.RESTRICTION_START_DATE,
        cRestrictionStartDate);
  }

  /**
   * Indicates the latest date on which this Announcement will be visible.
   *
   * @return a Calendar date
   */
  public Calendar getRestrictionEndDate()
  {
    return _bbAttributes.getCalendar(AnnouncementDef.RESTRICTION_END_DATE);
  }

  /**
   * Sets the latest date on which this Announcement will be visible.
   *
   * @param cRestrictionEndDate
   */
  public void setRestrictionEndDate(Calendar cRestrictionEndDate)
  {
    _bbAttributes.setCalendar(AnnouncementDef.RESTRICTION_END_DATE,
        cRestrictionEndDate);
  }

  /**
   * Indicates the Type of Announcement.
   *
   * @return a Type enum
   */
  public Type getType()
  {
    // Unlike getPriority there is no fallback, so this can return null.
    return (Type) _bbAttributes.getBbEnum(AnnouncementDef.TYPE);
  }

  /**
   * Sets the Type of Announcement.
   *
   * @param eType
   */
  public void setType(Type eType)
  {
    _bbAttributes.setBbEnum(AnnouncementDef.TYPE, eType);
  }

  // ////////////////////////////////////////////////////////////////////////////
  //
  // Standard BbObject Methods
  //
  // ////////////////////////////////////////////////////////////////////////////

  /**
   * Indicates the DataType for this object.
   *
   * @return a DataType
   */
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  // ////////////////////////////////////////////////////////////////////////////
  //
  // Other Useful Methods
  //
  // ////////////////////////////////////////////////////////////////////////////

  /*
   * (non-Javadoc)
   *
   * @see blackboard.data.Positionable#getPosition()
   */
  @Override
  public int getPosition()
  {
    Integer iVal = _bbAttributes.getInteger(AnnouncementDef.ORDER_NUM);
    // Only positive values count as positions; 0, negatives and null all read as -1.
    return (iVal != null && iVal > 0 ? iVal : -1);
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.data.Positionable#setPosition(int)
   */
  @Override
  public void setPosition(int nPos)
  {
    setPosition(nPos, -1);
  }

  /**
   * Sets the position of the Announcement
   *
   * @param nPos
   *          the new position
   * @param defPos
   *          the default value to use if nPos is invalid
   */
  public void setPosition(int nPos, int defPos)
  {
    // Falls back to defPos, then to -1. For example (0, 5) stores 5, (3, 5) stores 3 and (0, 0)
    // stores -1.
    _bbAttributes.setInteger(AnnouncementDef.ORDER_NUM,
        nPos > 0 ? nPos : defPos > 0 ? defPos : -1);
  }

  /**
   * Indicates last date when an SMS was sent for this announcement.
   *
   * @return a Calendar date
   */
  public Calendar getLastSmsSentDate()
  {
    return _bbAttributes
        .getCalendar(AnnouncementDef.LAST_SMS_SENT_DATE);
  }

  /**
   * Sets the date when an SMS was sent for this announcement.
   *
   * @param lastSmsSentDate
   */
  public void setLastSmsSentDate(Calendar lastSmsSentDate)
  {
    _bbAttributes.setCalendar(AnnouncementDef.LAST_SMS_SENT_DATE,
        lastSmsSentDate);
  }

  /**
   * Indicates last date when an Text To Voice message was sent for this announcement.
   *
   * @return a Calendar date
   */
  public Calendar getLastTextToVoiceMsgSentDate()
  {
    return _bbAttributes
        .getCalendar(AnnouncementDef.LAST_T2V_SENT_DATE);
  }

  /**
   * Sets the date when an Text To Voice message was sent for this announcement.
   *
   * @param lastTextToVoiceMsgSentDate
   */
  public void setLastTextToVoiceMsgSentDate(Calendar lastTextToVoiceMsgSentDate)
  {
    _bbAttributes.setCalendar(AnnouncementDef.LAST_T2V_SENT_DATE,
        lastTextToVoiceMsgSentDate);
  }

  /**
   * Validate announcement
   */
  public void validate() throws ValidationException
  {
    // create exception object
    ValidationException ve = new ValidationException();

    // validate any fields with validation annotations
    ConstraintViolation[] violations = ValidatorFactory.getInstance().validate(this);
    // Runs the annotation checks, such as the title and title color @Length limits, and adds each
    // violation as a warning.
    ve.addConstraintViolations("maxlength", violations, getDataValidationBundle());

    // getSafeId is used, so isSet() is called without a null check.
    if (!getCreatorUserId().isSet())
    {
      ve.addWarning(new ValidationWarning("Required field not set.", "CreatorUserId value must be set."));
    }

    // A null Type takes the else branch.
    if (getType() == Type.COURSE)
    {
      if (!getCourseId().isSet())
      {
        ve.addWarning(new ValidationWarning("Required field not set.", "CourseId value must be set for announcements."));
      }
    }
    else
    {
      // Both branches test the same condition; only the message text differs.
      if (!getCourseId().isSet())
      {
        ve.addWarning(new ValidationWarning("Required field not set.",
            "CourseId should only be set to the system course id for announcements."));
      }
    }

    Calendar calStartDate = _bbAttributes
        .getCalendar(AnnouncementDef.RESTRICTION_START_DATE);
    Calendar calEndDate = _bbAttributes
        .getCalendar(AnnouncementDef.RESTRICTION_END_DATE);

    // Only checked when both dates are set; equal dates pass.
    if (calStartDate != null && calEndDate != null &&
        calStartDate.after(calEndDate))
    {
      ve
          .addWarning(new ValidationWarning("Invalid date fields provided.",
              "RestrictionStartDate must be prior to RestrictionEndDate."));
    }

    // throw exception if there are any validation warnings
    if (ve.getWarnings().size() > 0)
    {
      // All checks run before throwing, so one exception carries every warning found.
      throw ve;
    }
  }
  
  private BbResourceBundle getDataValidationBundle()
  {
    // Looks up messages in the "announcements" bundle for each validate() call.
    return BundleManagerFactory.getInstance().getBundle("announcements");
  }

  // ////////////////////////////////////////////////////////////////////////////
  //
  // Helper Methods
  //
  // ////////////////////////////////////////////////////////////////////////////

  /**
   * Creates a Generic Field Filter on COURSE_ID
   *
   * @param targetCourseId
   *          the course id for which we should return all announcements.
   * @return a ListFilter
   */
  public final static ListFilter createCourseIdFilter(Id targetCourseId)
  {
    // Filters by calling getCourseId on each Announcement and comparing it with EQUALS.
    ListFilter filter = new GenericFieldFilter("getCourseId", // method to call
        // on object being
        // filtered
        Announcement.class, // class of object being filtered
        targetCourseId, // course Id to filter on
        ListFilter.Comparison.EQUALS); // comparison to perform
    return filter;
  }

  // ////////////////////////////////////////////////////////////////////////////
  //
  // BbEnum Classes
  //
  // ////////////////////////////////////////////////////////////////////////////

  public final static class Type extends BbEnum
  {
    /** Announcements created at the course level */
    public static final Type COURSE = new Type("COURSE");

    /** Announcements created at the system level */
    public static final Type SYSTEM = new Type("SYSTEM");

    /**
     * Used by the constructor, so a new announcement is a course announcement.
     */
    public static final Type DEFAULT = (Type) defineDefault(COURSE);

    private Type(String enumFieldName)
    {
      super(enumFieldName);
    }

    public static Type[] getValues()
    {
      return (Type[]) BbEnum.getValues(Type.class);
    }

    public static Type fromExternalString(String externalString)
        throws IllegalArgumentException
    {
      return (Type) BbEnum.fromExternalString(externalString, Type.class);
    }

    public static Type fromFieldName(String fieldName)
        throws IllegalArgumentException
    {
      return (Type) BbEnum.fromFieldName(fieldName, Type.class);
    }
  }

  public final static class Priority extends BbEnum
  {
    /** Standard Priority */
    public static final Priority STANDARD = new Priority("STANDARD");

    /** Important Priority */
    public static final Priority IMPORTANT = new Priority("IMPORTANT");

    /** Urgent Priority */
    public static final Priority URGENT = new Priority("URGENT");

    /**
     * Also the value getPriority returns when no priority is stored.
     */
    public static final Priority DEFAULT = (Priority) defineDefault(STANDARD);

    private Priority(String enumFieldName)
    {
      super(enumFieldName);
    }

    public static Priority[] getValues()
    {
      return (Priority[]) BbEnum.getValues(Priority.class);
    }

    public static Priority fromExternalString(String externalString)
        throws IllegalArgumentException
    {
      return (Priority) BbEnum.fromExternalString(externalString,
          Priority.class);
    }

    public static Priority fromFieldName(String fieldName)
        throws IllegalArgumentException
    {
      return (Priority) BbEnum.fromFieldName(fieldName, Priority.class);
    }
  }

}
