/*
 * Checks and applies rows of a batch feed that enroll users in one course or organization, where
 * each row holds user attributes plus a course role and an availability flag. A static block fixes
 * the twenty-six column names and their attribute definitions, which the header and definition
 * methods expose. load and exists answer whether a row's user is already enrolled. persist finds
 * or creates the user, then adds the membership. Both need a BatchUserEnrollmentExtraInfo for the
 * course id and org flag, and both share its cached User to skip repeat lookups by user name.
 */
package blackboard.platform.batch.userenroll;

import blackboard.data.ValidationException;
import blackboard.data.course.CourseMembership;
import blackboard.data.role.PortalRole;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.impl.BasePropertyDefinition;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.batch.BatchSuccess;
import blackboard.platform.batch.BatchUtil;
import blackboard.platform.batch.feed.DataRow;
import blackboard.platform.batch.helper.EntityHelper;
import blackboard.platform.batch.user.BatchUserEntityHelper;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.persist.CourseRoleDbLoader;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entity helper for batch enrollment of users into a course or organization.
 */
public class BatchUserEnrollmentEntityHelper implements EntityHelper
{
  /**
   * The ids and definitions of all the columns
   */
  private static final Map<String, PropertyAttributeDefinition> ATTRIBUTE_DEFS = new HashMap<String, PropertyAttributeDefinition>();

  /**
   * Attribute names indexed by column number
   */
  private static final String[] HEADERS = new String[26];

  /**
   * These indices set each column's position in a feed line. The static block uses them to fill
   * HEADERS, and load reads USER_ID_COLUMN directly.
   */
  private static final int USER_ID_COLUMN = 0;
  private static final int LASTNAME_COLUMN = 1;
  private static final int FIRSTNAME_COLUMN = 2;
  private static final int EMAIL_COLUMN = 3;
  private static final int PASSWORD_COLUMN = 4;
  private static final int PRIMARY_INSTITION_ROLE_COLUMN = 5;
  private static final int STUDENT_ID_COLUMN = 6;
  private static final int MIDDLE_NAME_COLUMN = 7;
  private static final int JOB_TITLE_COLUMN = 8;
  private static final int DEPARTMENT_COLUMN = 9;
  private static final int COMPANY_COLUMN = 10;
  private static final int STREET_1_COLUMN = 11;
  private static final int STREET_2_COLUMN = 12;
  private static final int CITY_COLUMN = 13;
  private static final int STATE_COLUMN = 14;
  private static final int ZIP_COLUMN = 15;
  private static final int COUNTRY_COLUMN = 16;
  private static final int WORKPHONE_COLUMN = 17;
  private static final int HOMEPHONE_COLUMN = 18;
  private static final int WORKFAX_COLUMN = 19;
  private static final int MOBILEPHONE_COLUMN = 20;
  private static final int WEBSITE_COLUMN = 21;
  /**
   * Column 22 is the one value beyond the user attributes that feeds the membership rather than
   * the user record.
   */
  private static final int AVAILABLE_COLUMN  = 22;
  private static final int OTHERNAME_COLUMN = 23;
  private static final int SUFFIX_COLUMN = 24;
  private static final int TITLE_COLUMN = 25;

  /**
   * Index of the key column
   */
  private static final int KEY_COLUMN = 0;

