package blackboard.platform.email;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserEmailView;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.ValidationUtility;
import blackboard.util.BbFileEncoding;
import blackboard.util.EmailUtil;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;
import blackboard.util.XSSUtil;

import com.google.common.annotations.VisibleForTesting;
import com.sun.mail.smtp.SMTPAddressFailedException;
import com.sun.mail.smtp.SMTPMessage;
import com.sun.mail.smtp.SMTPSendFailedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.joda.time.DateTime;

public class BbMail
{
  /**
   * System registry key holding the time the SMTP server settings were last updated.
   */
  protected static final String SMTP_SETTINGS_UPDATED_TS_KEY = "smtpserver_settings_updated_ts";

  protected static final String DEFAULT_ENCODING = "UTF-8";
  private static final int RESEND_ATTEMPTS = 3;
  private static final int DEFAULT_MAX_HEADER = 32 * 1024;
  private static final int DEFAULT_MAX_RECIPIENTS_PER_MSG = 100;

  private final RecipientManager _toRM;
  private final RecipientManager _ccRM;
  private final RecipientManager _bccRM;

  private final BbResourceBundle _emailBundle;    // email bundle
  private final BbResourceBundle _commonBundle; // common bundle
  private String _encoding = DEFAULT_ENCODING;    // email encoding

  protected String _msgText;
  private InternetAddress _from;
  protected String _subject;

  private List<BbMailAttachment> _attachments;

  private boolean _isSent;    // were all emails validated/sent

  private boolean _bccSender = true;    //copy the sender as a bcc recipient

  /**
   * Alais is the name to be used for the recipient.  An example is "Coaches",
   * to be used when the list has many many recipients.
   */
  private String _recipientAlias;

  /**
   * Alias to be used as a prefix in the subject line.
   */
  private String _subjectAlias;

  /**
   * Flag that tells us if we should include the alias in the subject.
   */
  private boolean _includeAliasInSubject = true;

  private static Session SESSION = null;

  private final Log _log;

  private static ThreadPoolExecutor THREADPOOL = null;
  private static final String DEFAULT_MAX_THREADS = "10";
  private static final String DEFAULT_TRANSPORT_POOL_TIME_BETWEEN_EVICTION_RUNS_MILLIS = "60000";
  private static final String DEFAULT_TRANSPORT_POOL_MIN_EVICTABLE_IDLE_TIME_MILLIS = "5000";

  private static GenericObjectPool<Transport> TRANSPORTPOOL;

  /**
   * We use this for comparison on subsequent inits to determine if we need to init again. 
   */
  private static String LAST_INIT_TS_STR;
  
  private static synchronized void doInit() {
    String lastSettingsUpdatedTimeStr = SystemRegistryUtil.getPersistentString(SMTP_SETTINGS_UPDATED_TS_KEY, null);
    // If no settings timestamp exists yet, one is written now. This way later calls compare
    // against a stored value and do not rebuild the pools every time.
    if(StringUtil.isEmpty(lastSettingsUpdatedTimeStr)) {
      lastSettingsUpdatedTimeStr = forceReInit();
    }
    else if(StringUtil.notEmpty(LAST_INIT_TS_STR) && lastSettingsUpdatedTimeStr.equals(LAST_INIT_TS_STR)) {
      // We recently did this init. (LAST_INIT_TS_STR comes from a local static variable, not the system registry.)
      return;
    }
    
    LAST_INIT_TS_STR = lastSettingsUpdatedTimeStr;

    String maxThreadsStr = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.email.max.threads",
                                                                                   DEFAULT_MAX_THREADS);
    int maxThreads = Integer.parseInt(maxThreadsStr);
    // There are no core threads and the queue is synchronous, so tasks beyond maxThreads run on
    // the caller through CallerRunsPolicy rather than being queued. Idle threads end after one
    // second.
    THREADPOOL = new ThreadPoolExecutor(0, maxThreads, 1, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                                        new ThreadPoolExecutor.CallerRunsPolicy());

