package blackboard.util;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserEmailView;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.email.AddressUtil;
import blackboard.platform.email.BbMail;
import blackboard.platform.email.BbMailManagerFactory;
import blackboard.platform.email.EmailUserLoaderUtil;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class EmailUtil
{
  public enum ConnectionType  {
    Default("smtp.connectiontype.default"),
    StartTLS("smtp.connectiontype.starttls"),
    SSL("smtp.connectiontype.ssl");

    private final String _localizationKey;

    ConnectionType(String localizationKey) {
      _localizationKey = localizationKey;
    }

    public String getLocalizedName() {
      return BundleManagerFactory.getInstance().getBundle("admin").getString(_localizationKey);
    }
    /**
     * Unknown or null names fall back to Default rather than failing, so a mistyped setting
     * silently means a plain connection.
     */
    public static ConnectionType getConnectionTypeByValue(String connectionTypeName) {
      try {
        return valueOf(connectionTypeName);
      } catch (IllegalArgumentException|NullPointerException ex) {
        return Default;
      }
    }

    /**
     * Name matching is exact and case sensitive, as Enum.valueOf is; "ssl" is not valid while
     * "SSL" is.
     */
    public static boolean isValidConnectionType(String connectionType) {
      try {
        valueOf(connectionType);
        return true;
      } catch (IllegalArgumentException|NullPointerException ex) {
        return false;
      }                
    }
  }  
  /**
     * Returns whether or not the passed in email address is valid.
     * @param email the email to check
     * @return true if the email address is valid, false otherwise.
     */
    public static boolean isValidEmail(String email)
    {      
      try
      {        
        validate(new InternetAddress(email));
        return true;
      }
      catch (AddressException e)
      {
        /*
         * thrown when a wrongly formatted email address is checked.
         */
        return false;
      }      
    }
    
    public static void validate(InternetAddress ia) throws AddressException
    {
      ia.validate();
    }
    
    /**
     * Returns false without sending when any validation check fails, and returns true only after
     * send completes. Send failures are logged and rethrown rather than turned into false.
     */
    public static boolean sendEmail(InternetAddress emailFrom, List<UserEmailView> emailRecipients,
    		List<UserEmailView> ccUsers, List<UserEmailView> bccUsers,
    		String emailSubject, String emailBody, List<File> emailAttachments) throws Exception 
    {
    	boolean success = false;     
        if (validate(emailFrom, emailRecipients, ccUsers, bccUsers, emailSubject, emailBody))
        {
          try 
          {        
            BbMail bbmail = BbMailManagerFactory.getInstance().createMessage();
            bbmail.setFrom(emailFrom);
            bbmail.addToUsers(emailRecipients);
            if (CollectionUtils.notEmpty(ccUsers))
              bbmail.addCcUsers(ccUsers);
            if (CollectionUtils.notEmpty(bccUsers))
              bbmail.addBccUsers(bccUsers);
            // Keeps the sender from being added as a blind copy recipient of its own message.
            bbmail.doNotBccSender(); 
            bbmail.setSubject(emailSubject);       
            bbmail.setBody(emailBody);
            if (CollectionUtils.notEmpty(emailAttachments))
            {
              for(File attachment : emailAttachments)
                bbmail.addAttachment(attachment.getAbsolutePath());
            }
            bbmail.send();
            success = true;
          }
          catch(Exception exp)
          {
            LogServiceFactory.getInstance().logWarning("Unable to send email notification to user.", exp);
            throw exp;
          }
          finally
          {
          	// Attachments are deleted whether the send succeeded or threw, so callers must pass
          	// files they no longer need. When validation fails this block never runs, and the
          	// files are left in place.
          	if (emailAttachments != null)
          	{
          	  for(File attachment : emailAttachments)
          	    FileUtil.delete(attachment);
          	}
          }
        }       
	return success;
    }
    
    /**
     * Checks run in a fixed order and stop at the first failure, so only one warning is logged per
     * rejected message. Cc and Bcc may be null or empty; the sender and To list may not.
     */
    private static boolean validate(InternetAddress emailFrom, List<UserEmailView> emailRecipients,
    		List<UserEmailView> ccUsers, List<UserEmailView> bccUsers,
    		String emailSubject, String emailBody)
    { 
      // A null sender throws NullPointerException here instead of returning false.
      if (!isValidEmail(emailFrom.getAddress())) 
      {
        LogServiceFactory.getInstance().logWarning("Skipping notification: Invalid from "
        		                                   + "email address specified, no point sending an email");
        return false;
      }

      if (!AddressUtil.isValidAddress(emailRecipients)) 
      {
        LogServiceFactory.getInstance().logWarning("Skipping notification: Invalid recipient "
        		                                   + "email address(es) specified, no point sending an email");
        return false;
      }
      
      if (CollectionUtils.notEmpty(ccUsers) && !AddressUtil.isValidAddress(ccUsers)) 
      {
        LogServiceFactory.getInstance().logWarning("Skipping notification: Invalid Cc "
        		                                   + "email address(es) specified, no point sending an email");
        return false;
      }
      
      if (CollectionUtils.notEmpty(bccUsers) && !AddressUtil.isValidAddress(bccUsers)) 
      {
        LogServiceFactory.getInstance().logWarning("Skipping notification: Invalid Bcc "
        		                                   + "email address specified, no point sending an email");
        return false;
      }
      
      if (StringUtil.isEmpty(emailSubject)) 
      {
        LogServiceFactory.getInstance().logWarning("Skipping notification: No Email subject "
        		                                   + "specified, no point sending an email");
        return false;
      }
      
      if (StringUtil.isEmpty(emailBody)) 
      {
        LogServiceFactory.getInstance().logWarning("Skipping notification: No Email body specified, "
        		                                   + "no point sending an email");
        return false;
      }
      return true;
    }

    public static boolean notifySystemAdminByEmail(String subject, String body)
    {
        boolean success = false;
        try
        {
            InternetAddress emailFrom = EmailUserLoaderUtil.loadSystemAdminDesignateInternetAddress();    

            /*
             * The notification is sent to the "administrator" user.
             */
            List<UserEmailView> emailRecipients = new ArrayList<UserEmailView>();
            // The recipient is always the user named "administrator", whatever the configured
            // admin designate is.
            User adminUser = UserDbLoader.Default.getInstance().loadByUserName("administrator");
            emailRecipients.add(new UserEmailView(adminUser));

            // Every exception, including a failed send, is logged and reported as false, so
            // callers never see an exception.
            success = sendEmail(emailFrom, emailRecipients, null, null, subject, body, null);
        }
        catch (Exception ex)
        {
            LogServiceFactory.getInstance().logError("Failed to send email notification to System Admin.", ex);

        }
        return success;
    }
    
    /**
     * Mutates the given properties and returns an authenticator only when auth is required,
     * otherwise null. Connection type and port are applied only in the auth branch, so an
     * unauthenticated server never gets StartTLS or SSL settings from here.
     */
    public static Authenticator setSMTPAuthEncryptionProperties(Properties props)
    {
        Authenticator authenticator = null;
        
        //Read to see if authentication required from System Registry or bb-config, If not specified default is assumed.
        if(smtpRequireAuth()){
            
            props.put("mail.smtp.auth", "true");
            
            //Create authenticator that will be used to create Transport after properties are set.
            authenticator = new Authenticator(){
                // Credentials are read on every call, so a changed username or password takes
                // effect without rebuilding the authenticator.
                protected PasswordAuthentication getPasswordAuthentication(){
                    return new PasswordAuthentication(getSmtpUser(), getSmtpPassword());
                }};

            ConnectionType connectionType = getSmtpConnectionType();
            switch (connectionType) {
                case StartTLS:
                    props.put("mail.smtp.starttls.enable", "true");
                    // The configured port wins; 587 is used only when neither registry nor
                    // bb-config sets one.
                    props.put("mail.smtp.port", 
                            getSmtpSetting(SystemRegistryUtil.SystemInfoRegistryKey.smtpserver_port,
                                    "bbconfig.smtpserver.port", "587"));
                    break;
                case SSL:
                    props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                    // Same lookup as for StartTLS, but with 465 as the fallback.
                    props.put("mail.smtp.port", 
                            getSmtpSetting(SystemRegistryUtil.SystemInfoRegistryKey.smtpserver_port,
                                    "bbconfig.smtpserver.port", "465"));
                    break;
                default:
                    break;
            }            
        }   
        
        return authenticator;
    }

    
    //--------------------------------------------------------------------------
    //Below are helper methods for reading smtp server settings.
    //Registry has precedence over properties so check there first.
    
    /**
     * Retrieves hostname of Smtp server.  Registry takes precedence over bb-config.
     * @return The hostname of the smtp server.
     */
    public static String getSmtpHost()
    {
        return getSmtpSetting(SystemRegistryUtil.SystemInfoRegistryKey.smtpserver_hostname,
                "bbconfig.smtpserver.hostname", null);        
    }
    
    /**
     * Checks if the Smtp requires authentication before sending mail.  Registry takes
     * precedence over bb-config.
     * @return True if authentication needs to be performed before email sent using
     * a SMTP server.  False is returned if smtpserver_auth_required does not 
     * equal 'true'
     */
    public static boolean smtpRequireAuth()
    {
        String requireAuthStr = getSmtpSetting(SystemRegistryUtil.SystemInfoRegistryKey.smtpserver_auth_required,
                "bbconfig.smtpserver.auth.required", "false");        
        // Anything other than a case-insensitive "true", including null, means no authentication.
        return Boolean.parseBoolean(requireAuthStr);
    }
    
    /**
     * Gets the username for the SMTP server. This value is only needed if smtpserver_auth_required is 'true'.
     * @return The username for the SMTP server.  Returns null if no setting was returned.
     */
    public static String getSmtpUser()
    {
        return getSmtpSetting(SystemRegistryUtil.SystemInfoRegistryKey.smtpserver_username,
                "bbconfig.smtpserver.username", null);        
    }

    /**
     * Gets the password for the SMTP server. This value is only needed if smtpserver_auth_required is 'true'.
     * @return The password for the SMTP server.  Returns null if no setting was returned.
     */
    public static String getSmtpPassword()
    {
        return getSmtpSetting(SystemRegistryUtil.SystemInfoRegistryKey.smtpserver_password,
                "bbconfig.smtpserver.password", null);      
    }

    /**
     * Gets the port for the SMTP server.
     * @param defaultPort The default port used if none found
     * @return The port for the SMTP server.  If no setting found, 
     *         defaultPort passed is returned.
     */
    public static String getSmtpPort(String defaultPort)
    {
        return getSmtpSetting(SystemRegistryUtil.SystemInfoRegistryKey.smtpserver_port,
                "bbconfig.smtpserver.port", defaultPort);        
    }
    
    /**
     * Gets the Connection type for the SMTP Server.  This value is used when creating
     * the SMTP properties on Transport creation.
     * @return The connection type for the smtp server.
     */
    public static ConnectionType getSmtpConnectionType()
    {
        String connectionType = getSmtpSetting(SystemRegistryUtil.SystemInfoRegistryKey.smtpserver_connection_type,
                "bbconfig.smtpserver.connectiontype", ConnectionType.Default.name());
        return ConnectionType.getConnectionTypeByValue(connectionType);
    }
    
    /**
     * The registry wins whenever it has any non-null value, even an empty one; bb-config and then
     * the default are consulted only when it is null.
     */
    private static String getSmtpSetting(SystemRegistryUtil.SystemInfoRegistryKey key, String bBProperty, String defaultValue)
    {        
        String value = SystemRegistryUtil.getPersistentString(key.name(), null);        
        if (null == value) {
            value = ConfigurationServiceFactory.getInstance()
                    .getBbProperty(bBProperty, defaultValue);            
        }  
        
        return value;
    }    
}
