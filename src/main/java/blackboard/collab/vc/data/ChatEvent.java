package blackboard.collab.vc.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Date;

/**
 * Represents a archive event.Chat.
 */
public class ChatEvent extends ArchiveEvent {
	/**
	 * Changing this value breaks deserialization of instances serialized under the current one.
	 */
	private static final long serialVersionUID = -414319632695842358L;
	public static final DataType DATA_TYPE = new DataType(ChatEvent.class);

	/**
	 * Constructor for the "ChatEvent" ArchiveEvent
	 */
	public ChatEvent() {
	}
	/**
	 * Constructor for the "ChatEvent" ArchiveEvent
	 */
	public ChatEvent(Id SOURCE_USER_ID, Id ARCHIVE_ID, 
			Date timestamp, String text)
	{
		this.setSourceUserId(SOURCE_USER_ID);
		this.setArchiveId(ARCHIVE_ID);
		this.setTimestamp(timestamp);
		this.setEventType(Type.CHAT);
		// The chat message is kept in the shared TextArg attribute, which getText reads back.
		this.setTextArg(text);
	}
		
	/**
	 * getText - returns TEXT
	 * @return String - The TEXT of the chat ArchiveEvent 
	 */
	public String getText()
	{
		// Returns the shared TextArg attribute rather than a separate field.
		return this.getTextArg();
	}
  
	/**
	 * setText - sets TEXT
	 * @param String - the designated TEXT of the Chat ArchiveEvent
	 */
	public void setText(String value)
	{
		this.setTextArg(value);
	}
	
}
