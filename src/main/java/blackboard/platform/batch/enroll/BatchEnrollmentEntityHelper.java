/*
 * Describes a five-column enrollment feed (course id, user name, role, system availability, course
 * availability) to the batch framework and turns each row into a course membership. A static block
 * builds the attribute definitions and header row once, and every instance shares them. load looks
 * up the existing membership for a row; given a BatchEnrollmentExtraInfo, it also caches the
 * loaded user and records whether the row carries a system-availability value. persist reads the
 * same extras object to reuse that user and to decide whether to change the user's availability,
 * so it depends on load having run for the same row with the same extras. exists simply reports
 * whether load found a membership.
 */
package blackboard.platform.batch.enroll;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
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
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.persist.CourseRoleDbLoader;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatchEnrollmentEntityHelper implements EntityHelper
{
  /**
   * Shared by every instance and keyed by column name; being a HashMap, its iteration order is not
   * the column order.
   */
  private static final Map<String, PropertyAttributeDefinition> attrdefs = new HashMap<String, PropertyAttributeDefinition>();

  /**
   * Positions of each field within a feed line; they must match the slots filled in headers by the
   * static block.
   */
  private static final int COURSE_ID_COLUMN = 0;
  private static final int USER_NAME_COLUMN = 1;
  private static final int COURSE_ROLE_COLUMN = 2;
  private static final int SYSTEM_AVAILABILITY = 3;
  private static final int COURSE_AVAILABILITY = 4;
  private static final int NUMBER_OF_COLUMNS = 5;
  /**
   * The user name is the key column, so getKeyColumnId returns line[1].
   */
  private static final int KEY_COLUMN = USER_NAME_COLUMN;

  //Set the header row.
  private static final String[] headers = new String[NUMBER_OF_COLUMNS];

  /**
   * Registers one column: its definition goes into attrdefs under its name, and the name goes into
   * headers at the given index, so each index must be registered exactly once or its header slot
   * stays null.
   */
  private static void addColumn(int num, String name, PropertyAttributeDefinition.ValueType vt, boolean required)
  {
    BasePropertyDefinition d = new BasePropertyDefinition();
    d.setName(name);
    d.setValueType(vt);
    d.setSystemRequired(required);
    attrdefs.put(name, d);
    headers[num] = name;
  }
  /**
   * Runs once when the class loads and fills all five header slots; only course id and user name
   * are marked system-required.
   */
  static
  {
    addColumn(COURSE_ID_COLUMN, BatchEnrollment.COURSE_ID, PropertyAttributeDefinition.ValueType.ShortString, true);
    addColumn(USER_NAME_COLUMN, BatchEnrollment.USER_NAME, PropertyAttributeDefinition.ValueType.ShortString, true);
    addColumn(COURSE_ROLE_COLUMN, BatchEnrollment.COURSE_ROLE, PropertyAttributeDefinition.ValueType.ShortString, false);
    addColumn(SYSTEM_AVAILABILITY, BatchEnrollment.SYSTEM_AVAILABILITY, PropertyAttributeDefinition.ValueType.Boolean, false);
    addColumn(COURSE_AVAILABILITY, BatchEnrollment.COURSE_AVAILABILITY, PropertyAttributeDefinition.ValueType.Boolean, false);
  }

  @Override
  public String[] getFixedHeaderRow()
  {
    // A copy is returned so callers cannot change the shared header array.
    return headers.clone();
  }


  /*
   * Minimum columns allowed for this line length
   */
  @Override
  public int minimumColumns()
  {
    // Course id and user name are the only columns load reads unconditionally, so a two-column
    // line is accepted and the role and availability columns may be left off.
    return 2;
  }

  /*
   * Overrides the default variable line length allowed check
   */
  @Override
  public boolean variableLineLengthAllowed()
  {
    return true;
  }

  /*
   * Sets the Unique attribute key value to null as we dont expect updates
   */
  @Override
  public String getUniqueAttributeKey()
  {
    // No unique attribute key is used, which matches isUniqueAttributeKeyExists returning false.
    return null;
  }

  @SuppressWarnings("squid:S1872") // instanceof with an object of that class is on purpose
  @Override
  public Object load(String[] line, Object obExtras) throws KeyNotFoundException, PersistenceException
  {
    // Indexes 0 and 1 are read directly, so a line shorter than two columns throws
    // ArrayIndexOutOfBoundsException.
    String rawCourseId = line[COURSE_ID_COLUMN];
    String rawUserId = line[USER_NAME_COLUMN];

    User user = null;

    BatchEnrollmentExtraInfo extras = null;

    // When extras are given, the override flag is reset to false for every row so a value from an
    // earlier row does not carry over. The cached user is reused only if its name matches ignoring
    // case; for example, a cached "JSmith" serves a row naming "jsmith".
    if(null != obExtras && obExtras instanceof BatchEnrollmentExtraInfo)
    {
      //Check to see if the user is already loaded in the cached extra object
      extras = (BatchEnrollmentExtraInfo)obExtras;
      extras.setSystemAvailabilityOverride(false);
      user = extras.getCachedUser();
      if(null != user && !user.getUserName().equalsIgnoreCase(rawUserId))
      {
        //Incorrect cached user
        user = null;
      }
    }

    CourseDbLoader courseLoader = CourseDbLoader.Default.getInstance();
    Course course = courseLoader.loadByCourseId(rawCourseId);
    // A missing course yields null, which exists treats as "no membership"; the course is checked
    // before the user is looked up.
    if(null == course)
    {
      return null;
    }

    Id courseId = course.getId();

    UserDbLoader userLoader = UserDbLoader.Default.getInstance();

    // The user is loaded only on a cache miss, then cached so a following row with the same user
    // name skips the lookup.
    if(null == user)
    {
      user = userLoader.loadByUserName(rawUserId);
      if(null == user)
      {
        return null;
      }

      if(null != extras)
      {
        // Cache the loaded user for later use
        extras.setCachedUser(user);
      }
    }

    //Check if the User Availability should be overwritten
    if(line.length > SYSTEM_AVAILABILITY)
    {
      // Reached only when the line has at least four columns; a three-column line leaves the flag
      // false, so persist never changes that user's availability. Only the column's non-emptiness
      // is recorded here, and persist reads the actual value from BatchEnrollment.
      String rawSysAvail = line[SYSTEM_AVAILABILITY];

      //If the system availability column is not empty then allow it to overwrite
      if(StringUtil.notEmpty(rawSysAvail))
      {
        // Without an extras object the override cannot be recorded.
        if(null != extras)
        {
          //Set the overwrite property here
          extras.setSystemAvailabilityOverride(true);
        }
      }
    }

    Id userId = user.getId();

    CourseMembershipDbLoader loader = CourseMembershipDbLoader.Default.getInstance();
    // A non-null result means the user is already enrolled in the course.
    CourseMembership courseMembership = loader.loadByCourseAndUserId(courseId, userId);
    return courseMembership;
  }

  @SuppressWarnings("squid:S3776") // Cognitive Complexity of methods should not be too high
  @Override
  public BatchSuccess persist(Object target, Object obExtras) throws PersistenceException, ValidationException
  {
    // Stays null when the target is not a BatchEnrollment.
    BatchSuccess success = null;
    if(target instanceof BatchEnrollment)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("batch_tools");
      boolean isOrg = false;
      boolean overrideSysAvail = false;
      User user = null;
      BatchEnrollment batch = (BatchEnrollment)target;
      // Without extras, isOrg defaults to false (course mode) and the override flag to false.
      if(null != obExtras && obExtras instanceof BatchEnrollmentExtraInfo)
      {
        BatchEnrollmentExtraInfo extras = (BatchEnrollmentExtraInfo)obExtras;
        isOrg = extras.isOrg();
        overrideSysAvail = extras.isSystemAvailabilityOverride();
        user = extras.getCachedUser();
        if(null != user && !user.getUserName().equalsIgnoreCase(batch.getRawUserName()))
        {
          //Incorrect cached user
          user = null;
        }
      }

      CourseMembership mem = new CourseMembership();

      // getCourse returns null both for a missing course id and for a persistence error, so both
      // are reported as "course not found".
      Course course = batch.getCourse();
      if(null == course)
      {
        //Course not found
        String noCourseKey = isOrg ? "error.no_course.organization.new" : "error.no_course.course.new";
        throw new ValidationException(bundle.getString(noCourseKey, batch.getRequestedCourse()));
      }
      else if(course.isOrganization() != isOrg)
      {
        //The course was found but it is not from the setting the user requested
        String noCourseKey = isOrg ? "error.not_thing.organization.new" : "error.not_thing.course.new";
        // Rejects a course whose organization flag differs from the requested mode, for example an
        // organization feed naming a regular course.
        throw new ValidationException(bundle.getString(noCourseKey, batch.getRequestedCourse()));
      }

      mem.setCourseId(course.getId());

      if(null == user)
      {
        // getUser throws ValidationException when the user name is missing or the user cannot be
        // loaded.
        user = batch.getUser();
      }

      //If the context user is not system admin but the user being uploaded is
      //    then dont allow uploading on the user
      User ctxUser = ContextManagerFactory.getInstance().getContext().getUser();
      // The admin check runs for a cached user and for one loaded through batch.getUser().
      if(null != ctxUser && null != user &&
              !RoleUtil.isUserSystemAdmin(ctxUser) && RoleUtil.isUserSystemAdmin(user))
      {
        // A non-admin context user may not enroll a system administrator; the check is skipped
        // when there is no context user.
        throw new ValidationException(bundle.getString("error.admin.permission"));
      }
      
      Id userId = user.getId();
      mem.setUserId(userId);

      // The raw role is parsed for the course or organization mode; null means it was not
      // recognised, and the error lists the valid roles.
      CourseMembership.Role myRole = batch.getRole(isOrg);
      if(null == myRole)
      {
        throw new ValidationException(BundleManagerFactory.getInstance().getBundle("batch_tools").getString("error.invalid.role.new", batch.getRawRole(), BatchUtil.getRoleList(true, isOrg)));
      }
      mem.setRole(myRole);

      // BatchEnrollment sets this to true in its constructor, so it stays true unless the
      // attribute is changed.
      mem.setIsAvailable(batch.getCourseAvailable());

      CourseMembershipDbPersister persister = CourseMembershipDbPersister.Default.getInstance();
      // The membership is saved before the user update, so if saving the user then fails, the
      // membership remains stored.
      persister.persist(mem);

      //Check to see if the user availability needs to be updated as well
      boolean systemAvailable = batch.getSystemAvailable();
      // The user is written only when the value differs and the row had a non-empty
      // system-availability column; for example, an available user with a row value of false and
      // the override set becomes unavailable.
      if(user.getIsAvailable() != systemAvailable && overrideSysAvail)
      {
        UserDbPersister userPersister = UserDbPersister.Default.getInstance();
        user.setIsAvailable(systemAvailable);
        userPersister.persist(user);
      }
      
      //Inform the user the membership was successful
      CourseRoleDbLoader loader = CourseRoleDbLoader.Default.getInstance();
      // The role is loaded only for its display name, using the organization or course wording as
      // appropriate.
      CourseRole role = loader.loadByIdentifier(myRole.getIdentifier());

      String roleName = isOrg ? role.getOrgName() : role.getCourseName();

      String successMsg = bundle.getString(isOrg ? "enrollment.success.organization" : "enrollment.success.course", user.getUserName(), batch.getRequestedCourse(), roleName);
      success = new BatchSuccess(successMsg);
      success.setIsBatchEnrollment(true);
      // Records the affected course's id on the result.
      success.setAffectedCourseId(course.getId());
    }
    return success;
  }

  @Override
  public BatchSuccess remove(String[] line, Object extras)
  {
    // Removal is not handled; null is returned.
    return null;
  }

  @Override
  public BatchSuccess previewRemove(String[] line, Object extras)
  {
    return null;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.batch.helper.EntityHelper#exists(java.lang.String[], java.lang.Object)
   */
  @Override
  public boolean exists(String[] line, Object extras)
  {
    //If this returns an object then it exists, otherwise it does not
    try
    {
      // Calling load here has the same side effects on extras (cached user, override flag).
      // Persistence errors count as "does not exist".
      Object res = this.load(line, extras);
      return null != res;
    }
    catch(PersistenceException pe)
    {
      return false;
    }
  }

  /* (non-Javadoc)
   * @see blackboard.platform.batch.helper.EntityHelper#getAttributeDefinitions()
   */
  @Override
  public List<PropertyAttributeDefinition> getAttributeDefinitions()
  {
    List<PropertyAttributeDefinition> list = new ArrayList<PropertyAttributeDefinition>();
    // Order follows the HashMap, not column index.
    list.addAll(attrdefs.values());
    return list;
  }

  @Override
  public Map<String, PropertyAttributeDefinition> getAttributeDefinitionsMap()
  {
    // Returns the shared static map itself, not a copy.
    return (attrdefs);
  }

  @Override
  public int getKeyColumn()
  {
    return KEY_COLUMN;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.batch.helper.EntityHelper#getKeyColumnId(java.lang.String[])
   */
  @Override
  public String getKeyColumnId(String[] line)
  {
    return line[KEY_COLUMN];
  }

  /* (non-Javadoc)
   * @see blackboard.platform.batch.helper.EntityHelper#getSupportedAttributes()
   */
  @Override
  public List<PropertyAttributeDefinition> getSupportedAttributes()
  {
    // Same list as getAttributeDefinitions.
    return getAttributeDefinitions();
  }

  @Override
  public void init()
  {
  }

  @Override
  public boolean isUniqueAttributeKeyExists()
  {
    return false;
  }

  @Override
  public Id mapFromSymbolicReference(String key, PropertyAttributeDefinition def)
  {
    // Symbolic references are not mapped; null is returned.
    return null;
  }

  @Override
  public String mapToSymbolicReference(Id id,PropertyAttributeDefinition def)
  {
    return null;
  }

  @Override
  public void processKeyColumn(String[] header, Map<String, PropertyAttributeDefinition> defMap)
  {
  }

  @Override
  public String getDefaultValue(DataRow row, PropertyAttributeDefinition def)
  {
    return null;
  }
  
}
