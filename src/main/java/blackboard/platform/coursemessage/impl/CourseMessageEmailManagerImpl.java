/*
 * Sends a course message as one email. The builder collects the message data, the template
 * renderer turns it into the body, and the mail is sent from the system admin designate address
 * shown under the course name. Building must come first, since rendering and addressing both read
 * the built CourseMessageEmail.
 */
package blackboard.platform.coursemessage.impl;

import blackboard.data.ValidationException;
import blackboard.data.message.Message;
import blackboard.data.message.MessageLoadingException;
import blackboard.platform.coursemessage.CourseMessageEmail;
import blackboard.platform.coursemessage.CourseMessageEmailBuilderFactory;
import blackboard.platform.coursemessage.CourseMessageEmailManager;
import blackboard.platform.coursemessage.ForcedEmailTemplateRendererFactory;
import blackboard.platform.email.BbMail;
import blackboard.platform.email.BbMailManagerFactory;
import blackboard.platform.email.EmailUserLoaderUtil;

import java.io.UnsupportedEncodingException;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

public class CourseMessageEmailManagerImpl implements CourseMessageEmailManager{

	@Override
	public void publishEmail(Message message) throws MessageLoadingException, 
	UnsupportedEncodingException, MessagingException, ValidationException {

		BbMail email = BbMailManagerFactory.getInstance().createMessage();

		CourseMessageEmail courseMessageEmail = CourseMessageEmailBuilderFactory.getInstance().build(message);

		String renderedEmailBody = ForcedEmailTemplateRendererFactory.getInstance().render(courseMessageEmail);

		InternetAddress aliasedAddress = EmailUserLoaderUtil.loadSystemAdminDesignateInternetAddress();
		// Only the display name changes, so the mail appears to come from the course while using
		// the system address.
		aliasedAddress.setPersonal(courseMessageEmail.getCourseName());

		email.setFrom(aliasedAddress);
		// Every recipient goes on Bcc and no To address is set, so recipients do not see one
		// another.
		courseMessageEmail.getTo().forEach(user -> email.addBcc(user.getEmailAddress()));
		email.setSubject(courseMessageEmail.getSubject());
		email.setBody(renderedEmailBody);

		email.send();
	}


}
