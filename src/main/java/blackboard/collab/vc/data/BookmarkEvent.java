package blackboard.collab.vc.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Date;

/**
 * Represents a ArchiveEvent.Bookmark.
 */
public class BookmarkEvent extends ArchiveEvent {
	/**
	 * Changing this value breaks deserialization of instances serialized under the current one.
	 */
	private static final long serialVersionUID = 4955405777474134340L;
	public static final DataType DATA_TYPE = new DataType(BookmarkEvent.class);

	/**
	 * Constructor for the "BookmarkEvent" ArchiveEvent
	 */
	public BookmarkEvent()
	{
	}
	
	/**
	 * Constructor for the "BookmarkEvent" ArchiveEvent
	 */
	public BookmarkEvent(Id SOURCE_USER_ID, Id ARCHIVE_ID, 
			Date timestamp, String bookmarkName)
	{
		this.setSourceUserId(SOURCE_USER_ID);
		this.setArchiveId(ARCHIVE_ID);
		this.setTimestamp(timestamp);
		this.setEventType(Type.BOOKMARK);
		// The bookmark name is kept in the shared TextArg attribute.
		this.setTextArg(bookmarkName);
	}
	
	/**
	 * getBookmarkName - returns NAME
	 * @return String - the designated name of the Bookmark ArchiveEvent
	 */
	public String getBookmarkName()
	{
		// Returns the shared TextArg, so it holds whatever any setter last wrote there.
		return this.getTextArg();
	}
  
	/**
	 * setBookmarkName - sets NAME
	 * @param String - the designated name of the Bookmark ArchiveEvent
	 */
	public void setBookmarkName(String value)
	{
		this.setTextArg(value);
	}
	
}