  /**
   * Runs once when the class loads. Every index from 0 to 25 gets exactly one addColumn call, so
   * HEADERS has no null slot. Only user name, family name and given name are marked system
   * required.
   */
  static
  {
    addColumn(USER_ID_COLUMN, "UserName", PropertyAttributeDefinition.ValueType.TinyString, true);
    addColumn(LASTNAME_COLUMN, "FamilyName", PropertyAttributeDefinition.ValueType.ShortString, true);
    addColumn(FIRSTNAME_COLUMN, "GivenName", PropertyAttributeDefinition.ValueType.ShortString, true);
    addColumn(EMAIL_COLUMN, "Email", PropertyAttributeDefinition.ValueType.ShortString, false);
    addColumn(PASSWORD_COLUMN, "Password", PropertyAttributeDefinition.ValueType.UnlimitedString, false);
    // BatchUserEnrollment.getRawRole reads this attribute, and getRole turns it into a
    // CourseMembership.Role. The column therefore carries the course role for the enrollment.
    addColumn(PRIMARY_INSTITION_ROLE_COLUMN, "InstitutionRole", PropertyAttributeDefinition.ValueType.ShortString, false);
    addColumn(STUDENT_ID_COLUMN, "StudentId", PropertyAttributeDefinition.ValueType.ShortString, false);
    
    addColumn(MIDDLE_NAME_COLUMN, "MiddleName", PropertyAttributeDefinition.ValueType.ShortString, false);
    addColumn(JOB_TITLE_COLUMN, "JobTitle", PropertyAttributeDefinition.ValueType.ShortString, false);
    addColumn(DEPARTMENT_COLUMN, "Department", PropertyAttributeDefinition.ValueType.ShortString, false);
    addColumn(COMPANY_COLUMN, "Company", PropertyAttributeDefinition.ValueType.ShortString, false);
    addColumn(STREET_1_COLUMN, "Street1", PropertyAttributeDefinition.ValueType.ShortString, false);
    addColumn(STREET_2_COLUMN, "Street2", PropertyAttributeDefinition.ValueType.ShortString, false);
    addColumn(CITY_COLUMN, "City", PropertyAttributeDefinition.ValueType.TinyString, false);
    addColumn(STATE_COLUMN, "State", PropertyAttributeDefinition.ValueType.TinyString, false);
    addColumn(ZIP_COLUMN, "ZipCode", PropertyAttributeDefinition.ValueType.TinyString, false);
    addColumn(COUNTRY_COLUMN, "Country", PropertyAttributeDefinition.ValueType.TinyString, false);
    addColumn(WORKPHONE_COLUMN, "BusinessPhone1", PropertyAttributeDefinition.ValueType.TinyString, false);
    addColumn(HOMEPHONE_COLUMN, "HomePhone1", PropertyAttributeDefinition.ValueType.TinyString, false);
    addColumn(WORKFAX_COLUMN, "BusinessFax", PropertyAttributeDefinition.ValueType.TinyString, false);
    addColumn(MOBILEPHONE_COLUMN, "MobilePhone", PropertyAttributeDefinition.ValueType.TinyString, false);
    addColumn(WEBSITE_COLUMN, "WebPage", PropertyAttributeDefinition.ValueType.ShortString, false);
    
    // The name must equal BatchUserEnrollment.COURSE_AVAILABILITY, so the parsed value lands where
    // getCourseAvailable reads it.
    addColumn(AVAILABLE_COLUMN, "Course Availablity", PropertyAttributeDefinition.ValueType.Boolean, false);
    addColumn(OTHERNAME_COLUMN, "OtherName", PropertyAttributeDefinition.ValueType.ShortString, false);
    addColumn(SUFFIX_COLUMN, "Suffix", PropertyAttributeDefinition.ValueType.ShortString, false);
    addColumn(TITLE_COLUMN, "Title", PropertyAttributeDefinition.ValueType.ShortString, false);

  }

  /**
   * Puts the definition in the map under its name and the name in HEADERS at its position. A
   * repeated name would replace the map entry while HEADERS kept both, leaving fewer than 26
   * definitions.
   */
  private static void addColumn(int num, String name, PropertyAttributeDefinition.ValueType vt, boolean required)
  {
    BasePropertyDefinition d = new BasePropertyDefinition();
    d.setName(name);
    d.setValueType(vt);
    d.setSystemRequired(required);
    ATTRIBUTE_DEFS.put(name, d);
    HEADERS[num] = name;
  }


  /*
   * (non-Javadoc)
   * @see blackboard.platform.batch.helper.EntityHelper#getFixedHeaderRow()
   */
  public String[] getFixedHeaderRow()
  {
    // Returns a copy, so callers cannot change the shared static array.
    return HEADERS.clone();
  }



  /*
   * (non-Javadoc)
   * @see blackboard.platform.batch.helper.EntityHelper#minimumColumns()
   */
  public int minimumColumns()
  {
    // Six columns are indices 0 to 5, ending at InstitutionRole. The shortest line still has the
    // user name, both names, email, password and role.
    return 6;
  }



  /*
   * (non-Javadoc)
   * @see blackboard.platform.batch.helper.EntityHelper#variableLineLengthAllowed()
   */
  public boolean variableLineLengthAllowed()
  {
    return true;
  }



  /*
   * (non-Javadoc)
   * @see blackboard.platform.batch.helper.EntityHelper#getUniqueAttributeKey()
   */
  public String getUniqueAttributeKey()
  {
    // Matches the name of column 0, which is also KEY_COLUMN.
    return "UserName";
  }



