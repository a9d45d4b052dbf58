/*
 * Queues and runs a bulk job that adds each course or organization returned by a saved search to a
 * set of categories. createTask serializes the search URL, the fixed "COURSE" search type, the
 * source type, the comma-separated category ids and an overwrite flag. parseArgs splits the ids,
 * reads the flag and picks a removal stored procedure that matches the source type. For each row,
 * the handler reloads the record and records a failure if it can't be modified. Otherwise it
 * either runs the removal procedure and adds every requested category, or adds only the categories
 * the record lacks. It builds course or organization memberships according to _courseSourceType,
 * and a failed insert is logged and rethrown.
 */
package blackboard.platform.queue.list;

import blackboard.data.ValidationException;
import blackboard.data.category.BbCourseCategory;
import blackboard.data.category.BbCourseCategoryMembership;
import blackboard.data.category.BbOrganizationCategory;
import blackboard.data.category.BbOrganizationCategoryMembership;
import blackboard.data.course.Course;
import blackboard.persist.CourseTypes;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.CourseCategoryMembershipDbLoader;
import blackboard.persist.category.OrganizationCategoryMembershipDbLoader;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.ObjectSerializer;
import blackboard.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CategorizeFromListOperation extends IterativeHandlerOperation
{
  private static final String CATEGORYIDS_ARG = "categoryIds";
  private static final String OVERWRITE_ARG = "overwrite";
  private static final String TYPE_CODE = "CategorizeFromList";
  /**
   * Name of the stored procedure used for overwrite. parseArgs sets it, so it is null until then.
   */
  private String _overwriteProcName = null;
  /**
   * Requested category ids in their external string form, with empty entries already dropped.
   */
  private List<String> _categoryIds = null;
  /**
   * Boolean.parseBoolean gives false when the argument is missing or is anything other than "true"
   * (in any case).
   */
  private boolean _overwrite = false;
  
  public String getTypeCode()
  {
    return TYPE_CODE;
  }

  public String getDisplayName()
  {
    return super.getDisplayName() + ": Categorize";
  }
  
  protected RowHandler getCustomizedRowHandler()
  {
    return new CourseListQueryRowHandler();
  }
  
  /**
   * Keeps each requested id that is not already a membership, comparing external id strings with a
   * nested loop. For example, requested [A, B] with existing [B] gives [A]. A repeated request id
   * that is not yet a member is kept both times.
   */
  private List<String> getCategoryIdsToAdd(Id courseId, List<String> categoryIds) throws PersistenceException
  {
    List<String> filteredCategoryIds = new ArrayList<String>();
    
    List<String> membershipList = loadCourseCategories(courseId);
    
    for(String strCategoryId : categoryIds)
    {
      boolean isExisted = false;
      for(String category : membershipList)
      {
        if(StringUtil.isEqual(category, strCategoryId))
        {
          isExisted = true;
          break;
        }
      }
      
      if(!isExisted)
        filteredCategoryIds.add(strCategoryId);
    }
    
    return filteredCategoryIds;
  }
  
  /**
   * The same Id is passed as a course id or as an organization id, depending on the source type.
   * Memberships come back as external id strings so they can be compared with the parsed
   * arguments.
   */
  private List<String> loadCourseCategories(Id crsId) throws PersistenceException
  {
    List<String> categoryList = new ArrayList<String>();
    if(_courseSourceType.equals(CourseTypes.COURSES.name()))
    {
      List<BbCourseCategoryMembership> categoryMemberList = CourseCategoryMembershipDbLoader.Default.getInstance().loadByCourseId(crsId);  
      for(BbCourseCategoryMembership membership : categoryMemberList)
        categoryList.add(membership.getCategoryId().toExternalString());
    }
    else
    {
      List<BbOrganizationCategoryMembership> categoryMemberList = OrganizationCategoryMembershipDbLoader.Default.getInstance().loadByOrganizationId(crsId);
      
      for(BbOrganizationCategoryMembership membership : categoryMemberList)
        categoryList.add(membership.getCategoryId().toExternalString());
    }
    
    return categoryList;
  }

  /**
   * Creates and persists one course-category membership per id. The first exception stops the
   * loop, and the remaining ids are not tried.
   */
  private void updateCourseCategoryMembership(List<String> categoryIds, Id crsId) throws PersistenceException, ValidationException
  {
    for(String strCategoryId : categoryIds) {
      Id categoryId = Id.generateId(BbCourseCategory.DATA_TYPE, strCategoryId);
      BbCourseCategoryMembership catMember = new BbCourseCategoryMembership();
      catMember.setCourseId(crsId);
      catMember.setCategoryId(categoryId);
      catMember.persist();
    }
  } 
  
  /**
   * This is the organization version of the method above: it uses the organization category data
   * type and setOrganizationId.
   */
  private void updateOrgCategoryMembership(List<String> categoryIds, Id crsId) throws PersistenceException, ValidationException
  {
    for(String strCategoryId : categoryIds) {
      Id categoryId = Id.generateId(BbOrganizationCategory.DATA_TYPE, strCategoryId);
      BbOrganizationCategoryMembership catMember = new BbOrganizationCategoryMembership();
      catMember.setOrganizationId(crsId);
      catMember.setCategoryId(categoryId);
      catMember.persist();
    }
  } 
  
  protected String getResultSummarize()
  {
    return getResultSummarize(null);
  }
  
  private String getResultSummarize(String strLocale)
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("admin", strLocale);
    StringBuilder message = new StringBuilder("admin.selectAll.categorize.task.resultMessage");
    // The suffix is ".courses" only when the source type equals the COURSES name, and ".orgs"
    // otherwise. The bundle parameters are the success count, then the failure count.
    message.append(_courseSourceType.equals(CourseTypes.COURSES.name()) ? ".courses" : ".orgs");
    String[] param = new String[] { String.valueOf(_successCount),
                                    String.valueOf(_failedCount) };
    return bundle.getString(message.toString(), param);
  }

  public String getStatusSummary(String strLocale)
  {
    return getResultSummarize(strLocale);
  }

  protected void parseArgs() throws PersistenceException
  {
    super.parseArgs();
    String strCategoryIds = _argMap.get(CATEGORYIDS_ARG);
    _categoryIds = getListSelectedCategories(strCategoryIds);
    // The procedure choice below uses the same COURSES-name test as the rest of the class, so the
    // removal procedure matches the membership type being inserted.
    _overwrite = Boolean.parseBoolean(_argMap.get(OVERWRITE_ARG));
    
    if(_courseSourceType.equals(CourseTypes.COURSES.name()))
      _overwriteProcName = "gateway_course_categories_rm";
    else
      _overwriteProcName = "community_course_categories_rm";
  }
  
  /**
   * Splits on commas and drops empty pieces, so "a,,b," gives [a, b].
   */
  private List<String> getListSelectedCategories(String categoryIds)
  {
    ArrayList<String> selectedCategory = new ArrayList<String>();
    String[] selectedList = categoryIds.split(",");
    for(String selectedCat : selectedList)
      if(StringUtil.notEmpty(selectedCat))
        selectedCategory.add(selectedCat);
    
    return selectedCategory;
  }
  
  protected static Map<String, String> createArgs(String selectAllSearchUrl, String searchType, String sourceType,
              String categoryIds, boolean overwrite, int originalItemsCount)
  {
    // The inherited createArgs fills the common keys. The overwrite flag is stored as "true" or
    // "false", and the category ids are stored as the raw comma-separated string.
    Map<String, String> args = createArgs(selectAllSearchUrl, searchType, sourceType, originalItemsCount);
    args.put(OVERWRITE_ARG, String.valueOf(overwrite));
    args.put(CATEGORYIDS_ARG, categoryIds);
    return args;
  }
  
  public static QueueTask createTask(String selectAllSearchUrl, Id userId, String sourceType,
                          String categoryIds, boolean overwrite, int originalItemsCount) throws PersistenceException
  {
    QueueTask task = new QueueTask();
    task.setTitle("Categorize: " + (sourceType.equals(CourseTypes.COURSES.name()) ? "Courses" : "Orgs" ));
    task.setType(TYPE_CODE);
    
    // The search type is fixed to "COURSE", because this handler only unmarshals course rows.
    Map<String,String> argMap = createArgs(selectAllSearchUrl, "COURSE", sourceType, categoryIds,
                                           overwrite, originalItemsCount);
    
    task.setArguments(ObjectSerializer.serializeObject(argMap));
    
    task.setInitiatorUserId(userId);
    
    return task;
  }
  
  /**
   * Stored-procedure call that takes one input parameter, crsmain_pk1. The procedure name comes
   * from _overwriteProcName.
   */
  private static class RemoveCourseCategoryMembershipQuery extends StoredProcedureQuery
  {
    private static final String CRS_MAIN_PK = "crsmain_pk1";

    private final Id _crsMainId;
    
    public RemoveCourseCategoryMembershipQuery(Id crsId, String procName)
    {
      super(procName);
      
      addInputParameter(CRS_MAIN_PK);
      
      _crsMainId = crsId;
    }
    
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      // Binds the record id at the position registered for crsmain_pk1 in the constructor.
      Bb5Util.setId(stmt, getColumnPosition(CRS_MAIN_PK), _crsMainId);
    }
    
  }
  
  private class CourseListQueryRowHandler implements RowHandler
  {
    private DbBbObjectMapUnmarshaller _courseUnmarshaller;
    
    public CourseListQueryRowHandler()
    {
      _courseUnmarshaller = new DbBbObjectMapUnmarshaller(_courseMap, "cm");
    }
    
    public Object processRow(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException
    {
      _courseUnmarshaller.init(query.getContainer(), rst);
      Course course_old = (Course) _courseUnmarshaller.unmarshall();
      Course course = CourseDbLoaderEx.Default_2.getInstance().loadByIdIgnoreRowStatus(course_old.getId());
      
      // A record that can't be modified gets a failure status with its external id and the
      // "categorize" argument, and is returned rather than null.
      if(!isCourseModifiable(course))
      {
        updateStatus(course.getId().toExternalString(),
                     false,
                     null,
                     false,
                     "categorize");
        
        return course;
      }
        
     
      Id crsId = course.getId();
      
      // This initial value is replaced in both branches below.
      List<String> filteredCategoryIds = _categoryIds;
      
      // Overwrite removes all existing memberships first; otherwise only missing categories are added
      if(_overwrite)
      {
        // The removal runs outside the try block, so if it fails, the exception leaves processRow
        // without a failure status being recorded.
        RemoveCourseCategoryMembershipQuery rmQuery = new RemoveCourseCategoryMembershipQuery(crsId, _overwriteProcName);
        rmQuery.run();
        
        filteredCategoryIds = _categoryIds;
      } else {
        // Without overwrite, only ids the record doesn't already hold are inserted, so existing
        // memberships are not added twice.
        filteredCategoryIds = getCategoryIdsToAdd(crsId, _categoryIds);
      }
     
      try{
        // The same source-type test as in loadCourseCategories chooses course or organization
        // membership rows.
        if(_courseSourceType.equals(CourseTypes.COURSES.name()))
          updateCourseCategoryMembership(filteredCategoryIds, crsId);
        else
          updateOrgCategoryMembership(filteredCategoryIds, crsId);
      } catch(Exception e) {
        // Unlike the other handlers in this document, a failed insert records the message, logs
        // it, and rethrows it wrapped in PersistenceException instead of returning null.
        updateStatus(course.getId().toExternalString(), false, e.getMessage());
        LogServiceFactory.getInstance().logError("Error processing categorize: course" + course.getId().toExternalString(), e);
        
        throw new PersistenceException(e);
      }
      
      // Success is reported with the external id, not the title.
      updateStatus(course.getId().toExternalString(),
        true);
      
      return course;
    }
    
  }

}
