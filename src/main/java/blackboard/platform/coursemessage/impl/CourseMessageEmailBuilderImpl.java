/*
 * Turns a stored course Message into a CourseMessageEmail holding the sender, all recipients, a
 * subject, the formatted body and the course and conversation identifiers used later to render and
 * address the mail. When the message has no subject, a localized default is built from the
 * sender's name and the course title.
 */
package blackboard.platform.coursemessage.impl;

import blackboard.data.message.Message;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.user.User;
import blackboard.platform.coursemessage.CourseMessageEmail;
import blackboard.platform.coursemessage.CourseMessageEmailBuilder;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;

import java.util.ArrayList;
import java.util.List;

public class CourseMessageEmailBuilderImpl implements CourseMessageEmailBuilder{

    public static final String RESOURCE_BUNDLE = "messaging";
    public static final String DEFAULT_SUBJECT = "ultra.message.email.defaultSubject";

    @Override
    public CourseMessageEmail build(Message message) throws MessageLoadingException {
        CourseMessageEmail email = new CourseMessageEmail();

        // The bundle must be set before the subject, because getEmailSubject reads it back from
        // the email to format a default subject.
        email.setBundle(BundleManagerFactory.getInstance().getBundle(RESOURCE_BUNDLE));
        email.setFrom(message.getFrom());
        email.setTo(getAllRecipients(message));
        email.setSubject(getEmailSubject(message, email.getBundle()));
        email.setMessageBody(message.getBody().getFormattedText());

        email.setConversationExternalId(message.getConversationId());
        email.setCourseExternalId(message.getBox().getCourse().getId().toExternalString());
        email.setCourseName(message.getBox().getCourse().getDisplayTitle());

        return email;
    }

    /**
     * Joins the To, Cc and Bcc lists in that order without removing duplicates, so a user on two
     * lists appears twice.
     */
    public List<User> getAllRecipients(Message message) throws MessageLoadingException {
        ArrayList<User> recipients = new ArrayList<>();
        recipients.addAll(message.getToList());
        recipients.addAll(message.getCcList());
        recipients.addAll(message.getBccList());

        return recipients;
    }

    public String getEmailSubject(Message message, BbResourceBundle bundle) {
        String messageSubject = message.getSubject();
        
        // Only a null subject triggers the default.
        if (messageSubject == null) {
            messageSubject = getDefaultSubject(message, bundle);
        }

        return messageSubject;
    }

    public String getDefaultSubject(Message message, BbResourceBundle bundle) {
        BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
        // The bundle text receives two arguments: the sender's name in the current locale's
        // default name format, then the course display title.
        String formattedSubject = bundle.getString(DEFAULT_SUBJECT, locale.formatName(message.getFrom(), BbLocale.Name.DEFAULT), message.getBox().getCourse().getDisplayTitle());

        return formattedSubject;
    }
    
}
