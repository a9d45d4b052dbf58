package blackboard.collab.vc.data;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Calendar;
import java.util.Date;

/**
 * Archive events data object
 */
public class ArchiveEvent extends BbObject
{
	/**
	 * The class serial version UID
	 */
	private static final long serialVersionUID = 3638377391301913379L;

	/**
	 * Standard persistence instance for the "ArchiveEvent"
	 */
	public static final DataType DATA_TYPE = new DataType(ArchiveEvent.class);
	
	/**
	 * Type represents the different kinds of events that can occur in
	 * a Collaboration session and get recorded into the archives.
	 */
	public static final class Type extends BbEnum {

		/* The class serial version UID */
		private static final long serialVersionUID = 3393768599393220262L;

		/* Valid events for an ArchiveEvent */
		public static final Type HAND_RAISED = new Type("HAND_RAISED");
		/**
		 * Each constant's string is its external form, so renaming one changes what
		 * fromExternalString accepts and what is stored.
		 */
		public static final Type HAND_LOWERED = new Type("HAND_LOWERED");
		public static final Type MODERATOR_JOIN = new Type("MODERATOR_JOIN");
		public static final Type STUDENT_JOIN = new Type("STUDENT_JOIN");	
		public static final Type MODERATOR_LEAVE = new Type("MODERATOR_LEAVE");
		public static final Type STUDENT_LEAVE = new Type("STUDENT_LEAVE");
		public static final Type EXPEL_USER = new Type("EXPEL_USER");
		public static final Type CHAT = new Type("CHAT");
		public static final Type BOOKMARK = new Type("BOOKMARK");
		public static final Type PAUSE = new Type("PAUSE");
		public static final Type RESUME = new Type("RESUME");
		public static final Type ASK_QUESTION = new Type("ASK_QUESTION");
		public static final Type QUESTION_RESPONSE = new Type("QUESTION_RESPONSE");
		public static final Type COURSE_MAP = new Type("COURSE_MAP");
		public static final Type WHITEBOARD = new Type("WHITEBOARD");
		public static final Type GROUP_BROWSER = new Type("GROUP_BROWSER");
		public static final Type STUDENT_ACTIVATED = new Type("STUDENT_ACTIVATED");
		public static final Type ALL_STUDENTS_ACTIVATED = new Type("ALL_STUDENTS_ACTIVATED");
		public static final Type STUDENT_DEACTIVATED = new Type("STUDENT_DEACTIVATED");
		public static final Type ALL_STUDENTS_DEACTIVATED = new Type("ALL_STUDENTS_DEACTIVATED");
		
	 /**
	  * private constructor for the valid set of ArchiveEvent Types
	  * @param field - name of the field representing the valid ArchiveEvent type setting
	  */
	 private Type(String field)
	 {
		 // BbEnum keeps the field name as the external string used by fromExternalString and
		 // getValues.
		 super(field);
	 }
	 /**
	  * getValues method to allow for looping through valid types of  values
      * @return Type[] - array of enumerated types(values)
	  */
	 public static Type[] getValues()
	 {
		 // The cast relies on BbEnum building the array with Type as its element type.
		 return (Type[]) Type.getValues(Type.class);
	 }
	 
	 /**
	  * fromExternalString method to allow for explicit checking of type values
	  * @param extStr - external string representation of ArchiveEvent.Type
	  * 	for validation
	  * @return Type
	  * @throws IllegalArgumentException - if invalid type is entered
	  */
	 public static Type fromExternalString(String extStr) throws IllegalArgumentException {
	     // An unknown string throws IllegalArgumentException instead of returning null.
	     return (Type) BbEnum.fromExternalString(extStr, Type.class);
	 }
	}
  
  /**
   * Constructor for the ArchiveEvent
   * Default values set.
   */
  public ArchiveEvent()
  {
	  // Every attribute is registered here so subclasses need only call setters; source user and
	  // archive start unset rather than null.
	  _bbAttributes.setId("SourceUserId", Id.UNSET_ID);
	  _bbAttributes.setId("ArchiveId", Id.UNSET_ID);
	  _bbAttributes.setCalendar("Timestamp", null);
	  _bbAttributes.setBbEnum("EventType", null);
	  _bbAttributes.setInteger("EventId", null);
	  _bbAttributes.setId("TargetUserId", null);
	  _bbAttributes.setString("TextArg", null);
	  // ParentEventId is used only by question responses to point at the asked question's id.
	  _bbAttributes.setInteger("ParentEventId", null);  
  }
  
