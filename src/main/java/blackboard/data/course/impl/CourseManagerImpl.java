package blackboard.data.course.impl;

import blackboard.base.FormattedText;
import blackboard.data.RowStatus;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerEx;
import blackboard.data.course.CourseSettingCXHelper;
import blackboard.data.course.CourseUtil;
import blackboard.data.course.convert.UltraConversionManager;
import blackboard.data.course.convert.UltraConversionMessage;
import blackboard.data.course.convert.UltraConversionReport;
import blackboard.data.navigation.DesignTemplate;
import blackboard.data.registry.CourseRegistryUtil;
import blackboard.data.registry.SystemRegistryEntry;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.CourseTypes;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseSearch;
import blackboard.persist.course.impl.CourseCache;
import blackboard.persist.navigation.DesignTemplateDbLoader;
import blackboard.platform.BbServiceException;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.course.CourseAlertProvider;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.course.CourseWelcomePageHelp;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.proxytool.ProxyToolManagerFactory;
import blackboard.platform.proxytool.ProxyToolUtil;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.registry.SystemRegistryEntryManagerFactory;
import blackboard.platform.security.AccessException;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.servlet.processing.LongRunningTaskThreadPoolService;
import blackboard.platform.servlet.processing.LongRunningTaskThreadPoolServiceFactory;
import blackboard.platform.term.Term;
import blackboard.platform.term.TermManager;
import blackboard.platform.term.TermManagerFactory;
import blackboard.platform.ultra.UltraUiManager;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;
import blackboard.util.XSSUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class CourseManagerImpl implements CourseManagerEx
{
  public static final String WP_SETTING_KEY = "courseSplashDonotshow";
  private static final FormattedText WP_DEFAULT_TEXT = new FormattedText("", FormattedText.Type.HTML);
  private static final String WP_CRS_SETTING_KEY = "welcome_page.crs.hide_help";
  private static final String WP_ORG_SETTING_KEY = "welcome_page.org.hide_help";
  private static final String WP_CRS_CUSTOM_TEXT = "welcome_page.crs.custom_help.text";
  private static final String WP_ORG_CUSTOM_TEXT = "welcome_page.org.custom_help.text";
  private static final String WP_VIEW_ENTITLEMENT = "course.assistance.VIEW";
  private static final String WP_CRS_MODIFY_ENTITLEMENT = "system.course.settings.MODIFY";
  private static final String WP_ORG_MODIFY_ENTITLEMENT = "system.org.generic.MODIFY";

  @Override
  public Course createCourse(Course courseInput)
      throws PersistenceException, ValidationException, BbSecurityException
  {
    return createCourse(courseInput, null);
  }

  /**
   * createCourse - create Course in the database. Use standard persister.
   *
   * @param courseInput
   *          A Course object.
   * @param termId
   *          (optional) The ID of a Term if Term is applicable (defaults to null).
   *
   * @return new Course
   *
   * @throws PersistenceException
   *           if DB error occurred.
   * @throws ValidationException
   *           if Course object has some invalid data.
   */
  @Override
  public Course createCourse(Course courseInput, Id termId)
      throws PersistenceException, ValidationException, BbSecurityException
  {
    // Entitlement check
    CourseEntitlement createEntitlement = courseInput.isOrganization() ? CourseEntitlement.CREATE_SYSTEM_ORG : CourseEntitlement.CREATE_SYSTEM_COURSE;
    if (!createEntitlement.isEntitled())
    {
      throw new BbSecurityException("User is not entitled to create course/org.");
    }

    // Validate all required fields are set
    if (StringUtil.isEmpty(courseInput.getCourseId()))
    {
      throw new IllegalArgumentException("Course ID is a required field and must be specified.");
    }

    if (StringUtil.isEmpty(courseInput.getTitle()))
    {
      throw new IllegalArgumentException("Course name is a required field and must be specified.");
    }

    // The course id and batch uid checks run before persisting, but they are separate reads. Two
    // concurrent creates with the same id can both pass them.
    if (doesCourseIdExist(courseInput.getCourseId()))
    {
      throw new IllegalArgumentException("Course ID specified is already in use: " + courseInput.getCourseId());
    }

    if (doesBatchUidExist(courseInput.getBatchUid()))
    {
      throw new IllegalArgumentException("Batch UID specified is already in use: " + courseInput.getBatchUid());
    }

    // Verify term exists
    if (termId != null && !doesTermExist(termId))
    {
      throw new IllegalArgumentException("Term ID is not valid: " + termId.toExternalString());
    }

    // Row status must be enabled
    int rowStatus = courseInput.getBbAttributes().getSafeInteger("RowStatus");
    if (rowStatus != RowStatus.Enabled.ordinal())
    {
      throw new IllegalArgumentException("Course cannot be created with rowStatus=" + rowStatus + ".  To disable the course, update it after creation.");
    }

    // Escape text field values
    filterInput(courseInput);

    // Persist the course
    CourseDbPersister.Default.getInstance().persist(courseInput);

    // Reload the new course
    courseInput = getCourse(courseInput.getId());

    // Conditionally convert Course to Ultra
    if (courseInput.getUltraStatus().isUltra())
    {
      convertToUltra(courseInput);
    }

    // Add the course to the term
    if (termId != null)
    {
      TermManagerFactory.getInstance().addCourseToTerm(courseInput.getId(), termId);
    }

    // Return the new course
    return courseInput;
  }

  /**
   * Escape text fields to avoid XSS.
   *
   * Note: Only title is text for courses now.
   *
   * @param courseInput
   *          Course object with essential fields set.
   */
  private void filterInput(Course courseInput)
  {
    courseInput.setTitle(XSSUtil.replaceHtmlBrackets(courseInput.getTitle()));
  }

  /**
   * Checks if a course exists with the given course Id.
   *
   * @param courseId
   *          the id of the {@linkplain Course course} for which to check
   * @return true when a course exists with the given id, otherwise false
   *
   * @throws PersistenceException
   *           when there is an issue with performing the check against persistence.
   */
  @Override
  public boolean doesCourseIdExist(String courseId) throws PersistenceException
  {
    return CourseDbLoader.Default.getInstance().doesCourseIdExist(courseId);
  }

  /**
   * Checks if a course exists with the given batch UID.
   *
   * @param batchUid
   *          the batch UID to check
   *
   * @return true when a course exists with the given batch UID, otherwise false
   *
   * @throws PersistenceException
   *           when there is an issue with performing the check against persistence.
   */
  @Override
  public boolean doesBatchUidExist(String batchUid) throws PersistenceException
  {
    // loadByBatchUid may either return null or throw KeyNotFoundException for no match, and both
    // give false.
    try
    {
      return CourseDbLoader.Default.getInstance().loadByBatchUid(batchUid) != null;
    }
    catch (KeyNotFoundException e)
    {
      return false;
    }
  }

  /**
   * Removes a course.  Explicitly allow removing of disabled courses,
   * but do not do any permission checking
   *
   * @see CourseManager#remove(Id)
   */
  @Override
  public void remove(Id id) throws PersistenceException, IOException, FileSystemException
  {
    // This overload checks no permission, loads only courses whose row status passes loadById, and
    // leaves content-system documents in place.
    remove(id, false, false, false);
  }

  /**
   * Removes a course and optionally course files.  Options exist for checking entitlement, etc.  Use this
   * if you know what you're doing.
   *
   * @param id
   *          The course ID.
   * @param checkPermission
   *          True if entitlement checks should be done.
   * @param ignoreRowStatus
   *          True if the course should be loaded regardless of its row status.
   * @param removeCourseFiles
   *          True if course files should be removed (e.g., cartridges, files, etc.)
   * @throws PersistenceException
   *           When database error occurs.
   * @throws IOException
   *           Other IO errors.
   * @throws FileSystemException
   *           If the course file manager threw an error.
   */
  @Override
  public void remove(Id id, boolean checkPermission, boolean ignoreRowStatus, boolean removeCourseFiles)
      throws PersistenceException, FileSystemException, IOException, AccessException
  {
    // Load the course in order to throw an exception if the course is invalid.
    // Entitlement check will be done after.
    CourseDbLoaderEx courseLoader = CourseDbLoaderEx.Default_2.getInstance();
    CourseDbPersister persister = CourseDbPersister.Default.getInstance();
    Course course;
    if (ignoreRowStatus)
    {
      course = courseLoader.loadByIdIgnoreRowStatus(id);
    }
    else
    {
      course = courseLoader.loadById(id);
    }

    if (checkPermission)
    {
      CourseEntitlement entitlement = course.isOrganization() ? CourseEntitlement.DELETE_SYSTEM_ORG : CourseEntitlement.DELETE_SYSTEM_COURSE;
      if (!SecurityUtil.userHasEntitlement(entitlement.getEntitlement(), course))
      {
        throw new AccessException("Not allowed to delete course", entitlement.getEntitlementUid());
      }
    }

    // Get rid of course files
    if (removeCourseFiles)
    {
      try
      {
        DocumentManagerEx docMgrEx = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
        docMgrEx.removeCourseContent(course.getBatchUid());
      }
      catch (Exception e)
      {
        throw new PersistenceException("Failed to remove course content", e);
      }
    }
    
    //Notify all Tools so that their data for this course can be deleted before purging course data
    notifyProxyTools(course);

    // Delete the course
    persister.deleteById(id);

    // Recycle course files after the course is deleted.
    recycle(course.getCourseId());
  }

  /**
   * Remove a list of courses.  Log errors as encountered.  Please note that Id types must match
   * course types.  This cannot remove courses of two different types at the same time.
   *
   * @param ids
   *          The list of Id objects.
   * @param courseType
   *          The course type.  Use CourseTypes enum.
   *
   * @return list of unremoved items
   *
   * @throws PersistenceException
   *           Errors accessing persister or file system errors.
   */
  @Override
  public List<Course> remove(List<Id> ids, String courseType) throws PersistenceException, IOException, FileSystemException
  {
    List<Course> unremovedCourses = new ArrayList<Course>();
    CourseDbLoader courseLoader = CourseDbLoader.Default.getInstance();
    String entitlementUid;
    // Any type other than COURSES is treated as an organization, so every id in the list is
    // checked against one entitlement chosen from courseType.
    if (courseType.equals(CourseTypes.COURSES.name()))
    {
      entitlementUid = CourseEntitlement.DELETE_SYSTEM_COURSE.getEntitlementUid();
    }
    else
    {
      entitlementUid = CourseEntitlement.DELETE_SYSTEM_ORG.getEntitlementUid();
    }
    CourseDbPersister persister = CourseDbPersister.Default.getInstance();
    for (Id id : ids)
    {
      Course course;
      try
      {
        course = courseLoader.loadById(id);
      }
      catch (KeyNotFoundException e)
      {
        LogServiceFactory.getInstance().logError("Unable to load course " + id.toExternalString(), e);
        continue;
      }

      // Delete the course if allowed
      boolean isRemoved = false;
      if (SecurityUtil.userHasEntitlement(new Entitlement(entitlementUid), course))
      {
        // Notification happens before the delete attempt and is not undone. A tool can be told
        // about a course that then fails to delete and is reported as unremoved.
        notifyProxyTools(course);
        try
        {
          persister.deleteById(id);
          // If recycling fails, the row is already deleted but the course is still reported as
          // unremoved, because isRemoved is set only after both steps succeed.
          recycle(course.getCourseId());
          isRemoved = true;
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logError("Unable to delete course " + id.toExternalString(), e);
        }
      }

      // Keep track of courses that were not removed for some reason
      if (!isRemoved)
      {
        unremovedCourses.add(course);
      }
    }

    return unremovedCourses;
  }

  /**
   * Sends one course-deleted message to one proxy tool. It is used as a pool task and always
   * returns null.
   */
  private static class ProxyToolNotifierThread implements Callable<Object>
  {
    private final ProxyTool _proxyTool;
    private final String _courseId;

    public ProxyToolNotifierThread(ProxyTool proxyTool, String courseId)
    {
      _proxyTool = proxyTool;
      _courseId = courseId;
    }

    @Override
    public Object call() throws Exception
    {
      ProxyToolUtil.getInstance().sendCourseDeleted(_proxyTool, _courseId);
      return null;
    }
  }

  /**
   * Tell all registered proxy tools to delete a course
   *
   * @param course
   */
  private void notifyProxyTools(Course course)
  {
    List<ProxyTool> allTools = ProxyToolManagerFactory.getInstance().getAllRawTools();
    if (null != allTools)
    {
      LongRunningTaskThreadPoolService threadPool = LongRunningTaskThreadPoolServiceFactory.getInstance();
      for (ProxyTool pt : allTools)
      {
        if (ProxyToolUtil.getInstance().proxyToolAvailable(pt))
        {
          // The external form of the primary key is sent, not the human-readable course id,
          // because that is what ProxyToolNotifierThread passes to sendCourseDeleted.
          String courseId = course.getId().toExternalString();
          String threadName = "ProxyToolNotifierThread: " + "Deleting " + courseId + " on " + pt.getBaseurl() + "(" + pt.getId().toExternalString() + ")";
          threadPool.executeTask(new ProxyToolNotifierThread(pt, courseId), false, threadName);
        }
      }
    }
  }

  /**
   * Recycles the files of a course.
   * 
   * @param courseId
   *          The Course Id.
   * @throws IOException
   *           File system errors.
   */
  @Override
  public void recycle(String courseId)
      throws FileSystemException, IOException

  {
    FileSystemService fss = FileSystemServiceFactory.getInstance();
    CourseFileManager fMgr = (CourseFileManager) fss.getFileManager(blackboard.data.course.Course.DATA_TYPE);
    File courseDir = fMgr.getRootDirectory(courseId);

    // Dummy course to work with course file manager
    Course deleted = new Course();
    deleted.setCourseId(courseId);

    try
    {
      File archiveDir = new File(fss.getRecycleDirectory(), "1");
      File absArchiveDir = new File(archiveDir, courseId);
      // Any earlier archive for the same course id is deleted first, so moveDirectory gets an
      // empty destination. A re-used and re-deleted course id replaces the older archive.
      if (absArchiveDir.exists())
      {
        FileUtil.delete(absArchiveDir);
      }
      
      // Get rid of the course directory if it still exists
      if (courseDir.exists())
      {
        FileUtil.moveDirectory(courseDir, absArchiveDir);
      }

      // Delete the resources
      PrivateDocumentManager mgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
      mgr.purgeCourseResources(deleted, absArchiveDir);
    }
    catch (PersistenceException pe)
    {
      throw new FileSystemException("ContentSystem processing failed.", pe);
    }
  }

  /**
   * Get a Course with the given Id.
   *
   * @param id
   *          The Id of the course.
   * @return Get course
   * @throws PersistenceException
   *           When database-issues prevent loading.
   */
  @Override
  public Course getCourse(Id id) throws PersistenceException
  {
    return CourseDbLoader.Default.getInstance().loadById(id);
  }

  /**
   * Get a Course with the given Id, but ignoring row status.
   *
   * @param id
   *          The Id of the course.
   * 
   * @return Course regardless of its row status.
   * @throws PersistenceException
   *           When database-issues prevent loading.
   */
  @Override
  public Course getCourseIgnoreRowStatus(Id id) throws PersistenceException
  {
    return CourseDbLoaderEx.Default_2.getInstance().loadByIdIgnoreRowStatus(id);
  }

  /**
   * Save course to the database.
   *
   * @param course
   *          The course.
   * @throws PersistenceException
   *           When database-issues prevent saving.
   *
   * @see CourseDbPersister#persist(Course)
   */
  @Override
  public void persist(Course course) throws PersistenceException, ValidationException
  {
    CourseDbPersister.Default.getInstance().persist(course);
  }

  /**
   * Test if a course is a system course.
   *
   * @param possibleSystemCourse
   *          The course object
   * @return true if the course is the system course
   */
  @Override
  public boolean isSystemCourse(Course possibleSystemCourse)
  {
    // The match is on the course id "SYSTEM" ignoring case, and a null course gives false.
    return null != possibleSystemCourse && "SYSTEM".equalsIgnoreCase(possibleSystemCourse.getCourseId());
  }

  /**
   * Copies the attributes from the source course to the target course. The attributes of the target course that are
   * safe to update are not overwritten.
   * 
   * @param srcSite
   *          The non-<code>null</code> source course.
   * @param tgtSite
   *          The non-<code>null</code> target course.
   * @throws PersistenceException
   *           any unexpected caught persistence exception.
   * @throws ValidationException
   *           {@inheritDoc}
   */
  @Override
  public void duplicateSettings(Course srcSite, Course tgtSite) throws PersistenceException, ValidationException
  {
    duplicateSettings(srcSite, tgtSite, true, true);
  }

  /**
   * Copies the attributes from the source course to the target course. The attributes of the target course that are
   * safe to update are not overwritten.
   * 
   * @param srcSite
   *          The non-<code>null</code> source course.
   * @param tgtSite
   *          The non-<code>null</code> target course.
   * @param isCopyToNewCourse
   *          boolean if <code>true</code> when the call is to copy to new course, in which case overridden
   *          values include the batch uid, description, serviceLevelType, title, assessmentUpgradeVersion,
   *          courseViewOption, ultraStatus and closed flag. Otherwise only the remaining settings are copied.
   * @throws PersistenceException
   *           any unexpected caught persistence exception.
   * @throws ValidationException
   *           {@inheritDoc}
   */
  @Override
  public void duplicateSettings(Course srcSite, Course tgtSite, boolean isCopyToNewCourse)
      throws PersistenceException, ValidationException
  {
    duplicateSettings(srcSite, tgtSite, isCopyToNewCourse, true);
  }

  /**
   * Copies the attributes from the source course to the target course. The attributes of the target course that are
   * safe to update are not overwritten.
   * 
   * @param srcSite
   *          The non-<code>null</code> source course.
   * @param tgtSite
   *          The non-<code>null</code> target course.
   * @param settingRestrictions
   * @throws PersistenceException
   *           any unexpected caught persistence exception.
   * @throws ValidationException
   *           {@inheritDoc}
   */
  @Override
  public void duplicateSettings(Course srcSite, Course tgtSite, Set<String> settingRestrictions)
      throws PersistenceException, ValidationException
  {
    duplicateSettings(srcSite, tgtSite, false, true, settingRestrictions, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void duplicateSettings(Course srcSite, Course tgtSite, boolean isCopyToNewCourse, boolean canPersist)
      throws PersistenceException, ValidationException
  {
    duplicateSettings(srcSite, tgtSite, isCopyToNewCourse, canPersist, null, false);
  }

  /**
   * when including extras, include fields that the CourseSettingCXHelper.isSettingIncluded method isn't used to restrict
   */
  private void duplicateSettings(Course srcSite, Course tgtSite, boolean isCopyToNewCourse, boolean canPersist,
      Set<String> settingRestrictions, boolean includeExtras) throws PersistenceException, ValidationException
  {
    // If "Copy to New Course" is used, the batch uid of the target course is set to its course id.
    if (isCopyToNewCourse)
    {
      tgtSite.setBatchUid(tgtSite.getCourseId());
      tgtSite.setDescription(srcSite.getDescription());
      tgtSite.setServiceLevelType(srcSite.getServiceLevelType());
      tgtSite.setTitle(srcSite.getTitle());
      tgtSite.setAssessmentUpgradeVersion(srcSite.getAssessmentUpgradeVersion());
      tgtSite.setCourseViewOption(srcSite.getCourseViewOption());
      tgtSite.setUltraStatus(srcSite.getUltraStatus());
      tgtSite.setIsClosed(srcSite.isClosed());
    }

    // Classification (source classification)
    tgtSite.setClassificationId(srcSite.getClassificationId());

    // Always set these fields
    tgtSite.setHasDescriptionPage(srcSite.getHasDescriptionPage());
    tgtSite.setInstitutionName(srcSite.getInstitutionName());
    tgtSite.setAbsoluteLimit(srcSite.getAbsoluteLimit());
    tgtSite.setSoftLimit(srcSite.getSoftLimit());
    tgtSite.setUploadLimit(srcSite.getUploadLimit());

    // With a null restriction set, as passed by the public overloads without a Set,
    // isSettingIncluded decides what is copied. Its result for null is not shown here.
    if (CourseSettingCXHelper.isSettingIncluded(settingRestrictions, CourseSettingCXHelper.ALLOW_GUESTS))
      tgtSite.setAllowGuests(srcSite.getAllowGuests());

    if (CourseSettingCXHelper.isSettingIncluded(settingRestrictions, CourseSettingCXHelper.ALLOW_OBSERVERS))
      tgtSite.setAllowObservers(srcSite.getAllowObservers());

    if (CourseSettingCXHelper.isSettingIncluded(settingRestrictions, CourseSettingCXHelper.ENROLLMENT))
    {
      tgtSite.setEnrollmentAccessCode(srcSite.getEnrollmentAccessCode());
      tgtSite.setEnrollmentEndDate(srcSite.getEnrollmentEndDate());
      tgtSite.setEnrollmentStartDate(srcSite.getEnrollmentStartDate());
      tgtSite.setEnrollmentType(srcSite.getEnrollmentType());
      tgtSite.setFee(srcSite.getFee());
    }

    if (CourseSettingCXHelper.isSettingIncluded(settingRestrictions, CourseSettingCXHelper.DURATION))
    {
      // The getters are called with false, so they seem to return the stored values rather than
      // derived ones. The arguments come from the Course API.
      tgtSite.setNumDaysOfUse(srcSite.getNumDaysOfUse(false));
      tgtSite.setPaceType(srcSite.getPaceType());
      tgtSite.setStartDate(srcSite.getStartDate(false));
      tgtSite.setDurationType(srcSite.getDurationType(false));
      tgtSite.setEndDate(srcSite.getEndDate(false));
    }

    if (CourseSettingCXHelper.isSettingIncluded(settingRestrictions, CourseSettingCXHelper.AVAILABILITY))
    {
      tgtSite.setIsAvailable(srcSite.getIsAvailable(false));
      tgtSite.setIsLockedOut(srcSite.getIsLockedOut());
      tgtSite.setHonorTermAvailability(srcSite.getHonorTermAvailability());
    }

    // When duration or availability data is copied and the target doesn't define a term,
    // attempt to associate the target with the same term as the source.
    if (CourseSettingCXHelper.isSettingIncluded(settingRestrictions, CourseSettingCXHelper.DURATION)
        || CourseSettingCXHelper.isSettingIncluded(settingRestrictions, CourseSettingCXHelper.AVAILABILITY))
    {
      TermManager termManager = TermManagerFactory.getInstance();
      Term tgtTerm = termManager.loadTermByCourseId(tgtSite.getId());
      if (null == tgtTerm)
      {
        Term srcTerm = termManager.loadTermByCourseId(srcSite.getId());
        // add course to the same term as the source course
        Id tgtSiteId = tgtSite.getId();
        // Only a target with a stored PkId can be linked to a term. An unsaved target, or a source
        // without a term, instead has honor-term-availability cleared, so that true is not saved
        // without a term behind it.
        if (null != srcTerm && tgtSiteId instanceof PkId)
        {
          termManager.addCourseToTerm(tgtSiteId, srcTerm.getId());
        }
        else
        {
          // don't honor the term availability so that it doesn't get
          // persisted as 'true'
          tgtSite.setHonorTermAvailability(false);
        }
      }
    }

    // Only set these additional fields if requested
    if (includeExtras)
    {
      if (CourseSettingCXHelper.isSettingIncluded(settingRestrictions, CourseSettingCXHelper.NAV_SETTINGS))
      {
        tgtSite.setButtonStyleId(srcSite.getButtonStyleId());
        tgtSite.setNavStyle(srcSite.getNavStyle());
        tgtSite.setNavColorFg(srcSite.getNavColorFg());
        tgtSite.setNavColorBg(srcSite.getNavColorBg());
        tgtSite.setIsNavCollapsible(srcSite.getIsNavCollapsible());
        tgtSite.setCourseThemeId(srcSite.getCourseThemeId());
        tgtSite.setDefaultViewContent(srcSite.getDefaultViewContent());
      }

      if (CourseSettingCXHelper.isSettingIncluded(settingRestrictions, CourseSettingCXHelper.BANNER_IMAGE))
      {
        tgtSite.setBannerImageFile(srcSite.getBannerImageFile());
        tgtSite.setBannerAltText(srcSite.getBannerAltText());
      }

      if (CourseSettingCXHelper.isSettingIncluded(settingRestrictions, CourseSettingCXHelper.LANGUAGE_PACK))
      {
        tgtSite.setIsLocaleEnforced(srcSite.getIsLocaleEnforced());
        tgtSite.setLocale(srcSite.getLocale());
      }
    }

    // When canPersist is false, the field changes stay on tgtSite for the caller to save. Any term
    // link made above has already been written.
    if (canPersist)
    {
      CourseDbPersister.Default.getInstance().persist(tgtSite);
    }
  }

  /**
   * Sets the default settings when creating a new Course/Organization.
   * 
   * @param tgtSite
   *          The non-<code>null</code> course for which to set default settings.
   * @throws PersistenceException
   *           {@inheritDoc}
   * @throws ValidationException
   *           {@inheritDoc}
   */
  @Override
  public void setDefaultSettings(Course tgtSite) throws PersistenceException, ValidationException
  {
    DesignTemplateDbLoader designTemplateLoader = DesignTemplateDbLoader.Default.getInstance();

    DesignTemplate designTemplate;
    if (!tgtSite.isOrganization())
    {
      designTemplate = designTemplateLoader.loadByTemplateUid(DesignTemplate.TemplateUid.COURSE_DEFAULT.toString());
    }
    else
    {
      designTemplate = designTemplateLoader.loadByTemplateUid(DesignTemplate.TemplateUid.ORGANIZATION_DEFAULT.toString());
    }

    tgtSite.setButtonStyleId(designTemplate.getButtonStyleId());

    DesignTemplate.NavStyle navStyle = designTemplate.getNavStyle();
    // Any navigation style other than BUTTON maps to TEXT.
    if (navStyle == DesignTemplate.NavStyle.BUTTON)
    {
      tgtSite.setNavStyle(Course.NavStyle.BUTTON);
    }
    else
    {
      tgtSite.setNavStyle(Course.NavStyle.TEXT);
    }

    tgtSite.setNavColorFg(designTemplate.getNavColorFg());
    tgtSite.setNavColorBg(designTemplate.getNavColorBg());
    tgtSite.setIsNavCollapsible(designTemplate.getIsNavCollapsible());
  }

  /**
   * Get the Course ID from the course #ID#
   * 
   * @param coursePkId
   *          a Course's #ID#
   * @return The course ID.
   */
  @Override
  public String getCourseIdByCoursePkId(Id coursePkId)
  {
    if (Id.isValid(coursePkId))
    {
      return getCourseId(coursePkId);
    }
    else
    {
      return "";
    }
  }

  private String getCourseId(Id coursePkId)
  {
    try
    {
      return CourseDbLoader.Default.getInstance().loadById(coursePkId).getCourseId();
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Failed to get course Id for " + coursePkId.toExternalString(), e);
      return "";
    }
  }

  /**
   * Sets the system preferences for course welcome page.
   * 
   * @param serviceLevel
   *          The service level of the institution
   * @param disable
   *          if <code>true</code> disables welcome page. Otherwise, welcome page will appear.
   */
  @Override
  public void setWelcomePageSystemPreference(Course.ServiceLevel serviceLevel, boolean disable)
  {
    String entitlement;
    String settingKey;

    if (Course.ServiceLevel.COMMUNITY.equals(serviceLevel))
    {
      entitlement = WP_ORG_MODIFY_ENTITLEMENT;
      settingKey = WP_ORG_SETTING_KEY;
    }
    else
    {
      entitlement = WP_CRS_MODIFY_ENTITLEMENT;
      settingKey = WP_CRS_SETTING_KEY;
    }

    SecurityUtil.checkEntitlement(entitlement);
    SystemRegistryUtil.setBoolean(settingKey, disable);
  }

  /**
   * Sets the welcome page preference for the specified course.
   * 
   * @param course
   *          The non-<code>null</code> course.
   * @param disable
   *          if <code>true</code> disables welcome page. Otherwise, welcome page will appear.
   */
  @Override
  public void setWelcomePageCoursePreference(Course course, boolean disable)
  {
    SecurityUtil.checkEntitlement(WP_VIEW_ENTITLEMENT);
    CourseRegistryUtil.setBoolean(course.getId(), WP_SETTING_KEY, disable);
  }

  /**
   * Determines whether welcome page is enabled for the specific course.
   * 
   * @param course
   *          The non-<code>null</code> course to check.
   * 
   * @return <code>false</code> if the welcome page is enabled for the specified course; <code>true</code> otherwise.
   */
  @Override
  public boolean isWelcomePageCourseDisabled(Course course)
  {
    if (SecurityUtil.userHasEntitlement(WP_VIEW_ENTITLEMENT))
    {
      return isWelcomePageSystemDisabled(course.getServiceLevelType())
          || CourseRegistryUtil.getBoolean(course.getId(), WP_SETTING_KEY, false);
    }
    else
    {
      return true;
    }
  }

  /**
   * Determines whether welcome page is enabled for the specified service level.
   * 
   * @param serviceLevel
   *          The service level to check.
   * 
   * @return <code>false</code> if welcome page is enabled for the specified service level; <code>true</code> otherwise.
   */
  @Override
  public boolean isWelcomePageSystemDisabled(Course.ServiceLevel serviceLevel)
  {
    // Same entitlement gate as for courses. An unset registry key counts as enabled.
    if (SecurityUtil.userHasEntitlement(WP_VIEW_ENTITLEMENT))
    {
      String settingKey = Course.ServiceLevel.COMMUNITY.equals(serviceLevel) ? WP_ORG_SETTING_KEY : WP_CRS_SETTING_KEY;
      return SystemRegistryUtil.getBoolean(settingKey, false);
    }
    else
    {
      return true;
    }
  }

  /**
   * Sets the custom help text for a service level.
   * 
   * @param serviceLevel
   *          The non-<code>null</code> service level.
   * @param ft
   *          The formatted text, or <code>null</code> to clear it.
   */
  @Override
  public void setWelcomePageCustomHelp(Course.ServiceLevel serviceLevel, FormattedText ft)
  {
    String entitlement;
    String textKey;

    if (Course.ServiceLevel.COMMUNITY.equals(serviceLevel))
    {
      entitlement = WP_ORG_MODIFY_ENTITLEMENT;
      textKey = WP_ORG_CUSTOM_TEXT;
    }
    else
    {
      entitlement = WP_CRS_MODIFY_ENTITLEMENT;
      textKey = WP_CRS_CUSTOM_TEXT;
    }

    SecurityUtil.checkEntitlement(entitlement);

    // A null id is set, so update seems to locate the entry by key. A null ft stores null, which
    // getCustomHelp then reads back as no text.
    SystemRegistryEntry sre = new SystemRegistryEntry();
    sre.setId(null);
    sre.setKey(textKey);
    sre.setLongValue(null == ft ? null : ft.getText());

    SystemRegistryEntryManagerFactory.getInstance().update(sre);
  }

  /**
   * Returns the WP custom help containing the contribution from the extension point/plugin.<br>
   * 
   * @param course
   *          The non-<code>null</code> course.
   * 
   * @return The custom help text.
   */
  @Override
  public List<FormattedText> getWelcomePageCustomCourseHelp(Course course)
  {

    SecurityUtil.checkEntitlement(WP_VIEW_ENTITLEMENT);

    List<FormattedText> textList = new ArrayList<FormattedText>();

    String textKey = Course.ServiceLevel.COMMUNITY.equals(course.getServiceLevelType()) ? WP_ORG_CUSTOM_TEXT : WP_CRS_CUSTOM_TEXT;
    String text = getCustomHelp(textKey);

    if (StringUtil.notEmpty(text))
    {
      textList.add(new FormattedText(text, FormattedText.Type.HTML));
    }

    // add contribution from the extension point
    Id courseId = course.getId();
    Collection<CourseWelcomePageHelp> helpProviders = ExtensionRegistryFactory.getInstance().getExtensions(
        "blackboard.platform.courseWelcomePageHelp");
    for (CourseWelcomePageHelp helpProvider : helpProviders)
    {
      FormattedText ft = helpProvider.getHelp(courseId);
      if (StringUtil.notEmpty(ft))
      {
        textList.add(ft);
      }
    }

    return textList;

  }

  /**
   * Returns the WP custom help text for a given service level (i.e., course or org).
   * 
   * @param serviceLevel
   *          The service level.
   * 
   * @return The custom help text.
   */
  @Override
  public FormattedText getWelcomePageCustomHelp(Course.ServiceLevel serviceLevel)
  {
    SecurityUtil.checkEntitlement(WP_VIEW_ENTITLEMENT);

    String textKey = Course.ServiceLevel.COMMUNITY.equals(serviceLevel) ? WP_ORG_CUSTOM_TEXT : WP_CRS_CUSTOM_TEXT;
    String text = getCustomHelp(textKey);

    // Missing or empty text gives the shared empty HTML constant, not null.
    if (StringUtil.notEmpty(text))
    {
      return new FormattedText(text, FormattedText.Type.HTML);
    }
    else
    {
      return WP_DEFAULT_TEXT;
    }

  }

  private String getCustomHelp(String key)
  {
    try
    {
      SystemRegistryEntry sre = SystemRegistryEntryManagerFactory.getInstance().getByKey(key);
      // Both a missing entry and a null result become null, so callers only have to test for
      // empty.
      return null == sre ? null : sre.getLongValue();
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }

  }

  @Override
  public List<String> getCourseAlerts(Id courseId, Id userId)
  {
    Collection<CourseAlertProvider> providers = ExtensionRegistryFactory.getInstance().getExtensions(
        "blackboard.platform.courseAlertProvider");

    // When there are no providers, an immutable empty list is returned. Otherwise a new list is
    // returned with every non-empty provider result appended in order.
    if (providers.isEmpty())
    {
      return Collections.emptyList();
    }

    List<String> messages = new ArrayList<String>();
    for (CourseAlertProvider provider : providers)
    {
      List<String> data = provider.getMessages(courseId, userId);

      if (null != data && !data.isEmpty())
      {
        messages.addAll(data);
      }
    }

    return messages;

  }

  @Override
  public List<Course> executeSearch(CourseSearch courseSearch) throws PersistenceException
  {
    return CourseDbLoader.Default.getInstance().loadByCourseSearch(courseSearch);
  }

  @Override
  public Integer executeCount(CourseSearch courseSearch) throws PersistenceException
  {
    // The count is read from the search object, so it only has a value after executeSearch has run
    // that search.
    return courseSearch.getTotalCount();
  }

  @Override
  public Course loadByCourseId(String courseId) throws KeyNotFoundException, PersistenceException
  {
    return CourseDbLoader.Default.getInstance().loadByCourseId(courseId);
  }

  @Override
  public Course loadByBatchId(String batchUid) throws KeyNotFoundException, PersistenceException
  {
    return CourseDbLoader.Default.getInstance().loadByBatchUid(batchUid);
  }

  @Override
  public Course loadByUuid(String uuid) throws KeyNotFoundException, PersistenceException
  {
    return CourseDbLoader.Default.getInstance().loadByUuid(uuid);
  }

  @Override
  public Course convertToUltra(Course classicCourse)
  {
    // The status is set to ULTRA_DECIDED and saved before conversion. If saving fails, the course
    // is returned unconverted and the failure is only logged.
    if (!classicCourse.getUltraStatus().isUltra())
    {
      try
      {
        classicCourse.setUltraStatus(Course.UltraStatus.ULTRA_DECIDED);
        persist(classicCourse);
      }
      catch (PersistenceException | ValidationException e)
      {
        LogServiceFactory.getInstance().logError(
            "Failure to set ultra status of the course '" + classicCourse.getId().toExternalString() + "'", e);
        return classicCourse;
      }
    }

    UltraConversionReport report = UltraConversionManager.Factory.getInstance().convertCourse(classicCourse);

    StringBuilder sb = new StringBuilder();

    // Only Failure messages are collected, one per line. Conversion errors are logged and never
    // thrown, and the same course object is returned either way.
    for (UltraConversionMessage msg : report.getMessages())
    {
      if (UltraConversionMessage.UltraConversionStatus.Failure == msg.getStatus())
      {
        sb.append(msg.getLocalizableMessage());
        sb.append(System.lineSeparator());
      }
    }

    if (sb.length() > 0)
    {
      LogServiceFactory.getInstance().logError(
          String.format("Errors converting %s : %s", classicCourse.getId().toExternalString(), sb.toString()));
    }

    return classicCourse;

  }

  @Override
  public Course conditionallyConvertNewCourseToUltra(Course newClassicCourse)
  {
    // All four conditions must hold: the Ultra UI is enabled, the course is not an organization,
    // it does not ignore the system Ultra setting, and it is already marked Ultra. The course is
    // reloaded so conversion uses the stored row.
    if (UltraUiManager.Factory.getInstance().isUltraUiEnabled() && !newClassicCourse.isOrganization()
        && !newClassicCourse.isIgnoreSystemUltraSetting() && newClassicCourse.getUltraStatus().isUltra())
    {
      try
      {
        newClassicCourse = CourseDbLoader.Default.getInstance().loadById(newClassicCourse.getId());
      }
      catch (PersistenceException e)
      {
        LogServiceFactory.getInstance().logError("Failure to load course '" + newClassicCourse.getId().toExternalString() + "'", e);
        return newClassicCourse;
      }

      return convertToUltra(newClassicCourse);
    }

    return newClassicCourse;
  }

  /**
   * Configure the fields for duration of a course.
   * 
   * @param course the course to update
   * @param durationTypeStr the duration type
   * @param startDate the start date
   * @param endDate the end date
   * @param numDaysOfUse fixed number of days the course will be used
   */
  @Override
  public void setCourseDurationFields(Course course, String durationTypeStr, Calendar startDate, Calendar endDate,
      int numDaysOfUse)
  {
    // An empty type changes nothing. For each known type, the fields that do not apply are
    // cleared: dates are set to null and day counts to 0, so only the settings for the chosen type
    // remain.
    if (StringUtil.notEmpty(durationTypeStr))
    {
      Course.Duration durationType = Course.Duration.fromFieldName(durationTypeStr);
      course.setDurationType(durationType);
      if (durationType.equals(Course.Duration.CONTINUOUS))
      {
        course.setStartDate(null);
        course.setEndDate(null);
        course.setNumDaysOfUse(0);
      }
      else if (durationType.equals(Course.Duration.DATE_RANGE))
      {
        course.setStartDate(startDate);
        course.setEndDate(endDate);
        course.setNumDaysOfUse(0);
      }
      else if (durationType.equals(Course.Duration.FIXED_NUM_DAYS))
      {
        course.setNumDaysOfUse(numDaysOfUse);
        course.setStartDate(null);
        course.setEndDate(null);
      }
      else if (durationType.equals(Course.Duration.USE_TERM))
      {
        course.setStartDate(null);
        course.setEndDate(null);
        course.setNumDaysOfUse(0);
      }
    }
  }

  /**
   * Update the course in persister.  Either of the optional arguments will work.  If set to true, the 
   * respective action will be performed.  
   * 
   * The banner is set on the course before it is persisted; the term is updated after it is persisted.
   * All of the associated business rules will apply.  This means there's a possibility of exceptions, such as
   * KeyNotFoundException.  The caller is responsible for catching various exceptions to handle them.
   * 
   * @param course
   *          The course being updated.
   * @param isUpdateTerm
   *          True if the course term should be updated; otherwise, false.
   * @param termId
   *          The id of the term to be associated with the course.
   * @param isUpdateBanner
   *          True if the course banner should be updated; otherwise, false.
   * @param bannerFileName
   *          The full path name of the banner file.
   * @throws IOException An IO exception, for example, if the banner file is not found.
   * @throws BbServiceException A service exception.
   * @throws PersistenceException A persistence exception.
   * @throws ValidationException A validation exception.
   * @throws Exception
   */
  @Override
  public void updateCourse(Course course, boolean isUpdateTerm, Id termId, boolean isUpdateBanner,
      String bannerFileName) throws IOException, BbServiceException, PersistenceException, ValidationException,
      Exception
  {
    if (isUpdateBanner)
    {
      CourseUtil.setBannerOnCourse(course, new File(bannerFileName), bannerFileName);
    }

    // The banner must be set before this persist so that it is saved with the course. The term
    // update comes after because it uses the course id of the persisted row.
    persist(course);

    if (isUpdateTerm)
    {
      TermManagerFactory.getInstance().updateCourseForTerm(course.getId(), termId);
    }

    // Only a status change made on this object before the persist above is seen here; a course
    // that was already Ultra, or was set to Ultra earlier and persisted, is not converted again by
    // this method.
    Course.UltraStatus origStatus = course.getOriginalUltraStatusIfChanged();
    Course.UltraStatus newStatus = course.getUltraStatus();

    // See if we had a recent change in UltraStatus from 'classic' to a ultra.
    if (origStatus != null && !origStatus.isUltra() && newStatus.isUltra())
    {
      convertToUltra(course);
    }

    // The cache is flushed last, after the persist, the term update and any conversion, so a
    // reader cannot reload a cached copy from before those steps.
    CourseCache.getInstance().flushCourseById(course.getId().toExternalString());
  }
  
  /**
   * Check if a term exists.
   * 
   * @param termId the term id
   * @returns if a term exists with the specified id
   */
  private boolean doesTermExist(Id termId)
  {
    // A null result and KeyNotFoundException both mean the term does not exist. Other persistence
    // errors are not caught here.
    try
    {
      Term term = TermManagerFactory.getInstance().loadTerm(termId);
      return term != null;
    }
    catch (KeyNotFoundException e)
    {
      return false;
    }
  }
}