  /*
   * (non-Javadoc)
   * @see blackboard.platform.batch.helper.EntityHelper#load(java.lang.String[], java.lang.Object)
   */
  public Object load(String[] line, Object obExtras) throws KeyNotFoundException, PersistenceException
  {

    // Without the extras there is no course id to check against, so the call fails instead of
    // guessing.
    BatchUserEnrollmentExtraInfo extras = null;
    if (obExtras != null && obExtras instanceof BatchUserEnrollmentExtraInfo)
    {
      extras = (BatchUserEnrollmentExtraInfo) obExtras;
    }
    else
    {
      String msg = "Internal error (Should never get here: no extras in batch user enrollment load call)";
      throw new PersistenceException(msg);
    }

    String userId = line[USER_ID_COLUMN];
    // The cached user is reused only when its name matches the line case-insensitively. For
    // example, a cached "JSmith" serves a line with "jsmith", but a line with "jdoe" discards it
    // and queries again.
    User user = extras.getCachedUser();
    if (user != null && !user.getUserName().equalsIgnoreCase(userId))
    {
      user = null;
    }
    if (user == null)
    {
      UserDbLoader loader = UserDbLoader.Default.getInstance();
      // A null result means no such user, so the row is reported as not loaded. The cache is
      // updated only with a user that was found.
      user = loader.loadByUserName(userId);
      if (user == null)
      {
        return null;
      }
      extras.setCachedUser(user);
    }
    CourseMembershipDbLoader courseMembershipLoader = CourseMembershipDbLoader.Default.getInstance();
    CourseMembership courseMembership = null;
    try
    {
      // A failed membership lookup counts the same as no membership.
      courseMembership = courseMembershipLoader.loadByCourseAndUserId(extras.getCourseId(), user.getId());
    }
    catch (PersistenceException e)
    {
      // Treated as not enrolled
    }
    // Non-null only when the user exists and is enrolled in the course. The plain User is
    // returned, not a BatchUserEnrollment.
    if (courseMembership == null)
    {
      return null;
    }
    return user;
  }


