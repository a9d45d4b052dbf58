package blackboard.platform.plugin.messagequeue;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserEmailView;
import blackboard.platform.email.EmailUserLoaderUtil;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.EmailUtil;
import blackboard.util.GeneralUtil;
import blackboard.util.IOUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.internet.InternetAddress;

/**
 * Sends an email notification to the user regarding the installation status of a building block. An error attachment
 * is added to the email if the plug-in installation failed.
 */
public class PlugInEmailUtil
{

  private final PlugInEmailInfo _emailInfo;

  public PlugInEmailUtil(PlugInEmailInfo emailInfo)
  {
    _emailInfo = emailInfo;
  }

  /**
   * Sends email notification to the owner of the plug-in installer.
   */
  public void sendBbEmail()
  {
    // Every failure, including a recipient load error, is only logged so that the notification
    // never breaks the caller.
    try
    {
      EmailUtil.sendEmail(getFrom(), getRecipients(), null, null, getEmailSubject(), getEmailBody(),
          getEmailAttachments());
    }
    catch (Exception exp)
    {
      LogServiceFactory.getInstance().logError("Unable to send email notification to user.", exp);
    }
  }

  /**
   * Returns the System Admin's Designated Email Address
   * 
   * @return System Admin's Designated Email Address, null if it cannot be loaded.
   */
  private InternetAddress getFrom()
  {
    try
    {
      return EmailUserLoaderUtil.loadSystemAdminDesignateInternetAddress();
    }
    catch (Exception exp)
    {
      // Any failure is turned into a null sender, which EmailUtil then receives.
      return null;
    }
  }

  /**
   * Returns a list of {@link UserEmailView} to containing Id's and Email addresses of Users to whom this email should
   * be sent.
   * 
   * @return List of {@link UserEmailView} containing User Id's and Email addresses
   * @throws PersistenceException
   */
  private List<UserEmailView> getRecipients() throws PersistenceException
  {
    User user = UserDbLoader.Default.getInstance().loadById(_emailInfo.getUserId());

    List<UserEmailView> emailView = new ArrayList<UserEmailView>();
    // Exactly one recipient: the user whose Id is in the email info.
    emailView.add(new UserEmailView(user));

    return emailView;
  }

  /**
   * Returns the subject line for the email.
   * 
   * @return Email Subject line
   */
  private String getEmailSubject()
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("plugin");

    String subject = bundle.getString("install.plugin.success.email.subject", _emailInfo.getPluginVendor(), _emailInfo
        .getPluginHandle(), _emailInfo.getPluginVerison());

    // The failure subject replaces the success one whenever any exception was recorded.
    if (_emailInfo.hasError())
    {
      subject = bundle.getString("install.plugin.fail.email.subject", _emailInfo.getPluginVendor(), _emailInfo
          .getPluginHandle(), _emailInfo.getPluginVerison());
    }

    return subject;
  }

  /**
   * Returns the contents for the email body.
   * 
   * @return Email Body
   */
  private String getEmailBody()
  {
    StringWriter buffer = new StringWriter();
    PrintWriter body = new PrintWriter(buffer);

    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("plugin");

    String messageContentHeader = bundle.getString("install.plugin.email.message.content.header", _emailInfo
        .getPluginVendor(), _emailInfo.getPluginHandle(), _emailInfo.getPluginVerison());

    body.println(messageContentHeader);
    body.println();

    // Messages come out in the order stored, which is newest first.
    for (String messageContent : _emailInfo.getMessages())
    {
      body.println(messageContent);
    }

    body.println();

    if (_emailInfo.hasError())
    {
      String additionalMessageContent = bundle.getString("install.plugin.fail.email.message.content.additional");
      body.println(additionalMessageContent);
    }

    return buffer.toString();
  }

  /**
   * Returns the error attachment that are associated with the email.
   * 
   * @return List of attachments associated with the post Installation process.
   */
  private List<File> getEmailAttachments()
  {
    // No need to send an email attachment if there is no error during
    // installation process
    if (!_emailInfo.hasError())
    {
      // An empty list, not null, when the install succeeded.
      return Collections.emptyList();
    }

    List<File> attachments = new ArrayList<File>();
    PrintWriter pw = null;

    try
    {
      String timestamp = GeneralUtil.logFileTimeStamp();
      // Vendor, handle, version and the timestamp make the name readable and unlikely to clash
      // inside the temp directory.
      String fileName = "Error_" + _emailInfo.getPluginVendor() + "-" + _emailInfo.getPluginHandle() + "-"
          + _emailInfo.getPluginVerison() + "_" + timestamp + ".txt";

      File logFile = new File(getLocalTempDirectory(), fileName);
      // Returns null, not an empty list, if the file already exists or cannot be created.
      if (!logFile.createNewFile())
        return null;

      pw = new PrintWriter(logFile);
      for (Exception exp : _emailInfo.getExceptionList())
      {
        exp.printStackTrace(pw);
        // Flushing after each trace makes the file length below reflect what was written.
        pw.flush();
      }

      // A file that is still empty after writing is left out of the attachments.
      if (logFile.length() > 0)
        attachments.add(logFile);
    }
    catch (Exception exp)
    {
      LogServiceFactory.getInstance().logError("Exception occured while creating a temporary log file", exp);
    }
    finally
    {
      // Runs on every path, including when the PrintWriter was never opened.
      IOUtil.silentClose(pw);
    }

    return attachments;
  }

  /**
   * Protected so a subclass can supply another directory.
   */
  protected File getLocalTempDirectory() throws FileSystemException
  {
    return FileSystemServiceFactory.getInstance().getUniqueLocalTempDirectory();
  }
}
