package blackboard.ls.ews;

import blackboard.data.user.User;
import blackboard.platform.email.BbMail;

import java.io.File;
import java.util.List;

/**
 * Provides message data for the Early Warning System notification module.
 *
 */
public interface EwsMessenger {

    /**
     * Gets the list of file attachments.
     *
     * @return attachments to be mailed out. 
     */
    List<File> getAttachments();

    /**
     * Sets the list of file attachments.
     *
     * @param attachments
     *        List of file attachments to be mailed out.
     */
    void setAttachments(List<File> attachments);

    /**
     * Gets a list of external email addresses.
     *
     * @return the external addresses.
     */
    List<String> getExternals();

    /**
     * Sets a list of external email addresses.
     *
     * @param externalAddresses
     *        The external addresses.
     */
    void setExternals(List<String> externalAddresses);

    /**
     * Gets the text of the message to mail.
     *
     * @return text of the message to mail.
     */
    String getMessageText();

    /**
     * Sets the text of the message to mail.
     *
     * @param text
     *        Text of the message to mail.
     */
    void setMessageText(String text);

    /**
     * Gets course id of the sender.
     * @return course id
     */
    String getCourseId();

    /**
     * Sets course id of the sender.
     */
    void setCourseId(String courseId);

    /**
     * Gets list of recipients of the mail.
     * @return recipients
     */
    List<User> getRecipients();

    /**
     * Sets list of recipients of the mail.
     */
    void setRecipients(List<User> recipients);

    /**
     * Gets sender
     * @return sender
     */
    User getSender();

    /**
     * Sets sender
     */
    void setSender(User sender);

    /**
     * Gets if receipt option is set.
     * @return sendReceiptEnabled setting
     */
    boolean isSendReceipt();

    /**
     * Sets if receipt option is set
     */
    void setSendReceipt(boolean sendReceipt);

    /**
     * Gets the subject to email.
     *
     * @return subject without content
     */
    String getSubject();

    /**
     * Sets the subject to email
     *
     * @param subject
     *        The subject without content
     */
    void setSubject(String subject);

    /**
     * Gets the list of {@link Exception}s that were generated while sending the message.
     */
    List<Exception> getExceptionList();

    /**
     * Sets the list of {@link Exception}s generated while sending the message.
     */
    void setExceptionList(List<Exception> exceptionList);

    /**
     * Gets the message as a {@link blackboard.platform.email.BbMail}.
     */
    BbMail getMailer();

    /**
     * Sets the message as a {@link blackboard.platform.email.BbMail}.
     * @param mailer the mailer
     */
    void setMailer(BbMail mailer);

}
