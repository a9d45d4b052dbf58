package blackboard.platform.coursemessage;

import blackboard.data.ValidationException;
import blackboard.data.message.Message;
import blackboard.data.message.MessageLoadingException;

import java.io.UnsupportedEncodingException;

import javax.mail.MessagingException;

/**
 * An interface used to declare a manager service that handles e-mail-specific messages
 * for conversations.
 *
 */
public interface CourseMessageEmailManager
{
	/**
	 * Publish the e-mail copy of a Message.
	 *
     * @param message
	 */
	public void publishEmail(Message message) 
	throws MessageLoadingException, 
	UnsupportedEncodingException, 
	MessagingException,
	ValidationException;
}
