package blackboard.collab.vc.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Date;

/**
 * Represents a ArchiveEvent.AskQuestion.
 */
public class AskQuestionEvent extends ArchiveEvent {
	/**
	 * Changing this value breaks deserialization of instances serialized under the current one.
	 */
	private static final long serialVersionUID = 605388751944820686L;
	public static final DataType DATA_TYPE = new DataType(AskQuestionEvent.class);

	/**
	 * Constructor for the AskQuestionEvent
	 */
	public AskQuestionEvent()
	{
	}
	/**
	 * Constructor for the AskQuestionEvent
	 * @param SOURCE_USER_ID
	 * @param ARCHIVE_ID
	 * @param timestamp
	 * @param questionText
	 * @param questionId
	 */
	public AskQuestionEvent(Id SOURCE_USER_ID, Id ARCHIVE_ID, 
			Date timestamp, String questionText, int questionId)
	{
		this.setSourceUserId(SOURCE_USER_ID);
		this.setArchiveId(ARCHIVE_ID);
		this.setTimestamp(timestamp);
		this.setEventType(Type.ASK_QUESTION);
		this.setTextArg(questionText);
		// The question id is kept in EventId; a QuestionResponseEvent points back to it through
		// ParentEventId.
		this.setEventId(questionId);
	}
	
	/**
	 * getQuestionText - returns TEXT
	 * @return String - The TEXT or question being asked 
	 */
	public String getQuestionText()
	{
		return this.getTextArg();
	}
  
	/**
	 * setQuestionText - sets TEXT
	 * @param String - The question to be asked
	 */
	public void setQuestionText(String value)
	{
		this.setTextArg(value);
	}
	
	/**
	 * getQuestionId - returns QUESTION_ID
	 * @return Integer representing the QUESTION_ID
	 */
	public int getQuestionId()
	{
		// Question id and event id are the same attribute, so setting one changes the other.
		return this.getEventId();
	}

	/**
	 * setQuestionId - sets QUESTION_ID
	 * @param Integer QUESTION_ID
	 */
	public void setQuestionId(int value)
	{
		this.setEventId(value);
	}
	
}
