package blackboard.collab.vc.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Date;

/**
 * Represents a ArchiveEvent.GroupBrowser.
 */
public class GroupBrowserEvent extends ArchiveEvent {
	/**
	 * Changing this value breaks deserialization of instances serialized under the current one.
	 */
	private static final long serialVersionUID = 8208205315551811982L;
	public static final DataType DATA_TYPE = new DataType(GroupBrowserEvent.class);

	/**
	 * Constructor for the GroupBrowserEvent
	 */
	public GroupBrowserEvent()
	{
	}

	/**
	 * Constructor for the GroupBrowserEvent
	 * @param SOURCE_USER_ID
	 * @param ARCHIVE_ID
	 * @param timestamp
	 * @param contentUrl
	 */
	public GroupBrowserEvent(Id SOURCE_USER_ID, Id ARCHIVE_ID, 
			Date timestamp, String contentUrl)
	{
		this.setSourceUserId(SOURCE_USER_ID);
		this.setArchiveId(ARCHIVE_ID);
		this.setTimestamp(timestamp);
		this.setEventType(Type.GROUP_BROWSER);
		// The URL is kept in the shared TextArg attribute, read back through getUrl.
		this.setTextArg(contentUrl);
	}

	/**
	 * getURL - returns URL
	 * @return String - The URL of the GroupBrowser ArchiveEvent 
	 */
	public String getUrl()
	{
		// Returns the shared TextArg attribute; no URL format is checked on read or write.
		return this.getTextArg();
	}
  
	/**
	 * setURL - sets URL
	 * @param URL string for the GroupBrowser ArchiveEvent
	 */
	public void setUrl(String url)
	{
		this.setTextArg(url);
	}	
}
