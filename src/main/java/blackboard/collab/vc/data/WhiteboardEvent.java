package blackboard.collab.vc.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Date;

/**
 * Represents a ArchiveEvent.Whiteboard.
 */
public class WhiteboardEvent extends ArchiveEvent {	
	/**
	 * Changing this value breaks deserialization of instances serialized under the current one.
	 */
	private static final long serialVersionUID = 8428836867474055830L;
	public static final DataType DATA_TYPE = new DataType(WhiteboardEvent.class);

	/**
	 * Constructor for the WhiteboardEvent
	 */
	public WhiteboardEvent()
	{
	}

	/**
	 * Constructor for the WhiteboardEvent
	 * @param SOURCE_USER_ID
	 * @param ARCHIVE_ID
	 * @param timestamp
	 * @param URL
	 */
	public WhiteboardEvent(Id SOURCE_USER_ID, Id ARCHIVE_ID, 
			Date timestamp, String URL)
	{
		this.setSourceUserId(SOURCE_USER_ID);
		this.setArchiveId(ARCHIVE_ID);
		this.setTimestamp(timestamp);
		this.setEventType(Type.WHITEBOARD);
		// The image URL is kept in the shared TextArg attribute, read back through getImageUrl.
		this.setTextArg(URL);
	}

	/**
	 * getImageURL - returns URL
	 * @return String - The blackboard URL of the requested content to be viewed 
	 */
	public String getImageUrl()
	{
		// Returns the shared TextArg attribute; no URL format is checked on read or write.
		return this.getTextArg();
	}
  
	/**
	 * setImageURL - sets URL
	 * @param String blackboard URL of the content to be viewed
	 */
	public void setImageUrl(String value)
	{
		this.setTextArg(value);
	}	
}
