package blackboard.platform.security;

import blackboard.data.Identifiable;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.algorithm.CryptoAlgorithmManager;
import blackboard.platform.security.authentication.BbSecurityException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Permission;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility methods for use in security related endeavors.
 */
@PublicAPI
public class SecurityUtil
{
  /**
   * Use throughout this class.
   */
  public static final String HASH_ALGORITHM = "MD5";

  /**
   * The radix (16) for uppercase hex digits.
   */
  private static final int HEX_RADIX = 16;

  /**
   * Checks for a permission in the <code>permission</code> map and if the
   * permission is granted to the code checks it against the current security
   * manager.
   * 
   * @param perm the permission to check for
   * @throws SecurityException if the security manager has an invalid permission
   */
  public static void checkPermission(Permission perm)
  {
    if (null == perm)
    {
      return;
    }

    SecurityManager secMgr = System.getSecurityManager();
    if (null == secMgr)
    {
      return;
    }

    try
    {
      secMgr.checkPermission(perm);
    }
    catch (SecurityException ace)
    {
      LogServiceFactory.getInstance().logDebug("Permission error", ace);
      throw ace;
    }
  }

  /**
   * Determines whether the current security setting allows for the passed
   * permission.
   * 
   * @param perm The permission to check for
   * @return true if the current security manager is set and has the passed
   *         permission, otherwise false.
   */
  public static boolean hasPermission(Permission perm)
  {
    try
    {
      checkPermission(perm);
      return true;
    }
    catch (SecurityException ace)
    {
      return false;
    }
  }

  /**
   * Takes a byte array and returns a string in hexadecimal form
   * 
   * @param bytes array of character bytes
   * @return a string in hexadecimal form
   */
  private static String getHexString(byte[] bytes)
  {
    char[] chars = new char[bytes.length * 2];

    for (int i = 0; i < bytes.length; i++)
    {
      chars[i * 2 + 1] = getChar(bytes[i] & 0x0f);

      chars[i * 2] = getChar((bytes[i] & 0xf0) >> 4);
    }

    return new String(chars);
  }

  /**
   * Helper method for getHexString. This takes a byte value and maps it to
   * uppercase hex in string form.
   * 
   * @param intTest byte value
   * @return character value in uppercase hex in string form
   */
  private static char getChar(int intTest)
  {
    return Character.toUpperCase(Character.forDigit(intTest, HEX_RADIX));
  }

  /**
   * Creates a hash string of a given string.
   * 
   * @param input String to computer the hash value of
   * @return the MD5 hash of the <code>input</code>
   */
  public static String getHashValue(String input)
  {
    return getHashValue(input, "UTF-16LE");
  }

  /**
   * Encodes a password with the configured crypto algorithm.
   * 
   * @param password the password to encode
   * @return the encoded password, or null if encoding failed
   */
  public static String encodePassword(String password)
  {
    try
    {
      return CryptoAlgorithmManager.encodePassword(password);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logWarning("", e);
      return null;
    }
  }

  /**
   * Takes a string and performs an MD5 hash on the string
   * 
   * @param input a string user entered password
   * @param charSet the name of the character set being used to encode
   * @return a hashed value
   */
  public static String getHashValue(String input, String charSet)
  {
    byte[] digest = getDigest(input, charSet);

    return digest == null ? null : getHexString(digest);
  }

  /**
   * Computes the digest of the input using the shared digest instance.
   * 
   * @param input A string to return the hash digest of
   * @param charSet the name of the character set used to encode the input
   * @return The hash digest of the input, or null on error
   */
  private static synchronized byte[] getDigest(String input, String charSet)
  {
    if (null == input)
    {
      return null;
    }

    try
    {
      // The instance returned from getDigest is not threadsafe
      return MessageDigestHolder.MD.digest(input.getBytes(charSet));
    }
    catch (Exception exc)
    {
      LogServiceFactory.getInstance().logDebug("getDigest", exc);
    }
    finally
    {
      MessageDigestHolder.MD.reset();
    }

    return null;

  }

