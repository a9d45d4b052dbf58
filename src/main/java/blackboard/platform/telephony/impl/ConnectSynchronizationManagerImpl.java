/*
 * Stores, loads and deletes the Connect synchronization settings as system registry entries, and
 * runs a full contact synchronization against the Connect importer. performFullSynchronization
 * ensures the Connect user map exists and marks every user PendingFull. buildImportFile then turns
 * those PendingFull mappings into a multipart/form-data body holding the credentials and a CSV
 * file. postImportRequest posts that body over HttpURLConnection. When the response holds the
 * configured success text, Deleted mappings are removed and the rest reset to None; a collision
 * email and a credentials check follow. mapAllUsers must run before buildImportFile, because the
 * import and the later state updates select only PendingFull mappings.
 */
package blackboard.platform.telephony.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.db.DbUtil;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;
import blackboard.persist.registry.SystemRegistryEntryDbPersister;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.email.BbMail;
import blackboard.platform.email.BbMailManagerFactory;
import blackboard.platform.email.EmailUserLoaderUtil;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.Log;
import blackboard.platform.telephony.ConnectSynchronizationData;
import blackboard.platform.telephony.ConnectSynchronizationManager;
import blackboard.platform.telephony.SmsInitializeSendException;
import blackboard.platform.telephony.SmsRuntimeException;
import blackboard.platform.telephony.SynchronizationException;
import blackboard.platform.user.mapping.service.UserMapping;
import blackboard.platform.user.mapping.service.UserMappingManager;
import blackboard.platform.user.mapping.service.UserMappingManagerFactory;
import blackboard.util.BbFileEncoding;
import blackboard.util.CollectionUtils;
import blackboard.util.ConnectUtils;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.PhoneNumberUtil;
import blackboard.util.StringUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.InternetAddress;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class ConnectSynchronizationManagerImpl implements ConnectSynchronizationManager
{
  /**
   * CRLF ends every multipart header and value line here; the CSV rows below append the same
   * "\r\n" literal directly.
   */
  private static final String EOL = "\r\n";
  /**
   * The boundary the Content-Type header announces. HTTP multipart parsing expects "--" plus it on
   * the wire, which is PART_DELIMITER.
   */
  private final static String POST_BOUNDARY = "-----------------------------AaB03x";
  /**
   * Each part starts with this line.
   */
  private static final String PART_DELIMITER = "--" + POST_BOUNDARY;
  private static final String DISPOSITION_PREFIX = "Content-Disposition: form-data; name=";
  
  /**
   * Deleted is included so terminated users still get a row, with "Y" in the Terminate column,
   * before their mappings are removed after a successful import.
   */
  private static final UserMapping.MappingState[] VALID_IMPORT_STATES = new UserMapping.MappingState[] 
      { UserMapping.MappingState.None, UserMapping.MappingState.Modified, 
        UserMapping.MappingState.New, UserMapping.MappingState.Deleted };
    
  private static final Log LOG = ConnectUtils.getLog();
  
  public ConnectSynchronizationManagerImpl()
  {
    // no init needed.
  }

  
  /* (non-Javadoc)
   * @see blackboard.platform.telephony.ConnectSynchronizationManager#getSynchronizationData()
   */
  public ConnectSynchronizationData getSynchronizationData() throws PersistenceException
  {
    SystemRegistryEntryDbLoader loader = SystemRegistryEntryDbLoader.Default.getInstance();
    
    ConnectSynchronizationData syncData = new ConnectSynchronizationData();
    
    try
    {
      // Each loadByKey throws KeyNotFoundException for a missing entry, so one missing setting
      // makes the whole method return null rather than a partly filled object. No password is read
      // or saved in this class; buildImportFile takes it from the data object the caller passes.
      syncData.setConnectUserName(loader.loadByKey(ConnectSynchronizationData.getConnectUserNameKey()).getValue());
      syncData.setInstitutionSisCode(loader.loadByKey(ConnectSynchronizationData.getInstitutionSisCodeKey()).getValue());
      syncData.setMappingKeyField(loader.loadByKey(ConnectSynchronizationData.getMappingKeyFieldKey()).getValue());
      syncData.setSmsPhoneField(loader.loadByKey(ConnectSynchronizationData.getSmsPhoneFieldKey()).getValue());
      syncData.setT2vPhoneField(loader.loadByKey(ConnectSynchronizationData.getT2vPhoneFieldKey()).getValue());
      String lastSyncDate = loader.loadByKey(ConnectSynchronizationData.getLastSynchronzationDateKey()).getValue();
      // The date is stored as a string; DbUtil.stringToCalendar reverses the
      // DbUtil.calendarToString used in saveSynchronizationData.
      syncData.setLastSynchronzationDate(DbUtil.stringToCalendar(lastSyncDate));
      
      return syncData;
    }
    catch (final KeyNotFoundException knfe)
    {
      // if any of the above items are missing, just return null
      return null;
    }
  }

  /* (non-Javadoc)
   * @see blackboard.platform.telephony.ConnectSynchronizationManager#performFullSynchronization(blackboard.platform.telephony.ConnectSynchronizationData)
   */
  public void performFullSynchronization(ConnectSynchronizationData data) throws SynchronizationException
  {
    UserMappingManager mgr = UserMappingManagerFactory.getInstance();
    // make sure Connect user mapping exists
    if (!mgr.mapExists(ConnectSmsConstants.CONNECT_USER_MAP_NAME))
    {      
      // create & register new user map for this type
      mgr.registerMap(ConnectSmsConstants.CONNECT_USER_MAP_NAME, true, "blackboard.platform.connectUserMappingSupport");      
    }
    // Sets the PendingFull status that buildImportFile filters on and that the success updates
    // below match on.
    mgr.mapAllUsers(ConnectSmsConstants.CONNECT_USER_MAP_NAME, UserMapping.SynchStatus.PendingFull);
    
    // build the import file
    String requestData = buildImportFile(data);
    
    // Initialized because it is read after the try block by the invalid-login check.
    String response = "";
    
    Properties props = ConnectUtils.getConnectProperties();
    
    String invalidLoginResponse = props.getProperty("connect.importer.invalid.login.msg");
    
    try
    {
      // perform the import request
      String connectImportUrl = props.getProperty("connect.importer.url");
      response = postImportRequest(requestData, new URL(connectImportUrl));
      
      // if it was successful, update mappings
      String successResponse = props.getProperty("connect.importer.success.msg");
      // Success is judged by a substring of the response body, not by HTTP status; without it,
      // mappings keep their states and their PendingFull status.
      if (response.contains(successResponse))
      {
        // Mappings in Deleted state from this batch are removed, since the import just sent them
        // with Terminate set to "Y".
        mgr.deleteMappingsByState(UserMapping.MappingState.Deleted, UserMapping.SynchStatus.PendingFull,
              ConnectSmsConstants.CONNECT_USER_MAP_NAME);
        // Remaining PendingFull mappings go back to state None and status None, so the next run
        // does not treat them as new or modified.
        mgr.updateMappingStates(UserMapping.MappingState.None,
              UserMapping.SynchStatus.None, UserMapping.SynchStatus.PendingFull,
              ConnectSmsConstants.CONNECT_USER_MAP_NAME);
      }
      
      LOG.logInfo("Response from Connect import request: " + response);
    }
    catch (Exception e)
    {
      String msg = "Error performing full synchronization";
      LOG.logError(msg, e);
      // Any failure while posting or updating mappings is wrapped with ErrorKey.Other; the
      // collision email and the credentials check are then skipped.
      throw new SynchronizationException(msg, e, SynchronizationException.ErrorKey.Other);
    }
    
    // send email about mapping key collisions
    List<User> dupUsers = mgr.getDuplicatedMappedUsers(ConnectSmsConstants.CONNECT_USER_MAP_NAME);
    // Runs whether or not the success text was found.
    sendMappingKeyCollisionEmail(dupUsers, data);
    
    if (response.contains(invalidLoginResponse))
    {
      // The credentials check comes after the email, so collision notices are still sent when the
      // login was rejected.
      throw new SynchronizationException(SynchronizationException.ErrorKey.InvalidCredentials);
    }
  }

  /* (non-Javadoc)
   * @see blackboard.platform.telephony.ConnectSynchronizationManager#saveSynchronizationData(blackboard.platform.telephony.ConnectSynchronizationData)
   */
  public void saveSynchronizationData(ConnectSynchronizationData info) throws PersistenceException, ValidationException
  {
    // Each value goes through smartPersistToRegistry, one registry entry per key; a failure stops
    // the remaining writes.
    smartPersistToRegistry(ConnectSynchronizationData.getInstitutionSisCodeKey(), info.getInstitutionSisCode());
    smartPersistToRegistry(ConnectSynchronizationData.getConnectUserNameKey(), info.getConnectUserName());
    smartPersistToRegistry(ConnectSynchronizationData.getMappingKeyFieldKey(), info.getMappingKeyField());
    smartPersistToRegistry(ConnectSynchronizationData.getSmsPhoneFieldKey(), info.getSmsPhoneField());
    smartPersistToRegistry(ConnectSynchronizationData.getT2vPhoneFieldKey(), info.getT2vPhoneField());    
    smartPersistToRegistry(ConnectSynchronizationData.getLastSynchronzationDateKey(), 
                DbUtil.calendarToString(info.getLastSynchronzationDate()));
  }

  /* (non-Javadoc)
   * @see blackboard.platform.telephony.ConnectSynchronizationManager#deleteSynchronizationData()
   */
  public void deleteSynchronizationData() throws PersistenceException
  {
    // The same six keys that getSynchronizationData reads.
    String[] keys = new String[] {
        ConnectSynchronizationData.getInstitutionSisCodeKey(),
        ConnectSynchronizationData.getConnectUserNameKey(),
        ConnectSynchronizationData.getMappingKeyFieldKey(),
        ConnectSynchronizationData.getSmsPhoneFieldKey(),
        ConnectSynchronizationData.getT2vPhoneFieldKey(),
        ConnectSynchronizationData.getLastSynchronzationDateKey()
    };
    
    SystemRegistryEntryDbPersister persister = SystemRegistryEntryDbPersister.Default.getInstance();
    
    for (String key : keys)
    {
      try
      {
        // A missing key is ignored so the remaining keys are still deleted; calling this twice
        // does not fail.
        persister.deleteByKey(key);
      }
      catch (KeyNotFoundException knfe)
      {
        // don't care if they're already gone
        continue;
      }
    }
  }
  
  /*
   * utility methods below
   */
  

  static String buildImportFile(ConnectSynchronizationData synchronizationData)
  {
    // next build the POST request body
    StringBuilder buf = new StringBuilder();
    
    // Each form field is a delimiter line, a Content-Disposition header, a blank line, then the
    // value. For example the user name part is the delimiter, CRLF, the header with
    // name="fNTIUser", CRLF, CRLF, the user name, CRLF.
    buf.append(PART_DELIMITER).append(EOL);
    buf.append(DISPOSITION_PREFIX).append("\"fNTIUser\"").append(EOL).append(EOL);
    buf.append(synchronizationData.getConnectUserName()).append(EOL);
    buf.append(PART_DELIMITER).append(EOL);
    buf.append(DISPOSITION_PREFIX).append("\"fNTIPass\"").append(EOL).append(EOL);
    buf.append(synchronizationData.getConnectUserPassword()).append(EOL);
    buf.append(PART_DELIMITER).append(EOL);
    buf.append(DISPOSITION_PREFIX).append("\"fContactType\"").append(EOL).append(EOL);
    buf.append("student").append(EOL); // will use contact type 'student' for now.
    buf.append(PART_DELIMITER).append(EOL);
    buf.append(DISPOSITION_PREFIX).append("\"fPreserveData\"").append(EOL).append(EOL);
    buf.append("1").append(EOL);
    buf.append(PART_DELIMITER).append(EOL);
    buf.append(DISPOSITION_PREFIX).append("\"fSubmit\"").append(EOL).append(EOL);
    buf.append("1").append(EOL);
    buf.append(PART_DELIMITER).append(EOL);
    // The last part carries the CSV as a file upload, so it adds a filename and its own
    // Content-Type header before the blank line.
    buf.append(DISPOSITION_PREFIX).append("\"fFile\"; filename=\"upload.txt\"").append(EOL);
    buf.append("Content-Type: text/plain; charset=utf-8").append(EOL).append(EOL);
    // The UTF-8 byte order mark starts the file content, matching the charset declared above and
    // the UTF-8 encoding in postRequest.
    buf.append(BbFileEncoding.Utf8.getBOMHeaderAsString());
    
    // header row of the import file
    if (synchronizationData.getInstitutionSisCode() != null) {
      // The Institution column exists only with a SIS code; each row then also starts with that
      // code, keeping header and rows the same width.
      buf.append("Institution,");
    }
    // Eleven columns, in the same order as the eleven entries of the params array below.
    buf.append("LastName,FirstName,contacttype,SmsPhone,SmsPhone_cc,PrimaryPhone,PrimaryPhone_cc,EmailAddress,ReferenceCode,Terminate,Group");
    buf.append("\r\n");
    
    // Selects only mappings marked PendingFull whose state is one of VALID_IMPORT_STATES.
    List<UserMapping> connectMappings = UserMappingManagerFactory.getInstance().getUserMappings(
        VALID_IMPORT_STATES, UserMapping.SynchStatus.PendingFull,
        ConnectSmsConstants.CONNECT_USER_MAP_NAME);
    try
    {
      // One group name is used for every row; if it cannot be obtained, the outer catch aborts the
      // whole body.
      String groupName = ConnectUtils.getWsClientProxyTool().getProxyTool().getOurGuid();
      String defaultPhoneNumber = ConnectUtils.getConnectProperties().getProperty(
          "connect.default.phone.number");
      // A user that fails to load or parse is logged and skipped. No row text is appended
      // for that user.
      for (UserMapping mapping : connectMappings)
      {
        try
        {
          // Values are joined with commas; a value holding a comma, quote or line break is quoted.
          User user = UserDbLoader.Default.getInstance().loadById(mapping.getUserId());

          String smsPhoneNumber = null;
          String smsPhoneCC = null;
          String primaryPhoneNumber = null;
          String primaryPhoneCC = null;
          String email = user.getEmailAddress();
          String[] parsedNumber = null;

          // start with any mapped sms phone field
          if (synchronizationData.getSmsPhoneField() != null)
          {
            // The configured field name gets its first letter lowercased and is read as a bean
            // property, so "MobilePhone" is read through the property "mobilePhone".
            smsPhoneNumber = BeanUtils.getProperty(user,
                StringUtils.uncapitalize(synchronizationData.getSmsPhoneField()));
            if (StringUtil.isEmpty(smsPhoneNumber))
            {
              // An empty value falls back to the configured default number before parsing.
              smsPhoneNumber = defaultPhoneNumber;
            }
            // The code treats element 0 of the parsed result as the country code and element 1 as
            // the number.
            parsedNumber = PhoneNumberUtil.parseIntlNumber(smsPhoneNumber);
            smsPhoneNumber = parsedNumber[1];
            smsPhoneCC = parsedNumber[0];
          }

          // move onto primary phone field
          if (synchronizationData.getT2vPhoneField() != null)
          {
            // Same steps as the SMS field, applied to the primary phone field.
            primaryPhoneNumber = BeanUtils.getProperty(user,
                StringUtils.uncapitalize(synchronizationData.getT2vPhoneField()));
            if (StringUtil.isEmpty(primaryPhoneNumber))
            {
              primaryPhoneNumber = defaultPhoneNumber;
            }
            parsedNumber = PhoneNumberUtil.parseIntlNumber(primaryPhoneNumber);
            primaryPhoneNumber = parsedNumber[1];
            primaryPhoneCC = parsedNumber[0];
          }

          // if no primary phone field, use the sms # for both
          if (StringUtil.isEmpty(primaryPhoneNumber))
          {
            primaryPhoneNumber = smsPhoneNumber;
            primaryPhoneCC = smsPhoneCC;
          }

          if (email == null)
          {
            // A missing email becomes an empty column.
            email = "";
          }

          // The Terminate column is "Y" only for Deleted mappings; the contact type is always
          // "Student".
          Object[] params = new Object[] { user.getFamilyName(), user.getGivenName(), "Student", // contacttype
              smsPhoneNumber, smsPhoneCC, primaryPhoneNumber, primaryPhoneCC,
              email, mapping.getMappingKey(),
              mapping.getMappingState() == UserMapping.MappingState.Deleted ? "Y" : "", groupName };
          for (int i = 0; i < params.length; i++)
          {
            // The cast holds because every element is a String or null; escapeCsv adds quotes only
            // when the value needs them.
            params[i] = StringEscapeUtils.escapeCsv((String) params[i]);
          }

          // The SIS code is written without CSV escaping.
          if (synchronizationData.getInstitutionSisCode() != null)
            buf.append(synchronizationData.getInstitutionSisCode()+",");
          buf.append(StringUtil.join(params, ","));
          buf.append("\r\n");

        }
        catch (Exception e)
        {
          LOG.logWarning("Error generating Connect import entry for user " + mapping.getUserId(), e);
        }
      }

      // now end the POST request
      buf.append("\r\n");
      buf.append(PART_DELIMITER).append("--");
      buf.append("\r\n");
      
      return buf.toString();
    }
    catch (SmsInitializeSendException e)
    {
      // shouldn't happen
      String msg = "Could not get group name for initial synchronization";
      LOG.logError(msg, e);
      // Thrown unchecked; since buildImportFile is called before the try block in
      // performFullSynchronization, this propagates out without being wrapped in
      // SynchronizationException.
      throw new SmsRuntimeException(msg, e);
    }
  }

  private static String drainReader(Reader reader)
      throws IOException
  {
    // Reads the reader to its end into one string.
    return FileUtilEx.readWholeString(reader);
  }

  /**
   * Post a request to the provided url.
   * 
   * @throws Exception
   *           Thrown if any error occurs execute the request eg. Connection
   *           error, IO error, etc
   */
  private static String postImportRequest(
      String importData, URL importUrl) throws Exception
  {
    HttpURLConnection urlc = null;

    try
    {
      // install a default cookie manager so cookies are kept for the request
      AccessController.doPrivileged( new PrivilegedExceptionAction<Object>()
      {
        public Object run()
        {
          CookieManager handler = new CookieManager();
          // setDefault replaces the cookie handler for the whole JVM, so each import installs a
          // fresh, empty CookieManager that other HTTP code in the process also uses.
          CookieHandler.setDefault( handler );
          return null;
        }
      });
      
      urlc = initConnection(importUrl);

      return postRequest(urlc, importData);
    }
    catch (IOException e)
    {
      // Only IOExceptions from initConnection arrive here, because postRequest rethrows its own as
      // plain Exception; the message names the URL.
      throw new Exception("Connection error (is server running at " + importUrl +
          " ?): " + e);
    }
    finally
    {
      // Runs after postRequest has read the whole response, or after any failure.
      if (urlc != null)
        urlc.disconnect();
    }
  }

  /**
   * Init connection
   */
  private static HttpURLConnection initConnection(URL url)
      throws IOException
  {
    // openConnection does not connect yet, so the method and headers below can still be set;
    // postRequest's getOutputStream opens the connection.
    HttpURLConnection urlc = (HttpURLConnection) url.openConnection();

    urlc.setRequestMethod("POST");
    urlc.setDoOutput(true);
    urlc.setDoInput(true);
    urlc.setUseCaches(false);
    urlc.setAllowUserInteraction(false);

    // The header gives the boundary without the "--" prefix that PART_DELIMITER adds on the wire.
    urlc.setRequestProperty("Content-Type", "multipart/form-data; boundary="+POST_BOUNDARY);

    urlc.setRequestProperty("Accept", "*/*");
    urlc.setRequestProperty("Connection", "Keep-Alive");

    // identify as a browser user agent
    urlc
        .setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; Win32; WinHttp.WinHttpRequest.5)");

    return urlc;
  }

  /**
   * Write the content to the url passed and return the response.
   */
  private static String postRequest(
      HttpURLConnection urlc, String importData) throws Exception
  {
    Reader reader = null;
    
    DataOutputStream writer = null;
    try
    {
      writer = new DataOutputStream(urlc.getOutputStream());
      // The body is encoded as UTF-8, matching the charset declared in the file part.
      writer.write(importData.getBytes("UTF-8"));
      writer.flush();
     
    }
    catch (IOException e)
    {
      throw new Exception("IOException while posting data", e);
    }
    finally
    {
      // The output stream is closed before the response is requested.
      IOUtil.silentClose(writer);      
    }

    try
    {
      // InputStreamReader without a charset decodes with the platform default charset.
      reader = new InputStreamReader(urlc.getInputStream());

      String response = drainReader(reader);
      // Closed explicitly on success; the finally block closes it again quietly, which also covers
      // failures.
      reader.close();
      return response;
    }
    catch (IOException e)
    {
      throw new Exception(
          "IOException while reading response", e);
    }
    finally
    {
      IOUtil.silentClose(reader);
    }
  }
  
  /**
   * Save a value to the registry.
   * 
   * @param registryKey the string key into the registry.
   * @param valueToPersistToKey the value to save
   * @throws PersistenceException on error
   * @throws ValidationException on error
   */
  private void smartPersistToRegistry(String registryKey, String valueToPersistToKey)
      throws PersistenceException, ValidationException
  {
    // Delegates to SystemRegistryUtil.setString for a single key.
    SystemRegistryUtil.setString(registryKey, valueToPersistToKey);
  }


  /**
   * Send an email to the admin with the list of users with mapping key collisions
   * @param users
   * @param synchData
   */
  private static void sendMappingKeyCollisionEmail(List<User> users, ConnectSynchronizationData synchData)
  {
    // No email is built or sent when there are no duplicated users.
    if (CollectionUtils.isEmpty(users)) {
      return;
    }
    
    try
    {
      final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("admin");
      
      StringBuilder body = new StringBuilder();
      String subject = bundle.getString("connect.contact.sync.email.subject");
      body.append(bundle.getString("connect.contact.sync.email.header", synchData.getMappingKeyField()));
      body.append("<ul>");
      
      // tempKey groups consecutive users with the same truncated key into one list; a new key
      // closes the list and opens another. Keys A, A, B give one list with two items, then a list
      // with one item.
      String tempKey = "";
      for (User user : users)
      {
        // Element 0 is used as the displayed mapping key and grouping value, element 1 as the tail
        // message argument.
        String[] mappingKeyArr = ConnectUtils.getTruncatedConnectMappingKeyArray(null, user, synchData);
        String mappingkey = mappingKeyArr[0];
        String tail = mappingKeyArr[1];
        
        if (StringUtil.isEmpty(tempKey)) {
          tempKey = mappingkey;
        } else if (!tempKey.equals(mappingkey)) {
          body.append("</ul><ul>");
          tempKey = mappingkey;
        }
        
        // Argument order fills the placeholders of the body message: user name, mapping field,
        // key, tail.
        String[] args = new String[] { user.getUserName(), synchData.getMappingKeyField(), mappingkey, tail};
        body.append("<li>");
        body.append(bundle.getString("connect.contact.sync.email.body", args));
        body.append("</li>");
      }
      
      body.append("</ul>");
      body.append(bundle.getString("connect.contact.sync.email.footer"));
      
      BbMail bmail = BbMailManagerFactory.getInstance().createMessage();
      // The system admin address is the sender and the fallback recipient.
      InternetAddress admin = EmailUserLoaderUtil.loadSystemAdminDesignateInternetAddress();
      
      Context context = ContextManagerFactory.getInstance().getContext();
      // The recipient is the user of the current context, the one running the synchronization.
      String recipientEmail = context.getUser().getEmailAddress();
      if (StringUtil.isEmpty(recipientEmail))
      {
        String warning = "User [" + context.getUser().getUserName() + "] does not have an email address. Attempting to use system admin address.";
        LOG.logWarning(warning);
        recipientEmail = admin.getAddress();
      }
      
      bmail.setTo(recipientEmail);
      bmail.setFrom(admin);
      bmail.setSubject(subject);
      bmail.setBody(body.toString());
      bmail.send();
    }
    catch (Exception e)
    {
      String msg = "An unexpected error occurred while attempting to send an email " +
                   "notification to the system administrator regarding the users in the system that " +
                   "have mapping key collisions.";
      // Errors are logged, not rethrown, so a mail failure never fails the synchronization.
      LOG.logError(msg, e);
    }
  }
  
  /**
   * Does a clean-up of all collected connect data
   */
  public void cleanupAllConnectData() throws PersistenceException
  {
    UserMappingManager umm = UserMappingManagerFactory.getInstance();
    // The map is unregistered only when it exists; the registry settings are deleted either way.
    if (umm.mapExists(ConnectSmsConstants.CONNECT_USER_MAP_NAME))
    {
      umm.unregisterMap(ConnectSmsConstants.CONNECT_USER_MAP_NAME);
    }
    deleteSynchronizationData();
  }
  
}