  /*
   * (non-Javadoc)
   * @see blackboard.platform.batch.helper.EntityHelper#persist(java.lang.Object, java.lang.Object)
   */
  public BatchSuccess persist(Object target, Object obExtras) throws PersistenceException, ValidationException
  {
    BatchSuccess success = null;
    // Targets of any other type skip all work, and the method returns null.
    if (target instanceof BatchUserEnrollment)
    {
      BatchUserEnrollment batch = (BatchUserEnrollment) target;
      BatchUserEnrollmentExtraInfo extras = null;
      if (obExtras != null && obExtras instanceof BatchUserEnrollmentExtraInfo)
      {
        extras = (BatchUserEnrollmentExtraInfo) obExtras;
      }
      else
      {
        String msg = "Internal error (Should never get here: no extras in batch user enrollment load call)";
        throw new ValidationException(msg);
      }
      boolean isOrg = extras.isOrg();
      // Maps the InstitutionRole text using the org flag. Text that maps to nothing gives null,
      // which becomes a validation error listing the allowed roles.
      CourseMembership.Role myRole = batch.getRole(isOrg);

      if (myRole == null)
      {
        throw new ValidationException(BundleManagerFactory.getInstance().getBundle("batch_tools").getString(
          "error.invalid.role.new", batch.getRawRole(), BatchUtil.getRoleList(false, isOrg)));
      }

      // Runs after the null check, so an unknown role still fails. A caller without the
      // role-modify entitlement has every new enrollment made as STUDENT, whatever the row says.
      if (!SecurityUtil.userHasEntitlement(CourseEntitlement.COURSE_USERROLE_MODIFY.getEntitlementUid()))
      {
        myRole = CourseMembership.Role.STUDENT;
      }

      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("batch_tools");

      String userName = batch.getUserName();
      // Same cache check as in load. persist reads the cache but never writes to it.
      User user = extras.getCachedUser();
      if (user != null && !user.getUserName().equalsIgnoreCase(userName))
      {
        user = null;
      }

      UserDbLoader loader = UserDbLoader.Default.getInstance();

      if (user == null)
      {
        try
        {
          // A failed lookup leaves user null, which sends the row into the creation branch below.
          user = loader.loadByUserName(userName);
        }
        catch (PersistenceException e)
        {
          // Ignore - we expect it to be invalid - we just need to know that is
          // the case
        }
      }

      boolean userCreated = false;
      // Creating a user needs the "course.user.CREATE" entitlement. Without it the whole row fails
      // with a message naming the user.
      if (user == null)
      {

        // -- Can we create users: ?

        if (!SecurityUtil.userHasEntitlement("course.user.CREATE"))
        {
          throw new ValidationException(bundle.getString("batch.no.permission.to.create", userName));
        }

        UserDbPersister persister = UserDbPersister.Default.getInstance();
        String password = batch.getPassword();
        if (StringUtil.isEmpty(password))
        {
          password = batch.getUserName();
        }
        // The password is encoded before the record is saved.
        batch.setPassword(SecurityUtil.encodePassword(password));
        batch.setPortalRoleId(Id.generateId(PortalRole.DATA_TYPE, 7L));
        
        // Each text field goes to BatchUserEntityHelper.validateFieldChars with a pattern and "_".
        // The user name uses the wider class [ &#+<>%=], and the other fields use only [<>].
        BatchUserEntityHelper.validateFieldChars(batch.getUserName(), "[ &#+<>%=]", "_");
        BatchUserEntityHelper.validateFieldChars(batch.getStudentId(), "[<>]", "_");
        BatchUserEntityHelper.validateFieldChars(batch.getGivenName(), "[<>]", "_");
        BatchUserEntityHelper.validateFieldChars(batch.getMiddleName(), "[<>]", "_");
        BatchUserEntityHelper.validateFieldChars(batch.getFamilyName(), "[<>]", "_");
        BatchUserEntityHelper.validateFieldChars(batch.getOtherName(), "[<>]", "_");
        BatchUserEntityHelper.validateFieldChars(batch.getSuffix(), "[<>]", "_");
        BatchUserEntityHelper.validateFieldChars(batch.getTitle(), "[<>]", "_");
        String email = batch.getEmailAddress();
        // Email is an optional column, so the address pattern and the batch.invalid.email key
        // apply only when a value is present.
        if (StringUtil.notEmpty(email))
        {
	        BatchUserEntityHelper.validateFieldChars(batch.getEmailAddress(), 
	            "(['`a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9])+$", "_", false, "batch.invalid.email");
        }
        BatchUserEntityHelper.validateFieldChars(batch.getCompany(), "[<>]", "_");
        BatchUserEntityHelper.validateFieldChars(batch.getJobTitle(), "[<>]", "_");
        BatchUserEntityHelper.validateFieldChars(batch.getDepartment(), "[<>]", "_");
        
        BatchUserEntityHelper.validateFieldChars(batch.getStreet1(), "[<>]", "_");
        BatchUserEntityHelper.validateFieldChars(batch.getStreet2(), "[<>]", "_");
        BatchUserEntityHelper.validateFieldChars(batch.getCity(), "[<>]", "_");
        BatchUserEntityHelper.validateFieldChars(batch.getState(), "[<>]", "_");
        BatchUserEntityHelper.validateFieldChars(batch.getZipCode(), "[<>]", "_");
        BatchUserEntityHelper.validateFieldChars(batch.getCountry(), "[<>]", "_");
        BatchUserEntityHelper.validateFieldChars(batch.getWebPage(), "[<>]", "_");
        BatchUserEntityHelper.validateFieldChars(batch.getHomePhone1(), "[<>]", "_");
        BatchUserEntityHelper.validateFieldChars(batch.getBusinessPhone1(), "[<>]", "_");
        BatchUserEntityHelper.validateFieldChars(batch.getBusinessFax(), "[<>]", "_");
        BatchUserEntityHelper.validateFieldChars(batch.getMobilePhone(), "[<>]", "_");
        // The user is reloaded after saving to get the stored record and its id for the
        // membership. userCreated later selects the success message.
        persister.persist(batch);
        user = loader.loadByUserName(userName);
        userCreated = true;
      }

      Id userId = user.getId();
      CourseMembershipDbLoader courseMembershipLoader = CourseMembershipDbLoader.Default.getInstance();
      Id courseId = extras.getCourseId();
      CourseMembership courseMembership = null;

      try
      {
        // A lookup failure is treated as not yet enrolled, which is the case that needs work.
        courseMembership = courseMembershipLoader.loadByCourseAndUserId(courseId, userId);
      }
      catch (PersistenceException e)
      {
        // Ignore - we expect it to not exist if we have something to do
      }
      // An existing membership is left untouched, with no role or availability change, and success
      // stays null.
      if (courseMembership == null)
      {
        User ctxUser = ContextManagerFactory.getInstance().getContext().getUser();
        // A context user who is not a system admin cannot enroll a system admin. The check is
        // skipped when the context has no user.
        if (ctxUser != null && !RoleUtil.isUserSystemAdmin(ctxUser) && RoleUtil.isUserSystemAdmin(user))
        {
          throw new ValidationException(bundle.getString("error.admin.permission"));
        }
        CourseMembership mem = new CourseMembership();
        mem.setCourseId(courseId);
        mem.setUserId(userId);
        mem.setRole(myRole);
        // Comes from column 22. When the column is absent, the BatchUserEnrollment constructor has
        // already set it to true.
        mem.setIsAvailable(batch.getCourseAvailable());
        CourseMembershipDbPersister persister = CourseMembershipDbPersister.Default.getInstance();
        persister.persist(mem);
        //
        // We have everything to generate the success message
        //
        CourseRoleDbLoader courseRoleLoader = CourseRoleDbLoader.Default.getInstance();
        // The role label uses the org or course name to match the enrollment type. The message key
        // tells a newly created user apart from an existing one, and the status text comes from
        // the common bundle.
        CourseRole role = courseRoleLoader.loadByIdentifier(myRole.getIdentifier());
        String roleName = (isOrg) ? role.getOrgName() : role.getCourseName();
        BbResourceBundle commonBundle = BundleManagerFactory.getInstance().getBundle("common");
        String key;
        if (userCreated)
        {
          key = "courseuser.create.success.new";
        }
        else
        {
          key = "object.success.available.new";
        }
        success = new BatchSuccess(bundle.getString(key, 
            user.getUserName(), 
            roleName, 
            (mem.getIsAvailable()) ? commonBundle.getString("status.available") : commonBundle.getString("status.unavailable")));
      }
    }
    // Null for a target of another type or an already enrolled user, otherwise the message built
    // above.
    return success;
  }