    String timeBetweenEvictionRunsMillisStr =
        ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.email.connection.pool.time.between.eviction.runs",
                                                                DEFAULT_TRANSPORT_POOL_TIME_BETWEEN_EVICTION_RUNS_MILLIS);
    int timeBetweenEvictionRunsMillis = Integer.parseInt(timeBetweenEvictionRunsMillisStr);
    String minEvictableIdleTimeMillisStr = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.email.connection.pool.min.evictable.idle.time",
                                                                                                   DEFAULT_TRANSPORT_POOL_MIN_EVICTABLE_IDLE_TIME_MILLIS);
    int minEvictableIdleTimeMillis = Integer.parseInt(minEvictableIdleTimeMillisStr);
    GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
    // Negative limits leave the transport pool unbounded in both idle and total size. Eviction
    // alone trims idle connections.
    poolConfig.setMaxIdle(-1);
    poolConfig.setMinIdle(0);
    poolConfig.setMaxTotal(-1);
    poolConfig.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
    poolConfig.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);

    Properties props = new Properties();
    String smtpHost = EmailUtil.getSmtpHost();
    props.put("mail.smtp.host", smtpHost);
    props.put("mail.smtp.port", EmailUtil.getSmtpPort("25"));
    props.put("mail.transport.protocol", "smtp");
    // Both timeouts are 30,000 ms, so a hung SMTP server blocks a sending thread for at most about
    // 30 seconds per operation.
    props.put("mail.smtp.timeout", 30 * 1000);              //30 seconds to time out on read operations
    props.put("mail.smtp.connectiontimeout", 30 * 1000);    //30 seconds for connecting to the socket
    SESSION = Session.getInstance(props, EmailUtil.setSMTPAuthEncryptionProperties(props));
    
    String strDebug = SystemRegistryUtil.getPersistentString(SystemRegistryUtil.SystemInfoRegistryKey.email_debug.name(), "");
    if (strDebug.equalsIgnoreCase("true"))
    {
      SESSION.setDebug(true);
      try
      {
        SESSION.setDebugOut(getDebugOut());
      }
      catch (Exception e1)
      {
        // Ignore error when setting debug out if we can't get it set. Can still see DEBUG messages in the logs
      }
    }
    //Create the transport connection pool for the session in a privileged block.
    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        public Object run() throws KeyNotFoundException, PersistenceException
        {
          // The pool is replaced but the old one is not closed. Its transports remain with whoever
          // still holds a reference.
          TRANSPORTPOOL = new GenericObjectPool<Transport>(new TransportFactory(SESSION), poolConfig);
          return null;
        }
      });
    }
    catch(PrivilegedActionException e)
    {
      Throwable rootCause = e.getCause();
      //if we got some exception in the creation of the pool we might as well stop everything.
      LogServiceFactory.getInstance().getDefaultLog().logError("Error initializing transport pool: " + rootCause);
      // Failure to build the pool is fatal to the constructor. No BbMail can be created until the
      // init succeeds.
      throw new RuntimeException(e);
    }
  }

  /**
   * Create a BbMail that uses the default reply-to and email encoding addresses.
   */
  BbMail()
  {
    doInit();
    _toRM = new RecipientManager();
    _ccRM = new RecipientManager();
    _bccRM = new RecipientManager();
    _emailBundle = BundleManagerFactory.getInstance().getBundle("email");
    _commonBundle = BundleManagerFactory.getInstance().getBundle("common");
    _encoding = AddressUtil.getCustomEncoding();

    Log log = LogServiceFactory.getInstance().getConfiguredLog("bbmail");
    if(null == log) {
      _log = LogServiceFactory.getInstance().getDefaultLog();
    }
    else {
      _log = log;
    }
    // THREADPOOL is always set by doInit before this point, either now or on an earlier call.
    _log.logDebug("BBmail() threads=" + THREADPOOL.getMaximumPoolSize());
  }

  /**
   * Set a flag indicating that the SMTP server settings have been updated since
   * Bbmail was last inited.
   */
  public static String forceReInit() {
    String nowStr = new DateTime().toString();
    SystemRegistryUtil.setString(SMTP_SETTINGS_UPDATED_TS_KEY, nowStr);
    return nowStr;
  }
  
  public void setEncoding(String encoding)
  {
    if (StringUtil.isEmpty(encoding))
    {
      return;
    }
    _encoding = encoding.trim();
  }

  /**
   * Set the sender address and personal name (if provided).
   *
   * @param from the email address to use
   */
  public void setFrom(String from)
  {
    if (StringUtil.isEmpty(from))
    {
      return;
    }
    try
    {
      _from = new InternetAddress(from.trim());
    }
    catch (AddressException e)
    {
      //string can't be parsed into an InternetAddress suject to handle this silently.
    }
  }

  /**
   * Set the sender address.
   *
   * @param from the email address to use
   */
  public void setFrom(InternetAddress from)
  {
    _from = from;
  }

  /**
   * Set the sender address using the given user.
   *
   * @param fromUser the user who will be reply-to
   */
  public void setFrom(User fromUser)
  {
    try
    {
      _from = AddressUtil.getValidAddressWithName(fromUser);
    }
    catch (AddressException e)
    {
      //string can't be parsed into an InternetAddress suject to handle this silently.
    }
  }

  /**
   * Get the alias that should be used for the recipient, in place of
   * the normal email address notation.
   */
  private String getRecipientAlias()
  {
    return _recipientAlias;
  }

  public void setRecipientAlias(String recipientAlias)
  {
    _recipientAlias = recipientAlias;
  }

  /**
   * Get the alias that should be used for the prefix in the subject line.
   */
  private String getSubjectAlias()
  {
    return _subjectAlias;
  }

  public void setSubjectAlias(String subjectAlias)
  {
    _subjectAlias = subjectAlias;
  }


  public void setTo(List<String> to)
  {
    _toRM.setEmails(to);
  }

  public void addToUsers(List<UserEmailView> users)
  {
    _toRM.addUsers(users);
  }

  public void setTo(String to)
  {
    _toRM.setEmail(null);
    // Addresses may be separated by commas, spaces or semicolons. Display names that contain
    // spaces are split into separate tokens.
    StringTokenizer stTo = new StringTokenizer(to, ", ;");
    while (stTo.hasMoreTokens())
    {
      String token = stTo.nextToken().trim();
      if (!token.equals(""))
      {
        addTo(token);
      }
    }
  }

  public void setCc(List<String> cc)
  {
    _ccRM.setEmails(cc);
  }

  public void addCcUsers(List<UserEmailView> users)
  {
    _ccRM.addUsers(users);
  }

  public void setCc(String cc)
  {
    _ccRM.setEmail(null);
    StringTokenizer stCc = new StringTokenizer(cc, ", ;");
    while (stCc.hasMoreTokens())
    {
      String token = stCc.nextToken().trim();
      if (!token.equals(""))
      {
        addCc(token);
      }
    }
  }

  public void setBcc(List<String> bcc)
  {
    _bccRM.setEmails(bcc);
  }

  public void addBccUsers(List<UserEmailView> users)
  {
    _bccRM.addUsers(users);
  }

  public void setBcc(String bcc)
  {
    _bccRM.setEmail(null);
    StringTokenizer stBcc = new StringTokenizer(bcc, ", ;");
    while (stBcc.hasMoreTokens())
    {
      String token = stBcc.nextToken().trim();
      if (!token.equals(""))
      {
        addBcc(token);
      }
    }
  }

  /**
   * Removing from the list while iterating over it throws ConcurrentModificationException once a
   * match is found and iteration continues. The empty catch swallows it, so the bcc list is still
   * added afterwards.
   */
  public void addBccUsersExcludingSender(User sender, List<UserEmailView> users)
  {
    try
    {
      for (UserEmailView u : users)
      {
        if (u.getUserName().equals(sender.getUserName()))
        {
          users.remove(u);
        }
      }
    }
    catch (Exception e)
    {
    }
    _bccRM.addUsers(users);
  }

  /**
   * The sender is copied as a bcc recipient by default.  Call
   * this method if you do not want the sender to also receive an email.
   */
  public void doNotBccSender()
  {
    _bccSender = false;
  }

  public void setSubject(String subject)
  {
    if (StringUtil.isEmpty(subject))
    {
      _subject = "";
      return;
    }
    _subject = subject.trim();
  }

  public void setBody(String body)
  {
    _msgText = body;
  }

  /**
   * Use this method to set the body of the email with a trusted,
   * well formed HTML body. For security reasons and good practice,
   * the email originating from free form user entry must be
   * formatted by TextFormat.
   * @param body the trusted HTML text to set
   */
  public void setBodyTrusted(String body)
  {
    _msgText = body;
  }

  public void addTo(String to)
  {
    _toRM.addEmail(to);
  }

  private void addCc(String cc)
  {
    _ccRM.addEmail(cc);
  }

  public void addBcc(String bcc)
  {
    _bccRM.addEmail(bcc);
  }

  public void addAttachment(String attachmentPath)
  {
    addAttachment(attachmentPath, null);
  }

  public void addAttachment(String attachmentPath, String attachmentName)
  {
    addAttachment(attachmentPath, attachmentName, null);
  }

  public void addAttachment(String attachmentPath, String attachmentName, String cid)
  {
    if (StringUtil.isEmpty(attachmentPath))
    {
      return;
    }

    if (_attachments == null)
    {
      _attachments = new ArrayList<BbMailAttachment>();
    }
    BbMailAttachment newAttachment = null;
    if (StringUtil.isEmpty(attachmentName))
    {
      newAttachment = new BbMailAttachment(attachmentPath.trim());
    }
    else
    {
      newAttachment = new BbMailAttachment(attachmentPath.trim(), attachmentName.trim());
    }

    if(StringUtil.notEmpty(cid))
    {
      newAttachment.setCid(cid);
    }

    _attachments.add(newAttachment);
  }

  /**
   * Gets the dummy 'from' address, taken from the system registry or built
   * from the frontend host name, falling back to a default address.
   */
  String getDummyAddress()
  {
    String dummyAddress = SystemRegistryUtil.
        getPersistentString(SystemRegistryUtil.SystemInfoRegistryKey.from_dummy_address.name(), "do-not-reply@mailer.example");

    if (StringUtil.isEmpty(dummyAddress))
    {
      dummyAddress = "do-not-reply@mailer.example";
    }

    if (!dummyAddress.contains("@"))
    {
      String addressDomain =
          ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.frontend.fullhostname");
      //strip off www
      String www = "www.";
      if (addressDomain.startsWith(www))
      {
        addressDomain = addressDomain.substring(www.length());
      }
      dummyAddress = dummyAddress + "@" + addressDomain;
    }

    //make sure the address is valid.  It could be defined as a
    //sysreg key or constructed from the address.
    if (!ValidationUtility.isValidEmail(dummyAddress))
    {
      dummyAddress = "do-not-reply@mailer.example";
    }

    return dummyAddress;
  }


  /**
   * Gets the date-time string of the last time this was inited. We compare this to the check time. 
   */
  @VisibleForTesting
  protected String getLastInitedDateTime() {
    return LAST_INIT_TS_STR;
  }
  
  /**
   * Schedules the email to be sent if threads are available.  If not, then
   * send the email in the context of the calling thread.
   */
  public void sendAsync(final AsyncEmailExceptionHandler handler)
  {
    THREADPOOL.execute(new Runnable()
    {
      public void run()
      {
        try
        {
          send();
        }
        catch (UnsupportedEncodingException | MessagingException | ValidationException e)
        {
          handler.handleException(e);
        }

      }
    });
  }

  /**
   * Validates the list of 'to, cc, and bcc' recipients that were selected
   * during construction of the message and sends
   * out the email if validation passes.  If validation fails, no emails
   * are sent out.
   * <p>
   * Use getSentUsers() or getSentEmailsAddresses()
   * to verify which recipients were actually sent.
   *
   * @throws UnsupportedEncodingException if an attachment could not be encoded
   * @throws MessagingException if the message could not be built or sent
   * @throws ValidationException if no valid recipients for the email
   */
  public void send()
      throws UnsupportedEncodingException, MessagingException, ValidationException
  {
    sendAndReturnMimeMessage();
  }

  /**
   * Return the mime message that was sent
   * @return MimeMessage
   */
  public MimeMessage sendAndReturnMimeMessage()
      throws UnsupportedEncodingException, MessagingException, ValidationException
  {

    try
    {
      // A missing or invalid sender stops the send before any message is built.
      EmailUtil.validate(_from);
    }
    catch (Exception e)
    {
      throw new ValidationException(_emailBundle.getString("error.email.reset.email.address"), e);
    }

    //use the session and content details to create the mime message
    SMTPMessage msg = createMimeMessage();
    
    // The override is on unless the registry holds something other than "true". When on, the dummy
    // address is the From and the real sender becomes Reply-To, so the sending domain matches the
    // server.
    boolean dmarcOverride = SystemRegistryUtil.getPersistentString(SystemRegistryUtil.SystemInfoRegistryKey.from_dmarc_override.name(),"true").equals("true") ? true :false;
    if(dmarcOverride) {
      InternetAddress ia = new InternetAddress(getDummyAddress());

      if (StringUtil.notEmpty(AddressUtil.getCustomEncoding()))
      {
        ia.setPersonal(_from.getPersonal(), AddressUtil.getCustomEncoding());
      }
      else
      {
        // Without a custom encoding, the sender's personal name is used, or the institution name
        // if that name is absent.
        ia.setPersonal(StringUtil.valueOf(_from.getPersonal(),
                          ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.inst.name"))); 
      }
      msg.setFrom(ia);
      Address[] from = { _from };
      msg.setReplyTo(from);
    }else {
      msg.setFrom(_from);
    }

    //populate the body details and validate the message
    String subject = _subject;
    // The subject alias takes precedence over the recipient alias, and only one prefix is ever
    // added.
    if (_includeAliasInSubject)
    {
      if (StringUtil.notEmpty(getSubjectAlias()))
      {
        subject = _commonBundle.getString("common.pair.colon", getSubjectAlias(), _subject);
      }
      else if (StringUtil.notEmpty(getRecipientAlias()))
      {
        subject = _commonBundle.getString("common.pair.colon",  getRecipientAlias(), _subject);
      }
    }

    msg.setSubject(subject, _encoding);
    msg.setSentDate(new Date());

    buildMessageBody(msg);

    // Validation runs after the body is built, so a message with no valid recipients still costs
    // the MIME assembly before the ValidationException.
    validate();

    //send the mime message out on the wire, executing with a privilege that allows
    //the email java call to connect to a port for the SMTP communication
    Exception e = null;
    try
    {
      PrivilegedExceptionAction<Object> action = new PrivilegedExceptionAction<Object>()
      {
        public Object run() throws Exception
        {
          try
          {
            attemptSend( msg, RESEND_ATTEMPTS);
          }
          catch (Exception exc)
          {
            // Every failure is wrapped as a MessagingException, so the catch below can find one
            // through the root cause and rethrow it without further wrapping.
            throw new MessagingException("Failure during email send.", exc);
          }
          return null;
        }
      };

      AccessController.doPrivileged(action);

    }
    catch (Exception t)
    {
      e = t;
      MessagingException me = (MessagingException) ExceptionUtil.getRootCause(t, MessagingException.class);
      if (me != null)
      {
        throw me;
      }
      throw new MessagingException("An error occurred sending the email", t);
    }
    finally {
      // The message is marked sent even on failure, so getSentUsers and getSentEmailsAddresses
      // report the valid recipients whether or not delivery succeeded.
      _isSent = true;
      log(msg, e);
    }

    return msg;
  }
  
  private void log(MimeMessage msg, Exception e)
  {
    String successful =
        getUsersEmailString(getSentUsers()) + 
        getEmailString(getSentEmailsAddresses());
    String failed =
        getUsersEmailString(getFailedUsers()) +
        getEmailString(getFailedEmailAddressess());
        
    String successMsg = "email.log.success";
    String failureMsg = "email.log.fail";
    
    if(StringUtil.notEmpty(successful))
    {
      String statusMsg = successMsg;
      // When the send threw, the successful recipients are logged with the failure text, because
      // delivery to them is uncertain.
      if(null != e)
      {
        statusMsg = failureMsg;
      }
      String logmsg = _emailBundle.getString(statusMsg, getLogArgs(successful, msg));
      _log.logDebug(logmsg);
    }
    
    if(StringUtil.notEmpty(failed))
    {
      String logmsg = _emailBundle.getString(failureMsg, getLogArgs(failed, msg));
      _log.logDebug(logmsg);
    }
    
    if(null != e)
    {
      _log.logError(_emailBundle.getString("email.exception"), e);
    }
  }
  
  private String[] getLogArgs(String emails, MimeMessage msg)
  {
    StringBuilder from = new StringBuilder();
    try
    {
      // The From header normally holds exactly one address. Any parsing problem replaces the whole
      // list with the unavailable text.
      InternetAddress[] f = (InternetAddress[])msg.getFrom();
      for(InternetAddress element : f)
      {
        String ad = element.getAddress();
        if(StringUtil.notEmpty(ad))
        {
          from.append(ad);
          from.append("; ");
        }
      }
    }
    catch (Exception e)
    {
      from = new StringBuilder(_emailBundle.getString("email.email_unavailable"));
    }
    
    Date timestamp = null;
    try
    {
      timestamp = msg.getSentDate();
    }
    catch (Exception e)
    {
      timestamp = new Date();
    }
    
    String subject = null;
    try
    {
      subject = msg.getSubject();
    }
    catch (Exception e)
    {
      subject = _emailBundle.getString("email.subject_unavailable");
    }
    String locDate = LocaleManagerFactory.getInstance().getLocale().formatDate(timestamp);

    String msgId = "";
    try {
      msgId = msg.getMessageID();
    }
    catch (MessagingException e1) {
      msgId = _emailBundle.getString("email.log.msgId_unknown");
    }
    
    String[] args = {msgId, locDate, from.toString(), subject, emails};
    
    return args;
  }
  
  private String getUsersEmailString(List<UserEmailView> users)
  {
    StringBuilder result = new StringBuilder();
    for(UserEmailView user : users)
    {
      String email = user.getEmailAddress();
      if(StringUtil.notEmpty(email))
      {
        result.append(email);
      }

      BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
      String name = locale.formatName(user.getGivenName(), user.getMiddleName(), user.getFamilyName(),
                                      user.getTitle(), user.getOtherName(), user.getSuffix(),
                                      BbLocale.Name.SHORT);
      if(StringUtil.notEmpty(name))
      {
        result.append(' ').append(name);
      }
      result.append("; ");
    }
    return result.toString();
  }
  
  private String getEmailString(List<String> emails)
  {
    StringBuilder sb = new StringBuilder();
    Iterator<String> itr = emails.iterator();
    while(itr.hasNext())
    {
      String email = itr.next();
      if(StringUtil.notEmpty(email))
      {
        sb.append(email);
        sb.append("; ");
      }
    }
    return sb.toString();
  }
  
  public List<UserEmailView> getSentUsers()
  {
    List<UserEmailView> users = new ArrayList<UserEmailView>();
    if(_isSent)
    {
      users.addAll(_toRM.getValidUsers());
      users.addAll(_ccRM.getValidUsers());
      users.addAll(_bccRM.getValidUsers());
    }

    return users;
  }
  
  public List<String> getSentEmailsAddresses()
  {
    List<String> emails = new ArrayList<String>();
    if(_isSent)
    {
      emails.addAll(_toRM.getValidManualEmails());
      emails.addAll(_ccRM.getValidManualEmails());
      emails.addAll(_bccRM.getValidManualEmails());
    }
    
    return emails;
  }

  /**
   * Failed lists are reported whether or not a send happened, unlike the sent lists. The to list
   * returned is the base that cc and bcc are appended to.
   */
  public List<UserEmailView> getFailedUsers()
  {
    List<UserEmailView> users = _toRM.getFailedUsers();
    users.addAll(_ccRM.getFailedUsers());
    users.addAll(_bccRM.getFailedUsers());
    return users;
  }

  public List<String> getFailedEmailAddressess()
  {
    List<String> emails = _toRM.getFailedEmails();
    emails.addAll(_ccRM.getFailedEmails());
    emails.addAll(_bccRM.getFailedEmails());
    return emails;
  }

  private void attemptSend(MimeMessage msg, int retries) throws Exception
  {

    List<InternetAddress> to = _toRM.getValidAddresses();
    List<InternetAddress> cc = _ccRM.getValidAddresses();
    List<InternetAddress> bcc = _bccRM.getValidAddresses();
    if (_bccSender)
    {
      // The sender is added after the recipient managers return their lists. It is therefore
      // batched and sent, but never counted in the sent or failed results.
      bcc.add(_from);
    }

    //Limit the size of the headers.
    //Determine if batching should occur based on header length.
    //If unable to get max length from the configuration use 32k.
    int maxLength = getMaxHeaderLength();
    List<ArrayList<InternetAddress>> maxHeaderBatchedTo = getHeaderBatchedInternetAddresses(to, maxLength);
    List<ArrayList<InternetAddress>> maxHeaderBatchedCc = getHeaderBatchedInternetAddresses(cc, maxLength);
    List<ArrayList<InternetAddress>> maxHeaderBatchedBcc = getHeaderBatchedInternetAddresses(bcc, maxLength);
    int numBatchesBasedOnHeaderLength = Math.max(Math.max(maxHeaderBatchedTo.size(),maxHeaderBatchedCc.size()),
        maxHeaderBatchedBcc.size());

    //Determine if batching should occur based on the maximum number of allowed recipients per message.
    //If unable to get bbconfig.smtpserver.max.recipients.per.message from the configuration, use 100.
    int maxRecipients = getMaxRecipientsPerMsg();
    List<ArrayList<InternetAddress>> maxRecipientBatchedTo = new ArrayList<ArrayList<InternetAddress>>();
    List<ArrayList<InternetAddress>> maxRecipientBatchedCc = new ArrayList<ArrayList<InternetAddress>>();
    List<ArrayList<InternetAddress>> maxRecipientBatchedBcc = new ArrayList<ArrayList<InternetAddress>>();
    setRecipientListsBasedOnMaxRecipients(to, cc, bcc,
                                          maxRecipientBatchedTo, maxRecipientBatchedCc, maxRecipientBatchedBcc,
                                          maxRecipients);
    int numBatchesBasedOnRecipients = Math.max(Math.max(maxRecipientBatchedTo.size(), maxRecipientBatchedCc.size()),
                                               maxRecipientBatchedBcc.size());

    //The number of batches requried is the greater of (numBatchesBasedOnHeaderLength and numBatchesBasedOnMaxRecipients).
    int numBatches = numBatchesBasedOnHeaderLength > numBatchesBasedOnRecipients ?
        numBatchesBasedOnHeaderLength : numBatchesBasedOnRecipients;

    //Use the batched lists (maxHeader* or maxRecipient*) that generate the required number of batches.
    List<ArrayList<InternetAddress>> batchedTo =
        numBatches == numBatchesBasedOnHeaderLength ? maxHeaderBatchedTo : maxRecipientBatchedTo;
    List<ArrayList<InternetAddress>> batchedCc =
        numBatches == numBatchesBasedOnHeaderLength ? maxHeaderBatchedCc : maxRecipientBatchedCc;
    List<ArrayList<InternetAddress>> batchedBcc =
        numBatches == numBatchesBasedOnHeaderLength ? maxHeaderBatchedBcc : maxRecipientBatchedBcc;

    MessagingException exceptions = null;
    InternetAddress[] ia;
    // Each batch is sent on the same message object with its recipients replaced. A failure is
    // chained onto the first MessagingException and the loop carries on, so one bad batch does not
    // stop the later ones.
    for (int i = 0; i < numBatches; i++)
    {
      try
      {
        ia = getBatchedAddress(batchedTo, i);
        // A batch with no To addresses (for example a bcc-only batch) gets the group alias, the
        // bitbucket address or the sender as its To header, so every message carries a To.
        if(ia == null || ia.length == 0) {
          ia = getDefaultRecipient(getRecipientAlias(), _from);
        }
        msg.setRecipients(Message.RecipientType.TO, ia);
        msg.setRecipients(Message.RecipientType.CC, getBatchedAddress(batchedCc, i));
        msg.setRecipients(Message.RecipientType.BCC, getBatchedAddress(batchedBcc, i));

        attemptSendInner(msg, retries);
      }
      catch (MessagingException ex)
      {
        if (null == exceptions)
        {
          exceptions = ex;
        }
        else
        {
          exceptions.setNextException(ex);
        }
      }
    }

    // Throw the exception on to the caller.
    if (null != exceptions)
    {
      throw exceptions;
    }

  }

  private InternetAddress[] getBatchedAddress(List<ArrayList<InternetAddress>> batchedAddresses, int i)
  {
    InternetAddress[] addresses = null;
    if (batchedAddresses.size() > i)
    {
      addresses = new InternetAddress[batchedAddresses.get(i).size()];
      List<InternetAddress> tmp = batchedAddresses.get(i);
      addresses = tmp.toArray(addresses);
    }
    return addresses;
  }

  /**
   * Helper method for attemptSend so we can override it in unit tests.
   */
  protected void attemptSendInner(MimeMessage msg, int retries) throws Exception
  {
    // Sends are only made while retries is below 4. With the starting value of 3, exactly one send
    // pass happens.
    if (retries < 4)
    {
      try
      {
        sendMessage(msg);
      }
      catch (SendFailedException sfe)
      {
        // Examine the nested exception.
        Exception moreException = sfe.getNextException();
        if(moreException != null)
        {
          // If it is an smtp send address failure then rethrow it.
          if(SMTPAddressFailedException.class.equals(moreException.getClass()) ||
              SMTPSendFailedException.class.equals(moreException.getClass()))
          {
            throw moreException;
          }
        }

        // Process the send failure at the individual address-level.
        Address validunsent[] = sfe.getValidUnsentAddresses();
        Address invalid[] = sfe.getInvalidAddresses();
        if (invalid != null)
        {
          for (Address ia : invalid)
          {
            // The failed address is marked in all three managers because the exception does not
            // say which list it came from.
            _toRM.markInternetAddressFailed((InternetAddress)ia);
            _ccRM.markInternetAddressFailed((InternetAddress)ia);
            _bccRM.markInternetAddressFailed((InternetAddress)ia);
          }
        }
        if (validunsent != null && validunsent.length > 0)
        {
          List<InternetAddress> to = new ArrayList<InternetAddress>();
          List<InternetAddress> cc = new ArrayList<InternetAddress>();
          List<InternetAddress> bcc = new ArrayList<InternetAddress>();
          for (int i = 0; i < validunsent.length; i++)
          {
            InternetAddress temp = (InternetAddress)validunsent[i];
            // Unsent addresses are sorted back into to, cc or bcc by looking them up in each
            // manager's valid list. An address found in none of them, such as the added sender, is
            // dropped from the retry.
            if (_toRM.getValidAddresses().contains(temp))
            {
              to.add(temp);
            }
            else if (_ccRM.getValidAddresses().contains(temp))
            {
              cc.add(temp);
            }
            else if (_bccRM.getValidAddresses().contains(validunsent[i]))
            {
              bcc.add(temp);
            }
          }

          // Limit the number of retries.
          if (retries < RESEND_ATTEMPTS)
          {
            setRecipients(msg, to, Message.RecipientType.TO);
            setRecipients(msg, cc, Message.RecipientType.CC);
            setRecipients(msg, bcc, Message.RecipientType.BCC);
            attemptSend(msg, retries + 1);
          }
          else
          {
            // Bummer. We've got a persistently bad email address. We'll mark all the unsent
            // emais as failed and move along.
            for (Address ia : validunsent)
            {
              _toRM.markInternetAddressFailed((InternetAddress)ia);
              _ccRM.markInternetAddressFailed((InternetAddress)ia);
              _bccRM.markInternetAddressFailed((InternetAddress)ia);
            }
          }
        }
      }
    }
  }

  private SMTPMessage createMimeMessage()
  {
    SMTPMessage msg = new SMTPMessage(SESSION);
    // Partial sending lets valid recipients receive the message even when others are rejected. The
    // rejected ones come back in SendFailedException and are handled in attemptSendInner.
    msg.setSendPartial(true);
    return msg;
  }

  private void buildMessageBody(MimeMessage msg) throws MessagingException, UnsupportedEncodingException
  {
    Multipart alternativePart = new MimeMultipart("alternative");
    addMessageTextToMime(alternativePart);

    // With file attachments, the text/html alternative is wrapped as the first part of a mixed
    // multipart, and the files follow it.
    if (null != _attachments && ! _attachments.isEmpty())
    {
      Multipart mixedPart = new MimeMultipart("mixed");
      MimeBodyPart wrap = new MimeBodyPart();
      wrap.setContent(alternativePart);
      mixedPart.addBodyPart(wrap);

      addAttachmentsToMime(mixedPart, false);
      msg.setContent(mixedPart);
    }
    else
    {
      msg.setContent(alternativePart);
    }
  }

  private void addMessageTextToMime(Multipart mp) throws MessagingException, UnsupportedEncodingException
  {
    MimeBodyPart plaintextPart = new MimeBodyPart();
    // Line breaks written as "<br />" become CRLF before the tags are stripped, so the plain-text
    // part keeps the breaks.
    String plainText = _msgText == null ? "" : TextFormat.stripTags(_msgText.replaceAll("<br />", "\\\r\\\n"));
    plaintextPart.setText(plainText, _encoding);
    mp.addBodyPart(plaintextPart);

    MimeBodyPart htmlPart = new MimeBodyPart();
    htmlPart.setContent(XSSUtil.filter(TextFormat.format(_msgText, 2), false), "text/html; charset=" + _encoding);
    Multipart relatedPart = new MimeMultipart("related;type=\"text/html\"");
    relatedPart.addBodyPart(htmlPart);

    // Inline images (attachments with a cid) go into a related multipart with the HTML. Without
    // any inline images, the bare HTML part is used instead.
    if (addAttachmentsToMime(relatedPart, true))
    {
      MimeBodyPart relatedWrap = new MimeBodyPart();
      relatedWrap.setContent(relatedPart);
      mp.addBodyPart(relatedWrap);
    }
    else
    {
      mp.addBodyPart(htmlPart);
      relatedPart = null;
    }
  }

  /**
   * @param mp Multipart mail content
   * @param addInlineImages turns on or off adding the inline images
   * @return true if files are attached, false otherwise
   * @throws UnsupportedEncodingException if the file name cannot be encoded
   * @throws MessagingException when mail construction fails
   */
  private boolean addAttachmentsToMime(Multipart mp, boolean addInlineImages)
      throws UnsupportedEncodingException, MessagingException
  {
    boolean attachmentsAddedToMime = false;
    if (_attachments != null && !_attachments.isEmpty())
    {
      Iterator<BbMailAttachment> itr = _attachments.iterator();
      while (itr.hasNext())
      {
        BbMailAttachment bbAtt = itr.next();
        // Inline images are only added on the inline pass and other files only on the outer pass,
        // so no attachment is sent twice.
        if ((addInlineImages && StringUtil.isEmpty(bbAtt.getCid()))
            || (!addInlineImages && StringUtil.notEmpty(bbAtt.getCid())))
        {
          continue;
        }
        File file = new File(bbAtt.getFilePath());
        // Files that no longer exist are skipped without error.
        if (!file.exists())
        {
          continue;
        }

        String fileEncoding = _encoding;
        try
        {
          fileEncoding = FileUtil.detectFileEncoding(file);
        }
        catch (Exception e)
        {
          //if encoding could not be determined use email encoding
        }

        final BbFileEncoding bEncoding = BbFileEncoding.fromEncoding(fileEncoding);

        MimeBodyPart att = new MimeBodyPart();

        //build data source and insert the specific content type
        FileDataSource fds = new FileDataSource(file)
        {
          @Override
          public String getContentType()
          {
            // If nonstandard encoding type then add it to mime-type definition
            String contentType = super.getContentType();
            // UTF-16 files get their charset in the content type and base64 transfer encoding,
            // because their bytes are not safe as 7-bit text.
            if (bEncoding == BbFileEncoding.Utf16_BE || bEncoding == BbFileEncoding.Utf16_LE)
            {
              contentType += "; charset=" + bEncoding.toString();
            }
            return contentType;
          }
        };
        att.setDataHandler(new DataHandler(fds));

        // Set file name
        att.setFileName(MimeUtility.encodeText(XSSUtil.filter(bbAtt.getFileName(), true), _encoding, "Q"));

        // Last step set base64 encoding if nonstandard encoding specified
        if (bEncoding == BbFileEncoding.Utf16_BE || bEncoding == BbFileEncoding.Utf16_LE)
        {
          att.setHeader("Content-Transfer-Encoding", "base64");
        }

        if (StringUtil.notEmpty(bbAtt.getCid()))
        {
          att.setHeader("Content-ID", "<" + bbAtt.getCid() + ">");
        }

        mp.addBodyPart(att);
        attachmentsAddedToMime = true;
      }
    }

    return attachmentsAddedToMime;
  }

  private void validate() throws ValidationException
  {
    // Only the manual and user recipient lists count here. The bcc copy to the sender alone does
    // not make a message valid.
    boolean isToRecipient = _toRM.getValidAddresses().size() > 0;
    boolean isCcRecipient = _ccRM.getValidAddresses().size() > 0;
    boolean isBccRecipient = _bccRM.getValidAddresses().size() > 0;

    boolean isRecipient = isToRecipient || isCcRecipient || isBccRecipient;
    if (!isRecipient)
    {
      throw new ValidationException(_emailBundle.getString("error.email.valid_recipient"));
    }
  }

  protected RecipientManager getToRM()
  {
    return _toRM;
  }

  private void setRecipients(MimeMessage msg, List<InternetAddress> addresses, Message.RecipientType type) throws MessagingException
  {
    if (null != msg &&  null != addresses)
    {
      InternetAddress[] ta = new InternetAddress[addresses.size()];
      ta = addresses.toArray(ta);
      msg.setRecipients(type, ta);
    }
  }

  private void setRecipientListsBasedOnMaxRecipients(List<InternetAddress> to, List<InternetAddress> cc, List<InternetAddress> bcc,
      List<ArrayList<InternetAddress>> batchedTo, List<ArrayList<InternetAddress>> batchedCc,
      List<ArrayList<InternetAddress>> batchedBcc, int maxRecipients)
  {
    // Subtract one from max recipients to accomodate adding the bitbucket address to each message.
    double adjustedMaxRecipients = maxRecipients == 1 ? 1 : maxRecipients - 1;
    // Batch count over all three lists combined, with one slot per message kept back for the
    // default recipient. Example: 150 to plus 60 bcc at a max of 100 gives ceil(210 / 99) = 3
    // batches. A max of 1 still allows one address per batch.
    int numBatches = (int) Math.ceil(((to.size() + cc.size() + bcc.size()) / adjustedMaxRecipients));
    int toMarker = 0, ccMarker = 0, bccMarker = 0;

    for (int i = 0; i < numBatches; i++)
    {
      ArrayList<InternetAddress> currentList;
      int toCount = 0, ccCount = 0, bccCount = 0;

      currentList = new ArrayList<InternetAddress>();
      batchedTo.add(currentList);
      if (to.size() > 0)
      {
        while (toCount < adjustedMaxRecipients && toMarker <= to.size() - 1)
        {
          toCount++;
          batchedTo.get(i).add(to.get(toMarker));
          toMarker++;
        }
      }

      currentList = new ArrayList<InternetAddress>();
      batchedCc.add(currentList);
      // Cc only fills what the to list left in this batch. The count starts at toCount so one
      // message never holds more than maxRecipients - 1 addresses across to and cc.
      ccCount = toCount;
      if (cc.size() > 0 && toCount < adjustedMaxRecipients)
      {
        while (ccCount < adjustedMaxRecipients && ccMarker <= cc.size() - 1)
        {
          ccCount++;
          batchedCc.get(i).add(cc.get(ccMarker));
          ccMarker++;
        }
      }

      currentList = new ArrayList<InternetAddress>();
      batchedBcc.add(currentList);
      // Bcc continues from ccCount, which counts to and cc together even when cc was skipped, so
      // it only fills what to and cc left in this batch.
      if (bcc.size() > 0 && ccCount < adjustedMaxRecipients)
      {
        bccCount = ccCount;
        while (bccCount < adjustedMaxRecipients && bccMarker <= bcc.size() - 1)
        {
          bccCount++;
          batchedBcc.get(i).add(bcc.get(bccMarker));
          bccMarker++;
        }
      }
    }
  }

  protected static List<ArrayList<InternetAddress>> getHeaderBatchedInternetAddresses(List<InternetAddress> addresses, int max)
  {
    List<ArrayList<InternetAddress>> batched = null;
    if (addresses != null)
    {
      batched = new ArrayList<ArrayList<InternetAddress>>();
      StringBuilder tmp = new StringBuilder();
      String delimiter = ", \r\n\t";

      Iterator<InternetAddress> itr = addresses.iterator();
      ArrayList<InternetAddress> currentList = new ArrayList<InternetAddress>();
      batched.add(currentList);
      while (itr.hasNext())
      {
        InternetAddress address = itr.next();
        currentList.add(address);
        String next = address.getAddress() + delimiter;
        int length = next.length() + tmp.length();
        // A new batch starts only once the running header text reaches max and more addresses
        // remain. The address that crossed the limit stays in the current batch, so a batch can
        // run slightly over max.
        if (length >= max && itr.hasNext())
        {
          tmp = new StringBuilder();
          currentList = new ArrayList<InternetAddress>();
          batched.add(currentList);
        }
        // The address is counted in the new, emptied buffer, which belongs to the batch just
        // opened, even though the address itself went into the batch before it.
        tmp.append(next);
      }
    }
    return batched;
  }

  protected static List<ArrayList<InternetAddress>> getRecipientBatchedInternetAddresses(List<InternetAddress> addresses, int max)
  {
    List<ArrayList<InternetAddress>> batched = null;
    if(null != addresses)
    {
      int i = 0;
      batched = new ArrayList<ArrayList<InternetAddress>>();
      ArrayList<InternetAddress> currentList;
      currentList = new ArrayList<InternetAddress>();
      batched.add(currentList);

      for(InternetAddress addy : addresses)
      {
        i++;
        // Resetting i to 0 after it has already passed max puts max + 1 addresses in each batch
        // after the first. Example: a max of 2 gives batches of 2, 3, 3 and so on.
        if (i > max)
        {
          i = 0;
          currentList = new ArrayList<InternetAddress>();
          batched.add(currentList);
        }
        currentList.add(addy);
      }

    }
    return batched;
  }

  /**
   * Return the group name (if given) and the bitbucket address, if set in the sysreg.
   * If neither is available, return the sender of the email.
   *
   * @param groupName
   * @param fromEmail
   * @throws AddressException
   */
  protected static InternetAddress[] getDefaultRecipient(String groupName, InternetAddress fromEmail) throws AddressException
  {

    String address = SystemRegistryUtil.getPersistentString(
        SystemRegistryUtil.SystemInfoRegistryKey.bitbucket_address.name(),"");
    List<InternetAddress> list = new ArrayList<InternetAddress>();

    if (StringUtil.notEmpty(groupName))
    {
      // If colon already exists in name, remove it so as not to double reference the colon.
      groupName = groupName.replace(":", "");
      // The colon-free, quoted group name with ":;" forms an empty address group. It names the
      // recipients in the To header without exposing any addresses.
      list.add(AddressUtil.getValidAddress("\"" + groupName.replace("\\", "\\\\").replace("\"", "\\\"") + "\":;"));
    }
    if (StringUtil.notEmpty(address))
    {
      list.add(AddressUtil.getValidAddress(address));
    }
    else if(list.isEmpty())
    {
      EmailUtil.validate(fromEmail);
      list.add(fromEmail);
    }
    return list.toArray(new InternetAddress[list.size()]);
  }

  protected static int getMaxHeaderLength()
  {
    int length = DEFAULT_MAX_HEADER;
    String max = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.smtpserver.maxheaderlength");
    if (null != max)
    {
      try
      {
        // A value that does not parse keeps the 32 KB default.
        length = Integer.valueOf(max);
      }
      catch (Exception e)
      {
        //this is fine...  we'll set a default value
      }
    }
    return length;
  }

  protected static int getMaxRecipientsPerMsg()
  {
      int maxRecipients = DEFAULT_MAX_RECIPIENTS_PER_MSG;
      String userSetMaxRecipients =
          ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.smtpserver.max.recipients.per.message");
      if (null != userSetMaxRecipients)
      {
          try
          {
              maxRecipients = Integer.valueOf(userSetMaxRecipients);
          }
          catch (Exception e)
          {
              //this is fine...  we'll set a default value
          }
      }
      return maxRecipients;
  }

  private static class BbMailAttachment
  {
    private final String _fileName;
    private final String _filePath;
    private String _cid;

    BbMailAttachment(String filePath)
    {
      _filePath = filePath;
      _fileName = new File(filePath).getName();
      _cid = null;
    }

    BbMailAttachment(String filePath, String fileName)
    {
      _filePath = filePath;
      _fileName = fileName;
      _cid = null;
    }

    /**
     * @return the _filePath
     */
    String getFilePath()
    {
      return _filePath;
    }

    /**
     * @return the _fileName
     */
    String getFileName()
    {
      return _fileName;
    }

    String getCid()
    {
      return _cid;
    }

    void setCid(String cid)
    {
      this._cid = cid;
    }
  }
  public interface AsyncEmailExceptionHandler
  {
    void handleException(Exception exception);
  }

  private static PrintStream getDebugOut() throws FileSystemException, IOException
  {
    FileSystemService fs = FileSystemServiceFactory.getInstance();
    File logDir = fs.getLogsDirectory();
    File logFile = new File(logDir, "debugEmail.txt");
    FileUtil.createNewFile(logFile, true);
    // The debug file is opened without append, so each init that turns debug on overwrites the
    // earlier output.
    PrintStream ps = new PrintStream(new FileOutputStream(logFile));
    return ps;
  }

  /**
   * Set the includeAliasInSubject flag which indicates whether the
   * subject alias is prepended to the subject text.
   */
  public void setIncludeAliasInSubject(boolean includeAliasInSubject)
  {
    _includeAliasInSubject = includeAliasInSubject;
  }

  private void sendMessage(MimeMessage msg) throws Exception {
    Transport transport = TRANSPORTPOOL.borrowObject(); 
    try {
      Date time = new Date();
      _log.logDebug("BbMail.sendMessage before transport.sendMessage() - thread=" + Thread.currentThread().getId() + " time=" + time.getTime());
      // 1st attempt
      transport.sendMessage(msg, msg.getAllRecipients());
      time = new Date();
      _log.logDebug("BbMail.sendMessage after transport.sendMessage() - thread=" + Thread.currentThread().getId() + " time=" + time.getTime());
    }
    catch (MessagingException | IllegalStateException e) {
      // The transport may have lost its connection; if so, reconnect and retry the send.
      _log.logDebug("sendMessage: caught exception - thread=" + Thread.currentThread().getId(), e);
      // 2nd attempt. Synchronize to be careful with reconnect.
      synchronized(BbMail.class) {
        _log.logDebug("sendMessage: before isConnected() check - thread=" + Thread.currentThread().getId());
        // Avoid potentially lost work of another thread doing reconnect.
        if(transport.isConnected()) {
          _log.logDebug("sendMessage: isConnected returned true so rethrowing - thread=" + Thread.currentThread().getId(), e);
          throw e;
        }
        _log.logDebug("sendMessage: reconnecting Transport object - thread=" + Thread.currentThread().getId());
        transport.connect();
        _log.logDebug("sendMessage: reconnected successfully - thread=" + Thread.currentThread().getId());
      }
      // The second attempt runs outside the lock. If it fails, the exception propagates with no
      // further retry.
      transport.sendMessage(msg, msg.getAllRecipients());
    }
    finally {
      // Return transport object to pool.
      TRANSPORTPOOL.returnObject(transport);
    }

  }
}