  /**
   * getSourceUserId - returns SOURCE_USER_ID
   * @return Id 
   */
  public Id getSourceUserId()
  {
    // getSafeId is used so an absent id does not come back as a raw null.
    return _bbAttributes.getSafeId("SourceUserId");
  }

  /**
   * setSourceUserId - sets SOURCE_USER_ID
   * @param value
   */
  public void setSourceUserId(Id value)
  {
    _bbAttributes.setId("SourceUserId", value);
  }

  /**
   * getTimestamp - returns TIMESTAMP
   * @return Date
   */
  public Date getTimestamp()
  {
	  // A missing timestamp yields a cleared calendar, so the epoch is returned instead of null.
	  Calendar c = _bbAttributes.getCalendar("Timestamp");
	  if (c == null) {
		  c = Calendar.getInstance();
		  c.clear();
	  }
    return c.getTime();
  }

  /**
   * setTimestamp - sets TIMESTAMP
   * @param value
   */
  public void setTimestamp(Date value)
  {
	  // The Date is wrapped in a new Calendar in the default time zone because the attribute is
	  // stored as a calendar.
	  Calendar c = Calendar.getInstance();
	  // A null Date here throws NullPointerException from Calendar.setTime.
	  c.setTime(value);
    _bbAttributes.setCalendar("Timestamp", c);
  }

  /**
   * getArchiveId - returns ARCHIVE_ID
   * @return Id
   */
  public Id getArchiveId()
  {
    return _bbAttributes.getSafeId("ArchiveId");
  }

  /**
   * setArchiveId - sets ARCHIVE_ID
   * @param value
   */
  public void setArchiveId(Id value)
  {
	  _bbAttributes.setId("ArchiveId", value);
  }

  /**
   * getEventType - returns Type.EVENT
   * @return Type - enumerated value representing ArchiveEvent type
   */
  public Type getEventType()
  {
    // The cast holds only while EventType is set through setEventType, which accepts only Type.
    return (Type)_bbAttributes.getBbEnum("EventType");
  }

  /**
   * setEventType - sets Type.EVENT
   * @param Type - enumerated value representing ArchiveEvent type
   */
  public void setEventType(Type value)
  {
    _bbAttributes.setBbEnum("EventType", value);
  }

  /**
   * getEventId - returns EVENT_ID
   * @return Integer representing the Type.EVENT
   */
  public int getEventId()
  {
    // getSafeInteger is used so an unset event id does not unbox a null into an int.
    return _bbAttributes.getSafeInteger("EventId");
  }

  /**
   * setEventId - sets EVENT_ID
   * @param integer representing the Type.EVENT
   */
  public void setEventId(int value)
  {
	  _bbAttributes.setInteger("EventId", value);
  }
  
  /**
   * getTargetUserId - returns TARGET_USER_ID
   * @return Id
   */
  protected Id getTargetUserId()
  {
    // Protected so that subclasses expose it under their own names, for example as the expelled
    // user.
    return _bbAttributes.getSafeId("TargetUserId");
  }

  /**
   * setTargetUserId - sets TARGET_USER_ID
   * @param Id representing userId of the target of the ArchiveEvent
   */
  protected void setTargetUserId(Id value)
  {
	  _bbAttributes.setId("TargetUserId", value);
  }
  
  /**
   * getTextArg - returns TEXT_ARG
   * @return string representing the textArgument of the ArchiveEvent
   */
  protected String getTextArg()
  {
    // Subclasses reuse this one text field for chat text, URLs, bookmark names, questions and
    // answers.
    return _bbAttributes.getSafeString("TextArg");
  }

  /**
   * setTextArg - sets TEXT_ARG
   * @param String
   */
  protected void setTextArg(String value)
  {
	  _bbAttributes.setString("TextArg", value);
  }

  /**
   * getParentEventId - returns PARENT_EVENT_ID
   * @return Integer representing the EventId of the ArchiveEvent parent object
   */
  protected int getParentEventId()
  {
    // getSafeInteger avoids unboxing null when no parent event was set.
    return _bbAttributes.getSafeInteger("ParentEventId");
  }

  /**
   * setParentEventId - sets PARENT_EVENT_ID
   * @param Id - the EventId of the ArchiveEvent parent object
   */
  protected void setParentEventId(int value)
  {
	  _bbAttributes.setInteger("ParentEventId", value);
  }
 /* (non-Javadoc)
  * @see blackboard.data.BbObject#getDataType()
  */
  public DataType getDataType()
  {
    // Subclasses do not override this, so every event subclass reports the base ArchiveEvent type.
    return ArchiveEvent.DATA_TYPE;
  }
}
