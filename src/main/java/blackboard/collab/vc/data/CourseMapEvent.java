package blackboard.collab.vc.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Date;

/**
 * Represents a ArchiveEvent.CourseMap.
 */
public class CourseMapEvent extends ArchiveEvent {
	/**
	 * Changing this value breaks deserialization of instances serialized under the current one.
	 */
	private static final long serialVersionUID = -7557647190704333616L;
	public static final DataType DATA_TYPE = new DataType(CourseMapEvent.class);

	/**
	 * Constructor for the CourseMapEvent
	 */
	public CourseMapEvent()
	{
	}

	/**
	 * Constructor for the CourseMapEvent
	 * @param SOURCE_USER_ID
	 * @param ARCHIVE_ID
	 * @param timestamp
	 * @param url
	 */
	public CourseMapEvent(Id SOURCE_USER_ID, Id ARCHIVE_ID, 
			Date timestamp, String url)
	{
		this.setSourceUserId(SOURCE_USER_ID);
		this.setArchiveId(ARCHIVE_ID);
		this.setTimestamp(timestamp);
		this.setEventType(Type.COURSE_MAP);
		// The URL is kept in the shared TextArg attribute, read back through getContentUrl.
		this.setTextArg(url);
	}
	
	/**
	 * getContentUrl - returns URL
	 * @return String - The blackboard URL of the requested content to be viewed 
	 */
	public String getContentUrl()
	{
		// Returns the shared TextArg attribute; no URL format is checked on read or write.
		return this.getTextArg();
	}
  
	/**
	 * setContentUrl - sets TEXT
	 * @param String blackboard URL of the content to be viewed
	 */
	public void setContentUrl(String value)
	{
		this.setTextArg(value);
	}	
}
