/*
 * Declares how a course message is turned into its e-mail form.
 */
package blackboard.platform.coursemessage;

import blackboard.data.message.Message;
import blackboard.data.message.MessageLoadingException;

public interface CourseMessageEmailBuilder
{
	public CourseMessageEmail build(Message message) throws MessageLoadingException;
}