  /*
   * (non-Javadoc)
   * @see blackboard.platform.batch.helper.EntityHelper#remove(java.lang.String[], java.lang.Object)
   */
  public BatchSuccess remove(String[] line, Object extras)
  {
    // Removal is not supported here. The method does nothing and returns null.
    return null;
  }



  /*
   * (non-Javadoc)
   * @see blackboard.platform.batch.helper.EntityHelper#previewRemove(java.lang.String[], java.lang.Object)
   */
  public BatchSuccess previewRemove(String[] line, Object extras)
  {
    // Same as remove: nothing is previewed, and the result is null.
    return null;
  }



  /*
   * (non-Javadoc)
   * @see blackboard.platform.batch.helper.EntityHelper#exists(java.lang.String[], java.lang.Object)
   */
  public boolean exists(String[] line, Object extras)
  {
    // True only when both the user and the membership exist. Any PersistenceException from load,
    // including missing extras, gives false.
    try
    {
      return (null != load(line, extras));
    }
    catch (PersistenceException e)
    {
      return false;
    }
  }



  /*
   * (non-Javadoc)
   * @see blackboard.platform.batch.helper.EntityHelper#getAttributeDefinitions()
   */
  public List<PropertyAttributeDefinition> getAttributeDefinitions()
  {
    // Builds a new list on each call. Its order follows the HashMap, not the column order.
    List<PropertyAttributeDefinition> list = new ArrayList<PropertyAttributeDefinition>();
    list.addAll(ATTRIBUTE_DEFS.values());
    return list;
  }



  /*
   * (non-Javadoc)
   * @see blackboard.platform.batch.helper.EntityHelper#getAttributeDefinitionsMap()
   */
  public Map<String, PropertyAttributeDefinition> getAttributeDefinitionsMap()
  {
    // Unlike getAttributeDefinitions, this returns the static map itself rather than a copy.
    return ATTRIBUTE_DEFS;
  }



  /**
   * Same index as USER_ID_COLUMN.
   */
  public int getKeyColumn()
  {
    return KEY_COLUMN;
  }



  public String getKeyColumnId(String[] line)
  {
    // Reads index 0 directly, matching KEY_COLUMN.
    return line[0];
  }



  /**
   * Same contents as getAttributeDefinitions, in a new list.
   */
  public List<PropertyAttributeDefinition> getSupportedAttributes()
  {
    return getAttributeDefinitions();
  }



  /**
   * Nothing to set up, since the static block builds all definitions when the class loads.
   */
  public void init()
  {
  }



  /**
   * True because UserName, from getUniqueAttributeKey, identifies each row.
   */
  public boolean isUniqueAttributeKeyExists()
  {
    return true;
  }



  /**
   * No column holds a symbolic reference, so none is resolved.
   */
  public Id mapFromSymbolicReference(String key, PropertyAttributeDefinition def)
  {
    return null;
  }



  /**
   * The reverse mapping is likewise never supplied.
   */
  public String mapToSymbolicReference(Id id, PropertyAttributeDefinition def)
  {
    return null;
  }



  /**
   * The key column is fixed at index 0, so the header needs no processing.
   */
  public void processKeyColumn(String[] header, Map<String, PropertyAttributeDefinition> defMap)
  {

  }



  /**
   * No attribute gets a default here. The availability default comes from the BatchUserEnrollment
   * constructor.
   */
  public String getDefaultValue(DataRow row, PropertyAttributeDefinition def)
  {
    return null;
  }

}
