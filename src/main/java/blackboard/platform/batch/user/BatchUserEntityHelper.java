/*
 * Maps a fixed 26-column user feed layout onto Blackboard users for create, update, delete and
 * preview. The static block runs addColumn once per column, filling the shared attrdefs map and
 * headers array by column index. load reads the user name in column 0, fetches the stored User and
 * copies its attributes into a new BatchUser. persist works on a BatchUser: it resolves the portal
 * role, falling back to a cached default. It then encodes the password, checks each text field's
 * characters, saves the user and returns a localized success. remove and previewRemove both load
 * the user and refuse protected accounts with a BatchWarning marked as an error, and only remove
 * deletes.
 */
package blackboard.platform.batch.user;

import blackboard.data.BbAttribute;
import blackboard.data.BbAttributes;
import blackboard.data.ValidationException;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.impl.BasePropertyDefinition;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.batch.BatchSuccess;
import blackboard.platform.batch.BatchWarning;
import blackboard.platform.batch.feed.DataRow;
import blackboard.platform.batch.helper.EntityHelper;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManager;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatchUserEntityHelper implements EntityHelper
{
  /**
   * Keyed by attribute name; as a HashMap it keeps no column order, so headers holds the
   * positional view.
   */
  private final static Map<String, PropertyAttributeDefinition> attrdefs = new HashMap<String, PropertyAttributeDefinition>();
  /**
   * Column indexes are positions in a feed line; NUMBER_OF_COLUMNS must stay one more than the
   * highest index (25 + 1 = 26) because it sizes headers.
   */
  private final static int USER_ID_COLUMN = 0;
  private final static int LASTNAME_COLUMN = 1;
  private final static int FIRSTNAME_COLUMN = 2;
  private final static int EMAIL_COLUMN = 3;
  private final static int PASSWORD_COLUMN = 4;
  private final static int STUDENT_ID_COLUMN = 5;
  private final static int MIDDLE_NAME_COLUMN = 6;
  private final static int JOB_TITLE_COLUMN = 7;
  private final static int DEPARTMENT_COLUMN = 8;
  private final static int COMPANY_COLUMN = 9;
  private final static int STREET_1_COLUMN = 10;
  private final static int STREET_2_COLUMN = 11;
  private final static int CITY_COLUMN = 12;
  private final static int STATE_COLUMN = 13;
  private final static int ZIP_COLUMN = 14;
  private final static int COUNTRY_COLUMN = 15;
  private final static int WORKPHONE_COLUMN = 16;
  private final static int HOMEPHONE_COLUMN = 17;
  private final static int WORKFAX_COLUMN = 18;
  private final static int MOBILEPHONE_COLUMN = 19;
  private final static int WEBSITE_COLUMN = 20;
  private final static int PRIMARY_ROLE_COLUMN = 21;
  private final static int AVAILABLE_COLUMN = 22;
  private final static int OTHERNAME_COLUMN = 23;
  private final static int SUFFIX_COLUMN = 24;
  private final static int TITLE_COLUMN = 25;
  private final static int NUMBER_OF_COLUMNS = 26;
  /**
   * The user name column identifies the row; getKeyColumnId, getKeyColumn and load all read this
   * index.
   */
  private final static int KEY_COLUMN = USER_ID_COLUMN;
  /**
   * Each slot stays null until addColumn fills it during class initialization.
   */
  private final static String[] headers = new String[NUMBER_OF_COLUMNS];

  /**
   * Registers a column in both shared structures at once; a repeated name replaces the earlier map
   * entry and a repeated index replaces the earlier header.
   */
  private static void addColumn(
      int num,
      String name,
      PropertyAttributeDefinition.ValueType vt,
      boolean required)
  {
    BasePropertyDefinition d = new BasePropertyDefinition();
    d.setName(name);
    d.setValueType(vt);
    d.setSystemRequired(required);
    attrdefs.put(name, d);
    headers[num] = name;
  }

  /**
   * A shallow copy is enough because the String elements themselves cannot change.
   */
  @Override
  public String[] getFixedHeaderRow()
  {
    // clone to ensure immutability
    return headers.clone();
  }

  /**
   * Static initializers run in textual order, so this block must stay below the attrdefs and
   * headers declarations or addColumn would find them null.
   */
  static
  {
    addColumn(
        USER_ID_COLUMN,
        "UserName",
        PropertyAttributeDefinition.ValueType.TinyString,
        true);
    addColumn(
        LASTNAME_COLUMN,
        "FamilyName",
        PropertyAttributeDefinition.ValueType.ShortString,
        true);
    addColumn(
        FIRSTNAME_COLUMN,
        "GivenName",
        PropertyAttributeDefinition.ValueType.ShortString,
        true);
    addColumn(
        EMAIL_COLUMN,
        "Email",
        PropertyAttributeDefinition.ValueType.ShortString,
        false);
    addColumn(
        PASSWORD_COLUMN,
        "Password",
        PropertyAttributeDefinition.ValueType.UnlimitedString,
        false);
    addColumn(
        STUDENT_ID_COLUMN,
        "StudentId",
        PropertyAttributeDefinition.ValueType.ShortString,
        false);
    addColumn(
        MIDDLE_NAME_COLUMN,
        "MiddleName",
        PropertyAttributeDefinition.ValueType.ShortString,
        false);
    addColumn(
        JOB_TITLE_COLUMN,
        "JobTitle",
        PropertyAttributeDefinition.ValueType.ShortString,
        false);
    addColumn(
        DEPARTMENT_COLUMN,
        "Department",
        PropertyAttributeDefinition.ValueType.ShortString,
        false);
    addColumn(
        COMPANY_COLUMN,
        "Company",
        PropertyAttributeDefinition.ValueType.ShortString,
        false);
    addColumn(
        STREET_1_COLUMN,
        "Street1",
        PropertyAttributeDefinition.ValueType.ShortString,
        false);
    addColumn(
        STREET_2_COLUMN,
        "Street2",
        PropertyAttributeDefinition.ValueType.ShortString,
        false);
    addColumn(
        CITY_COLUMN,
        "City",
        PropertyAttributeDefinition.ValueType.TinyString,
        false);
    addColumn(
        STATE_COLUMN,
        "State",
        PropertyAttributeDefinition.ValueType.TinyString,
        false);
    addColumn(
        ZIP_COLUMN,
        "ZipCode",
        PropertyAttributeDefinition.ValueType.TinyString,
        false);
    addColumn(
        COUNTRY_COLUMN,
        "Country",
        PropertyAttributeDefinition.ValueType.TinyString,
        false);
    addColumn(
        WORKPHONE_COLUMN,
        "BusinessPhone1",
        PropertyAttributeDefinition.ValueType.TinyString,
        false);
    addColumn(
        HOMEPHONE_COLUMN,
        "HomePhone1",
        PropertyAttributeDefinition.ValueType.TinyString,
        false);
    addColumn(
        WORKFAX_COLUMN,
        "BusinessFax",
        PropertyAttributeDefinition.ValueType.TinyString,
        false);
    addColumn(
        MOBILEPHONE_COLUMN,
        "MobilePhone",
        PropertyAttributeDefinition.ValueType.TinyString,
        false);
    addColumn(
        WEBSITE_COLUMN,
        "WebPage",
        PropertyAttributeDefinition.ValueType.ShortString,
        false);
    // The role column uses BatchUser.PORTAL_ROLE as its name, so its value lands in the
    // non-database attribute that getBatchPortalRoleId later reads.
    addColumn(
        PRIMARY_ROLE_COLUMN,
        BatchUser.PORTAL_ROLE,
        PropertyAttributeDefinition.ValueType.ShortString,
        false);
    addColumn(
        AVAILABLE_COLUMN,
        "IsAvailable",
        PropertyAttributeDefinition.ValueType.Boolean,
        false);
    addColumn(
        OTHERNAME_COLUMN,
        "OtherName",
        PropertyAttributeDefinition.ValueType.ShortString,
        false);
    addColumn(
        SUFFIX_COLUMN,
        "Suffix",
        PropertyAttributeDefinition.ValueType.ShortString,
        false);
    addColumn(
        TITLE_COLUMN,
        "Title",
        PropertyAttributeDefinition.ValueType.ShortString,
        false);
  }

  // accepts loosely coded (5) versions and simplified lines. Just make
  // sure the line has 5 entries.
  @Override
  public int minimumColumns()
  {
    // Five columns cover indexes 0 to 4: UserName, FamilyName, GivenName, Email and Password,
    // which include all three required columns.
    return 5;
  }

  @Override
  public String getKeyColumnId(String[] line)
  {
    // An empty array throws ArrayIndexOutOfBoundsException here, as there is no bounds check.
    return line[KEY_COLUMN];
  }

  public boolean variableLineLengthAllowed()
  {
    return true;
  }

  public void init()
  {
  }

  public String getUniqueAttributeKey()
  {
    // Must equal the header registered for the key column, "UserName".
    return "UserName";
  }

  // most of these methods are not applicable.   If we are required to implement them, then obviously
  // they need work.
  public String getDefaultValue(DataRow dataRow, PropertyAttributeDefinition attributeDefinition)
  {
    // TODO: do nothing for now
    return null;
  }

  /**
   * As written, this always returns a new BatchUser or throws, so callers' null checks on its
   * result are never reached through this method.
   */
  public Object load(String[] args, Object obExtras)
      throws KeyNotFoundException,
      PersistenceException
  {

    // the first column is the key
    String userId = args[USER_ID_COLUMN];

    UserDbLoader loader = UserDbLoader.Default.getInstance();
    // The key value is passed to the loader exactly as read, with no trimming or case change.
    User user = loader.loadByUserName(userId);

    // the row is applied to a BatchUser holding copies of the stored values, which persist saves
    // as an update of that user
    BatchUser batchUser = new BatchUser();
    BbAttributes stored = new BbAttributes();
    for (BbAttribute att : user.getBbAttributes().getBbAttributeList())
    {
      // Each attribute is rebuilt from its type, name and value with the new BatchUser's attribute
      // set given as the last argument.
      stored.addBbAttribute(new BbAttribute(att.getType(), att.getName(), att.getValue(), batchUser.getBbAttributes()));
    }
    batchUser.getBbAttributes().addBbAttributes(stored);
    return batchUser;
  }

  public void processKeyColumn(
      String[] patts,
      Map<String, PropertyAttributeDefinition> pattmap)
  {
    // TODO: do nothing for now
  }

  // symbolic references are not used by this helper
  public Id mapFromSymbolicReference(String sym, PropertyAttributeDefinition att)
  {
    return null;
  }

  public String mapToSymbolicReference(Id id, PropertyAttributeDefinition att)
  {
    return null;
  }

  @Override
  public boolean isUniqueAttributeKeyExists()
  {
    // Consistent with getUniqueAttributeKey returning the user name column.
    return true;
  }

  /********************************************************************************************************/
  /********************************************************************************************************/
  // Persists users to the database, or processes a delete. Throws
  // appropriate exceptions.
  /********************************************************************************************************/
  /********************************************************************************************************/

  public static final String VALID_EMAILPATTERN = "(['`a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9])+$";
  public static final String INVALID_EMAIL_MSG_KEY = "batch.invalid.email";

  /**
   * Treats the regex as a set of forbidden characters and reports failures with the id-specific
   * message key.
   */
  public static void validateFieldChars(String v, String invalidCharRegex, String replacementStr)
      throws ValidationException
  {
    validateFieldChars(v, invalidCharRegex, replacementStr, true, "batch.invalid.characters.in.id");
  }

  /**
   * Works in two modes. When isRegexNotValidPattern is true, the pattern lists forbidden
   * characters and any occurrence fails. The message then carries the value and a suggestion with
   * every match replaced. Otherwise the whole value must match the pattern. A null value passes in
   * both modes.
   */
  public static void validateFieldChars(
      String v,
      String matchedPattern,
      String replacementStr,
      boolean isRegexNotValidPattern,
      String failToValidateMsgKey)
      throws ValidationException
  {
    BbResourceBundle mgr;

    if (null == v)
      return;

    // The pattern is wrapped as ".*" + pattern + "+.*", so it should be a single regex unit such
    // as a character class, or the "+" binds only to its last token; an empty value never matches
    // and passes.
    if (isRegexNotValidPattern && v.matches(".*" + matchedPattern + "+.*"))
    {
      // Example: "john smith&co" with "[ &#+<>%=]" and "_" suggests "john_smith_co".
      String suggestedValue = v.replaceAll(matchedPattern, replacementStr);
      mgr = BundleManagerFactory.getInstance().getBundle("batch_tools");
      throw new ValidationException(mgr.getString(failToValidateMsgKey, v, suggestedValue));
    }
    else if (!isRegexNotValidPattern && !v.matches(matchedPattern))
    {
      mgr = BundleManagerFactory.getInstance().getBundle("batch_tools");
      throw new ValidationException(mgr.getString(failToValidateMsgKey));
    }
  }

  public BatchSuccess persist(Object o, Object obExtras)
      throws PersistenceException,
      ValidationException
  {
    // Stays null, and nothing is saved, when the object is not a BatchUser.
    BatchSuccess rc = null;
    
    // 1 > Check if user object is exist
    if (o instanceof BatchUser)
    {
      BatchUser user = (BatchUser)o;
      
      
      // 2 > Get and set user information from data input file
      
      UserDbPersister persister = UserDbPersister.Default.getInstance();
      
      // set the portal role value for the user
      Id portalRoleId = user.getBatchPortalRoleId();
      // An empty role attribute yields UNSET_ID from getBatchPortalRoleId, so such rows get the
      // institution default.
      if (portalRoleId.equals(Id.UNSET_ID))
        portalRoleId = getDefaultPortalRoleId();
      // Must precede getPortalRoleDescription, which falls back to this id when no PortalRole
      // object is attached.
      user.setPortalRoleId(portalRoleId);
      
      String portalRoleStr = getPortalRoleDescription(user);
      
      String passwdStr = user.getPassword();
      // Both null and empty passwords fall back to the user name, so a row with only the first
      // four columns still gets a password.
      if (StringUtil.isEmpty(passwdStr))
      {
        // an empty password defaults to the user name
        passwdStr = user.getUserName();
      }
      // The encoded value replaces the raw one on the same object that is saved below.
      user.setPassword(SecurityUtil.encodePassword(passwdStr));
      
      // Suggest changes if there are invalid characters
      validateFieldChars(user.getUserName(), "[ &#+<>%=]", "_");
      validateFieldChars(user.getStudentId(), "[<>]", "_");
      validateFieldChars(user.getGivenName(), "[<>]", "_");
      validateFieldChars(user.getMiddleName(), "[<>]", "_");
      validateFieldChars(user.getFamilyName(), "[<>]", "_");
      validateFieldChars(user.getOtherName(), "[<>]", "_");
      validateFieldChars(user.getSuffix(), "[<>]", "_");
      validateFieldChars(user.getTitle(), "[<>]", "_");
      if(StringUtil.notEmpty(user.getEmailAddress())) {
    	  validateFieldChars(user.getEmailAddress(), VALID_EMAILPATTERN, "_", false, INVALID_EMAIL_MSG_KEY);
      }
      validateFieldChars(user.getCompany(), "[<>]", "_");
      validateFieldChars(user.getJobTitle(), "[<>]", "_");
      validateFieldChars(user.getDepartment(), "[<>]", "_");
      validateFieldChars(user.getStreet1(), "[<>]", "_");
      validateFieldChars(user.getStreet2(), "[<>]", "_");
      validateFieldChars(user.getCity(), "[<>]", "_");
      validateFieldChars(user.getState(), "[<>]", "_");
      validateFieldChars(user.getZipCode(), "[<>]", "_");
      validateFieldChars(user.getCountry(), "[<>]", "_");
      validateFieldChars(user.getWebPage(), "[<>]", "_");
      validateFieldChars(user.getHomePhone1(), "[<>]", "_");
      validateFieldChars(user.getBusinessPhone1(), "[<>]", "_");
      validateFieldChars(user.getBusinessFax(), "[<>]", "_");
      validateFieldChars(user.getMobilePhone(), "[<>]", "_");
   
      
      // 3 > Save (create/update) user to Bb data tables
      
      persister.persist(user);
      
      BbResourceBundle mgr = BundleManagerFactory.getInstance().getBundle("batch_tools");
      // The role description was computed before saving, so it reflects the role resolved above.
      rc = new BatchSuccess(mgr.getString("user.create.success.new",
          user.getUserName(), portalRoleStr));
    }
    return rc;
  }

  // cached id of the default portal role
  private static Id defaultRoleId = Id.UNSET_ID;

  /**
   * The first call loads the default role and stores its id in the static field. Later calls on
   * any instance reuse it for the life of the class, so a changed default is not picked up.
   */
  private Id getDefaultPortalRoleId() throws PersistenceException
  {
    if (defaultRoleId.equals(Id.UNSET_ID))
    {
      // And, we need to know the Blackboard primary role for the user when we
      // create them.
      PortalRole aRole = PortalRoleDbLoader.Default
          .getInstance().loadDefault();
      defaultRoleId = aRole.getId();
    }
    return defaultRoleId;
  }

  // the name of the user's portal role, or the "none" status text when no role is set
  private String getPortalRoleDescription(BatchUser user) throws ValidationException
  {
    // the PortalRole may not be loaded yet
    PortalRole role = user.getPortalRole();
    // When no role object is attached, the id set in persist decides between the "none" text and a
    // database lookup.
    if (null == role)
    {
      Id roleId = user.getPortalRoleId();
      if (roleId.equals(Id.UNSET_ID))
      {
        BundleManager mgr = BundleManagerFactory
            .getInstance();
        // Reached only when the id is still UNSET_ID, which persist never leaves, since it
        // substitutes the default first.
        return mgr.getBundle("common").getString("status.none");
      }
      else
      {
        try
        {
          PortalRoleDbLoader loader = PortalRoleDbLoader.Default
              .getInstance();
          role = loader.loadById(roleId);
        }
        catch (PersistenceException e)
        {
          // this really should not happen
          BundleManager mgr = BundleManagerFactory
              .getInstance();
          // The lookup failure becomes the same invalid-role validation message that
          // getBatchPortalRoleId uses, quoting the raw column value.
          throw new ValidationException(mgr.getBundle("batch_tools")
              .getString("error.invalid.inst.role.new",
                  user.getRawBatchPortalRole()));
        }
      }
    }
    return role.getRoleName();
  }

  // The submitter and the protected system accounts may not be removed.
  private boolean userCanBeRemoved(User user, Object obExtras)
  {
    // The name is compared case-sensitively, so "Administrator" does not match the protected
    // "administrator".
    String userName = user.getUserName();

    // The submitter check applies only when the extras object is a BatchUserExtraInfo; with other
    // extras or null, only the fixed accounts are protected.
    if (null != obExtras && obExtras instanceof BatchUserExtraInfo)
    {
      BatchUserExtraInfo extras = (BatchUserExtraInfo)obExtras;
      // you are not allowed to remove yourself from the system
      if (user.getId().equals(extras.getSubmitterId()))
        return false;
    }

    // you cannot remove the administrator, guest or integration users
    if (userName.equals("administrator") || user.isGuest() ||
        userName.equals("integration"))
      return false;

    // everyone else can be deleted
    return true;
  }

  /**
   * Unlike previewRemove, a lookup failure here propagates to the caller as a
   * PersistenceException.
   */
  public BatchSuccess remove(String[] args, Object obExtras) throws PersistenceException
  {
    User user = null;
    String msg = null;
    BatchSuccess rc = null;

    user = (User)load(args, obExtras);
    if (null != user)
    {
      UserDbPersister persister;
      BundleManager mgr = BundleManagerFactory.getInstance();
      BbResourceBundle resource = mgr.getBundle("batch_tools");

      if (!userCanBeRemoved(user, obExtras))
      {
        // to delete or preview removal of the admin subject.
        msg = resource.getString("error.protected.user.delete", user.getUserName());
        rc = new BatchWarning(msg);
        // Marking the warning as an error tells the caller the row failed although no exception is
        // thrown.
        rc.setActuallyAnError(true);
      }
      else
      {
        // delete the user
        persister = UserDbPersister.Default.getInstance();
        // The BatchUser copy from load is deleted, and it carries the stored user's attributes.
        persister.delete(user);

        // the user's name is formatted for the current locale
        LocaleManager lmgr = LocaleManagerFactory.getInstance();
        BbLocale locale = lmgr.getLocale();
        // Arguments are user name, then formatted name; previewRemove passes them in the opposite
        // order for its own message key.
        msg = resource.getString("remove.users.list.new",
            user.getUserName(), locale.formatName(user, BbLocale.Name.SHORT));
        rc = new BatchSuccess(msg);
      }
    }
    return rc;
  }

  // Reports what a remove would do, without deleting anything
  public BatchSuccess previewRemove(String[] line, Object obExtras)
  {
    User user = null;
    String msg = null;
    BatchSuccess rc = null;

    try
    {
      // A failed lookup leaves user null, so the method returns null instead of a message.
      user = (User)load(line, obExtras);
    }
    catch (PersistenceException e)
    {/* do nothing; the message will not be issued */}

    if (null != user)
    {
      BundleManager mgr = BundleManagerFactory.getInstance();
      BbResourceBundle resource = mgr.getBundle("batch_tools");

      if (!userCanBeRemoved(user, obExtras))
      {
        // to delete or preview removal of the admin subject.
        msg = resource.getString("error.protected.user.delete", user.getUserName());
        rc = new BatchWarning(msg);
        // this is a rare instance when we are actually telling the client
        // NOT to delete.
        rc.setActuallyAnError(true);
      }
      else
      {
        msg = resource.getString("user.delete.confirm.new",
            LocaleManagerFactory.getInstance().getLocale()
                .formatName(user, BbLocale.Name.SHORT),
            user.getUserName());
        rc = new BatchSuccess(msg);
      }
    }
    return rc;
  }

  public boolean exists(String[] args, Object obExtras)
  {
    try
    {
      // Any PersistenceException from the lookup counts as "does not exist".
      return load(args, obExtras) != null;
    }
    catch (PersistenceException Pe)
    {
      return false;
    }
  }

  public List<PropertyAttributeDefinition> getAttributeDefinitions()
  {
    // A new list is built on each call in HashMap order; use getFixedHeaderRow when column order
    // matters.
    List<PropertyAttributeDefinition> list = new ArrayList<PropertyAttributeDefinition>();

    list.addAll(attrdefs.values());

    return list;
  }

  public Map<String, PropertyAttributeDefinition> getAttributeDefinitionsMap()
  {
    // Returns the static map itself, not a copy, so every instance and caller sees the same
    // definitions.
    return attrdefs;
  }

  public int getKeyColumn()
  {
    return KEY_COLUMN;
  }

  public List<PropertyAttributeDefinition> getSupportedAttributes()
  {
    // Every registered column is reported as supported.
    return getAttributeDefinitions();
  }

}