  /**
   * Throws an exception if the input user does not possess the input
   * entitlement.
   * 
   * @param uid The unique entitlement name
   */
  public static void checkEntitlement(String uid) throws AccessException
  {
    if (!userHasEntitlement(uid))
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
      throw new AccessException(bundle.getString("common.accessdenied.text"), uid);
    }
  }

  /**
   * Throws an exception if the input user does not possess the input entitlement
   * giving the user the given message.
   * 
   * @param uid The unique entitlement name
   * @param errMsg The message to be presented to the user
   */
  public static void checkEntitlement(final String uid, final String errMsg) throws AccessException
  {
    if (!userHasEntitlement(uid))
    {
      throw new AccessException(errMsg, uid);
    }
  }

  /**
   * Throws an exception if the input user does not possess the input
   * entitlement.
   * 
   * @param userId The user Id
   * @param courseId The course id
   * @param entitlement The entitlement being checked for
   * @throws AccessException if the user does not possess the entitlement in the given course
   */
  public static void checkEntitlement(Id userId, Id courseId, Entitlement entitlement)
      throws AccessException
  {
    if (!userHasEntitlement(userId, courseId, entitlement))
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
      throw new AccessException(bundle.getString("common.accessdenied.text"), entitlement
          .getEntitlementUid());
    }
  }

  /**
   * Throws an exception if the current user does not possess the entitlement
   * in the given context.
   * 
   * @param uid The unique entitlement name
   * @param context The id of the context to check
   * @throws AccessException if the user does not possess the entitlement in the context
   */
  public static void checkEntitlementInContext(String uid, Id context) throws AccessException
  {
    if (!userHasEntitlementInContext(uid, context))
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
      throw new AccessException(bundle.getString("common.accessdenied.text"), uid);
    }
  }

  /**
   * This method checks whether or not the user has the passed-in entitlement in
   * the context. If not, it throws BbSecurityException with an access denied
   * message.
   * 
   * @param uid The entitlement to be checked
   * @param request The current request
   * @throws blackboard.platform.security.authentication.BbSecurityException
   */
  public static void requireEntitledUser(String uid, HttpServletRequest request)
      throws BbSecurityException
  {
    boolean userHasEntitlement = userHasEntitlement(uid);
    if (!userHasEntitlement)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
      throw new BbSecurityException(bundle.getString("common.accessdenied.text"), request);
    }
  }

  /**
   * Checks whether or not the user has a specified entitlement.
   * 
   * @param entitlementUID unique id of the Entitlement
   * @return whether the user has the specified entitlement
   */
  public static boolean userHasEntitlement(String entitlementUID)
  {
    return userHasEntitlement(new Entitlement(entitlementUID));
  }

  /**
   * Checks whether the current user has a specified entitlement in the current
   * scope context.
   * 
   * @param entitlement the Entitlement to check
   * @return whether the user has the specified entitlement
   */
  public static boolean userHasEntitlement(Entitlement entitlement)
  {
    return getAccessManagerService().userHasEntitlement(entitlement);
  }

  /**
   * 
   * Checks the durable bit on the course membership whether the user has a specified entitlement
   * in the current scope context.
   * 
   * @param user The user.
   * @param courseMembership The course membership. A null course membership will result in a false
   *        entitlement check.
   * @param entitlement The Entitlement to check
   * @return whether the user has the specified entitlement
   * @see AccessManagerService#userHasEntitlement(User, CourseMembership, Entitlement)
   */
  public static boolean userHasEntitlement(User user, CourseMembership courseMembership,
      Entitlement entitlement)
  {
    return getAccessManagerService().userHasEntitlement(user, courseMembership, entitlement);
  }

  /**
   * Checks whether the current user has the privilege in explicit scope context.
   * 
   * @param entitlement entitlement to be checked
   * @param obj BbResource to check if has the priv
   * @return whether the user has the specified entitlement
   */
  public static boolean userHasEntitlement(Entitlement entitlement, Identifiable obj)
  {
    return getAccessManagerService().userHasEntitlement(entitlement, obj);
  }

  /**
   * Checks whether the current user has the specified entitlements in the
   * current scope context.
   * 
   * @param entitlementNames unique ids of the Entitlements
   * @return whether the user has all of the specified entitlements
   */
  public static boolean userHasAllEntitlements(String[] entitlementNames)
  {
    return getAccessManagerService().userHasAllEntitlements(entitlementNames);
  }

  /**
   * Checks whether the current user has any of the specified entitlements in the
   * current scope context.
   * 
   * @param entitlementNames unique ids of the Entitlements
   * @return whether the user has any of the specified entitlements
   */
  public static boolean userHasAnyEntitlements(String[] entitlementNames)
  {
    return getAccessManagerService().userHasAnyEntitlements(entitlementNames);
  }

  /**
   * Checks whether the user has any of the specified course entitlements
   * in the specified course context.
   * 
   * @param userId The user.
   * @param courseId The course to check entitlements against.
   * @param entitlementNames unique ids of the course entitlements
   * @return whether the user has any of the specified course entitlements
   */
  public static boolean userHasAnyEntitlementsInGroup(Id userId, Id courseId,
      String[] entitlementNames)
  {
    return getAccessManagerService().userHasAnyEntitlementsInGroup(userId, courseId,
        entitlementNames);
  }

  /**
   * determines whether the current user has the specified entitlement in the
   * specified scope.
   * 
   * @param entitlementUid The id that unique identifies the entitlement string.
   * @param targetContextId The scope Id to be checked
   * @return true if the user has the entitlement in this scope, false otherwise.
   */
  public static boolean userHasEntitlementInContext(String entitlementUid, Id targetContextId)
  {
    return getAccessManagerService().userHasEntitlementInContext(entitlementUid, targetContextId);
  }

  /**
   * Check whether or not a user has an entitlement.
   * 
   * @param entitlement the entitlement to check
   * @param targetContextId the id of the context to check
   * @return true if the user has an entitlement in the target context
   */
  public static boolean userHasEntitlementInContext(Entitlement entitlement, Id targetContextId)
  {
    return getAccessManagerService().userHasEntitlementInContext(entitlement, targetContextId);
  }

  /**
   * Check whether or not a user has any of the passed-in entitlements within
   * the target context
   * 
   * @param targetContext The id of the context to check
   * @param entitlementUidArray The entitlment UIDS to check
   * @return true if the user has any of the passed entitlments in the specified
   *         target context
   */
  public static boolean userHasAnyEntitlementInContext(Id targetContext,
      String... entitlementUidArray)
  {
    return getAccessManagerService().userHasAnyEntitlementInContext(targetContext,
        entitlementUidArray);
  }

  /**
   * @param targetContext The id of the context to check
   * @param entitlementUidArray The entitlment UIDS to check
   * @return Set<String> of entitlements user has in the target context
   */
  public static Set<String> getUserEntitlementsInContext(Id targetContext,
      String... entitlementUidArray)
  {
    return getAccessManagerService().getUserEntitlementsInContext(targetContext,
        entitlementUidArray);
  }

  /**
   * Retrieve a reference to a resource bundle associated with the security
   * package.
   * 
   * @return A reference to the resource bundle for this namespace.
   */
  public static BbResourceBundle getBundle()
  {
    return BundleManagerFactory.getInstance().getBundle("security");
  }

  /**
   * Loads course Ids where the user has the entitlement.
   * 
   * @param userId Id for User to check for.
   * @param entitlement Entitlement to check for.
   * @return Ids for courses where the user has the entitlement.
   */
  public static Set<Id> getCourseIdsWithEntitlement(Id userId, Entitlement entitlement)
  {
    return getAccessManagerService().getCourseIdsWithEntitlement(userId, entitlement);
  }

  /**
   * Checks if User is a member of a course and has the entitlement in that course.
   * 
   * @param userId Id for User to check for.
   * @param courseId Id for the course where the user has the entitlement
   * @param entitlement Entitlement to check for.
   * @return true if user is a member of CourseId and has the entitlement in that course.
   */
  public static boolean userHasEntitlement(Id userId, Id courseId, Entitlement entitlement)
  {
    return getAccessManagerService().userHasEntitlement(userId, courseId, entitlement);
  }

  private static AccessManagerService getAccessManagerService()
  {
    return AccessManagerServiceFactory.getInstance();
  }

  /**
   * Computes an insecure MAC from the sum of the character values of the data
   * and the secret key.
   * 
   * @deprecated DO NOT USE.
   */
  @Deprecated
  public static String calculateInsecureMac(String data, String secretKey)
  {
    String dataValue = String.valueOf(calculateAsciiValue(data));
    return calculateHash(dataValue + secretKey);
  }

  public static String calculateMac(Map<String, String> data, String secretKey)
  {
    List<String> argsKeys = new ArrayList<String>();
    for (String k : data.keySet())
      argsKeys.add(k);
    Collator coll = Collator.getInstance(Locale.US);
    coll.setStrength(Collator.PRIMARY);
    Collections.sort(argsKeys, coll);
    StringBuilder dataValue = new StringBuilder();
    for (String key : argsKeys)
    {
      dataValue.append(data.get(key));
    }
    return calculateHash(dataValue + secretKey);
  }

  public static int calculateAsciiValue(String data)
  {
    char[] charArray = data.toCharArray();
    int total = 0;
    for (int i = 0; i < charArray.length; i++)
    {
      total += charArray[i];
    }
    return total;
  }

  public static synchronized String calculateHash(String data)
  {
    byte[] bytes = null;
    try
    {
      bytes = data.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      bytes = data.getBytes();
    }
    try
    {
      byte[] md5Bytes = MessageDigestHolder.MD.digest(bytes);
      return convertBytesToHex(md5Bytes);
    }
    finally
    {
      MessageDigestHolder.MD.reset();
    }
  }

  public static String calculateHash(String value, String digestAlgorithm)
      throws UnsupportedEncodingException, NoSuchAlgorithmException
  {
    byte[] utf8bytes = value.getBytes("UTF-8");

    byte[] crypographicHash = MessageDigest.getInstance(digestAlgorithm).digest(utf8bytes);

    return convertBytesToHex(crypographicHash);
  }

  private static String convertBytesToHex(byte[] data)
  {
    StringBuilder sb = new StringBuilder();

    for (byte currByte : data)
    {
      int byteAsInt = currByte;

      if (byteAsInt < 0)
      {
        // Adjusting the minus value to unsigned. Java doesn't have an unsigned data type, so
        // making new values ourselves.
        byteAsInt = byteAsInt + 256;
      }

      String hex = Integer.toHexString(byteAsInt);

      if (hex.length() == 1)
      {
        sb.append('0');
      }

      sb.append(hex);
    }

    return sb.toString();
  }

  private static class MessageDigestHolder
  {
    public static final MessageDigest MD = getDigest();

    private static MessageDigest getDigest()
    {
      try
      {
        return MessageDigest.getInstance(HASH_ALGORITHM);
      }
      catch (NoSuchAlgorithmException e)
      {
        throw new SecurityException("No such algorithm: " + HASH_ALGORITHM, e);
      }
    }
  }
  
  /**
   * Helper method for checking for path traversal attacks
   * Throws security exception is a parent path is found
   * @param path the path to check
   * @return false if no parent path is found
   * @throws SecurityException if a parent path is found
   */
  public static boolean checkForPathTraversalAttack(String path) throws SecurityException   
  {
    boolean isAttack = false;
    String temp = path.replace('\\','/');
    if (temp.contains("../"))
    {
      isAttack = true;
    }
    try
    {
      temp = URLDecoder.decode(path, "UTF-8").replace('\\','/');
    }
    catch (UnsupportedEncodingException e)
    {
    }
    if (temp.contains("../"))
    {
      isAttack = true;
    }
    if(isAttack)
    {
      throw new SecurityException("Path Traversal attack blocked.");
    }
    return isAttack;
  }
  
  /**
   * Convenience method for ensuring user has course entitlements without
   * needing a current context.
   * 
   * @param user The user.
   * @param courseId The course id.
   * @param entitlement The Entitlement to check
   * @return whether the user has the specified entitlement
   * @throws PersistenceException
   */
  public static boolean userHasCourseEntitlement(User user, Id courseId, Entitlement entitlement) throws PersistenceException
  {
    CourseMembership courseMembership = null;
    try
    {
      courseMembership = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, user.getId());
    }
    catch(KeyNotFoundException knfe)
    {
      // NOP, if membership has not been loaded, the user does not have entitlement
      return false;
    }
    return userHasEntitlement(user, courseMembership, entitlement);
  }
  
  /**
   * Determines if user is available in the given course and membership.
   * 
   * @param user The user whose course membership is to be checked for its enableness.
   * @param course The course that the user is a member of.
   * @param courseMembership The membership to verify its enableness. Can be null, will load automatically
   * @return True if the course membership is active and available.
   */
  public static boolean checkUsersAvailabilityInCourse(final User user, final Course course, final CourseMembership courseMembership)
  {
    return checkUsersAvailabilityInCourse(user.getId(), course.getId(), courseMembership);
  }
  
  /**
   * Determines if user is available in the given course and membership.
   * 
   * @param userId The id for the user whose course membership is to be checked for its enableness.
   * @param courseId The id for the course that the user is a member of.
   * @param courseMembership The membership to verify its enableness. Can be null, will load automatically
   * @return True if the course membership is active and available.
   * @throws IllegalArgumentException if the membership does not belong to the given user and course
   */
  public static boolean checkUsersAvailabilityInCourse(final Id userId, final Id courseId, CourseMembership courseMembership)
  {
    boolean isAvailable = false;
    
    try
    {
      if(courseMembership == null)
      {
        CourseMembershipDbLoader loader = CourseMembershipDbLoader.Default.getInstance();
        courseMembership = loader.loadByCourseAndUserId(courseId, userId);
      }
      else if(!courseMembership.getUserId().equals(userId) || !courseMembership.getCourseId().equals(courseId))
      {
        throw new IllegalArgumentException("Invalid membership for given user and course.");
      }
    }
    catch (PersistenceException pe)
    {
      LogServiceFactory.getInstance().logInfo("Error loading course membership", pe);
    }

    if(courseMembership != null)
    {
      boolean membershipIsEnabled = courseMembership.getBbAttributes().getSafeInteger("RowStatus").intValue() == 0;
      
      isAvailable = membershipIsEnabled && courseMembership.getIsAvailable();
    }
    
    return isAvailable;
  }
}
