package blackboard.data.course;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.BbFile;
import blackboard.data.ReceiptOptions;
import blackboard.data.navigation.DesignTemplate;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.data.role.RoleUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.navigation.DesignTemplateDbLoader;
import blackboard.platform.BbServiceException;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.filesystem.DisabledContentAreaFileSystemException;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.servlet.InlineReceiptUtil;
import blackboard.util.CalendarUtil;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

public class CourseUtil
{
  public static final IFactory<CourseUtil> Factory = SingletonFactory.getFactory(new CourseUtil());

  /******************************* banner images ********************************/
  
  /**
   * Removes old banner image data from the course, stores the new one in the course and
   * registers it with the resource association table.
   * 
   * We assume that the course is already stored in the database so that the Course
   * object has its identifier
   * @param crs - Course to apply the banner file to
   * @param sourceBannerFile - file to be set as course banner file.
   * @param fileName - name of the banner file in the content system
   * @throws IOException
   */
  public static void setBannerOnCourse(Course crs, File sourceBannerFile, String fileName) throws IOException, BbServiceException
  {
    try{
    	DocumentManagerEx mgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    	// Any existing links from the course to itself are removed first, so only the newly
    	// written banner stays registered.
    	ContentSystemServiceExFactory.getInstance().getResourceLinkManager().unregisterResourceLinks(crs.getId(), crs.getId());
    	String targetCSFolder = ContentSystemServiceExFactory.getInstance().getNavigationManager().getHomeDirectory(crs);
    	try {
    		// loadFolder is only a probe. Any failure is taken to mean the course home folder is
    		// missing, and the folder is then created under /courses using the course id.
    		mgr.loadFolder(targetCSFolder);
    	} catch (Exception e) {
    		mgr.createFolder("/courses", crs.getCourseId());
    	}
    	// Rename means a clash with an existing file name produces a new name rather than an
    	// overwrite. That is why the returned id, not fileName, is what gets stored.
    	List<String> xythosIds = mgr.writeToContentSystem(sourceBannerFile, targetCSFolder, fileName , IDocumentManager.DuplicateFileHandling.Rename);
		// The source is deleted as soon as it has been written, so the check below can tell a
		// successful write from a failed one.
		FileUtil.delete(sourceBannerFile);
		if(StringUtil.notEmpty(xythosIds.get(0)))
		{
			ContentSystemServiceExFactory.getInstance().getResourceLinkManager().registerResourceLink(crs.getId(), crs.getId(), xythosIds.get(0));
			crs.setBannerImageFile(new BbFile(xythosIds.get(0)));
		}
    }catch (Exception e) {
    	LogServiceFactory.getInstance().logError("Error saving the course banner file ", e);    	
    }
    // A non-empty source file still on disk here means it was not handed to the content system,
    // either because of the exception above or because no file id came back. In that case the
    // local file name becomes the banner instead.
    if (sourceBannerFile.exists() && sourceBannerFile.length() > 0)
    {
      // the file was not moved into the content system, so use it directly as the banner
      removeBannerImgFile(crs);  
      crs.setBannerImageFile(new BbFile(sourceBannerFile.getName()));
    }
  }

  /**
   * Removes the current banner image file from the file system 
   * @param course
   * @throws BbServiceException 
   * @throws IOException 
   */
  public static void removeBannerImgFile(Course course) throws BbServiceException, IOException
  {
    if (course.getBannerImageFile() != null)
    {
		FileSystemService fss = FileSystemServiceFactory.getInstance();
		CourseFileManager fMgr = (CourseFileManager) fss.getFileManager(Course.DATA_TYPE);
		File bannerDir = fMgr.getRootDirectory(course);
		
		String bannerFilePath = course.getBannerImageFile().getPath();
		File bannerFile = new File(bannerDir, bannerFilePath);
		// Only an existing file is recycled. The resource links are removed even when no file is
		// found on disk.
		if(StringUtil.notEmpty(bannerFilePath) && bannerFile != null && bannerFile.exists()) {
			// recycle the file from the file system
			FileUtil.recycle(bannerFile);
		}
		//remove from the resource association map
		ContentSystemServiceExFactory.getInstance().getResourceLinkManager().unregisterResourceLinks(course.getId(), course.getId());
    }
  }
  
  public static void assertHomeDirAvailableForAttachments(Course course, boolean isAssertCourseHomeDir)
          throws FileSystemException
  {
    // in the course context and document manager file dir enabled, we want to validate the home directory
    // of the course to make sure they're not attaching local files where the storage location
    // is against the content area's rules
    boolean inCourse = ContextManagerFactory.getInstance().getContext().hasCourseContext();
    // Validation only happens inside a course context with the file manager available. Otherwise
    // this method does nothing.
    if(inCourse && ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser())
    {
      String filesHomeDir;
      // The check applies either to the course home directory or to the home directory resolved
      // from the context.
      if (isAssertCourseHomeDir)
          filesHomeDir = ContentSystemServiceExFactory.getInstance().getNavigationManager().getHomeDirectory(course);
      else
          filesHomeDir = ContentSystemServiceExFactory.getInstance().getNavigationManager().getVTBEHomeByContext();            

  	  CourseContentManagerFactory.getInstance().validateDestForAttachingLocalFileAsContentFile(filesHomeDir);
    }
  }
  // for local file upload
  public static String findOrCreateHomeDirForAttachments(Course course)
          throws FileSystemException
  {
    // When local file upload is enabled, same checking will be done when 
	// creating local file content, we intentionally let it throw out the exception
	// when the current context is wrong and we're trying to add a local file content

    boolean inCourse = ContextManagerFactory.getInstance().getContext().hasCourseContext();
    // Outside a course, or without the file manager, this returns an empty string instead of a
    // directory.
    if(inCourse && ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser())
    {      
      DocumentManagerEx docManager = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
      String filesHomeDir = docManager.findOrCreateCourseHomeDirectory(course).getLocation();
      // This throws when the home directory breaks the content area's rules.
      CourseContentManagerFactory.getInstance().validateDestForAttachingLocalFileAsContentFile(filesHomeDir);
      return filesHomeDir;
    } else {
		return "";
	}
  }
  
  public static void contentAreaDisabledExceptionHandling(HttpServletRequest request,
          DisabledContentAreaFileSystemException dcafse)
  {
	  LogServiceFactory.getInstance().logError("Error adding or saving content item", dcafse);
      Context ctx = ContextManagerFactory.getInstance().getContext();
      BbResourceBundle csBundle = BundleManagerFactory.getInstance().getBundle("cs_errors");
      String prefix = csBundle.getString("ERROR_MESSAGE_W_SEPARATOR");
      
      Course course = ctx.getCourse();
      String path;
      // Without an exception path, a path is built from the course title under /orgs for
      // organizations and under /courses otherwise.
      if(course.isOrganization())
      {
          path = dcafse.getPath() != null ? dcafse.getPath() : "/orgs/" + course.getTitle();
      } else {
          path = dcafse.getPath() != null ? dcafse.getPath() : "/courses/" + course.getTitle();
      }
      String msgPart1 = csBundle.getString("NOT_ALLOWED_TO_ADD_TO_CONTENT_AREA_FOR_LOCAL_FILE_UPLOAD", path);
      BbResourceBundle crsBundle = BundleManagerFactory.getInstance().getBundle("course");
      String msgPart2;
      if (course.isOrganization()) {
          msgPart2 = crsBundle.getString("instructor.O.contact");
      } else {			
          msgPart2 = crsBundle.getString("instructor.contact");
      }
      try {          
          // Instructors get a message with a link to the properties page. Everyone else keeps the
          // plain "contact the instructor" text.
          if (RoleUtil.isInstructorRole(ctx.getCourseMembership().getRole()))
          {
              NavigationItemControl designPageNic = NavigationItemControl.createInstance("cp_edit_course_properties"); 

              String propertyPageKey;
              if(course.isOrganization()) {
                  propertyPageKey = "props.O.update.html.guide";
              } else {
                  propertyPageKey = "props.update.html.guide";
              }
              msgPart2 = crsBundle.getString(propertyPageKey, designPageNic.getUrl());    					
          }    				
      } catch (Exception e) {
          String msg = "Can not determine user's role in the course or org, don't bring the user to the course or org properties page anyway.";
          LogServiceFactory.getInstance().logDebug(msg);
      }

      // The receipt carries the exception along with the combined message text.
      InlineReceiptUtil.addReceiptToRequest(new ReceiptOptions(prefix + msgPart1 + " " + msgPart2, dcafse));

  }
  
  /** Checks course's availability excluding the user's role in the course but including the course's availability date **/
  public static boolean courseIsAvailableByDuration(boolean checkEntitlement, Course course, Date availabilityDate, List<CourseMembership> membershipList, CourseMembership membership){
	  // This goes through the factory instance so the implementation can be replaced.
	  return Factory.getInstance().courseIsAvailableByDurationImpl(checkEntitlement, course, availabilityDate, membershipList, membership);	  
  }  
  public boolean courseIsAvailableByDurationImpl(boolean checkEntitlement, Course course, Date availabilityDate, List<CourseMembership> membershipList, CourseMembership membership)
  {
      // A null course is never available.
      if (null == course )
      {
          return false;
      }
      
      // if enabled, return true here first.  No need to do more
      if(checkEntitlement && CourseEntitlement.VIEW_UNAVAILABLE_COURSE.isEntitled())
      {
          return true;
      }

      // find membership
      CourseMembership cm = courseIsAvailableByDurationImpl_getMembership(course, membershipList, membership);
      
      //--- check course.isAvailable ---
      boolean isAvailable =  course.getIsAvailable();
        
      if(isAvailable)
      {
          // if the course is not overriden, we'll also check the course's dates	       
          Course.Duration durationType = course.getDurationType();
              
          // A continuous course is available whenever its isAvailable flag is set.
          if( durationType.equals(Course.Duration.CONTINUOUS) )
          {
              isAvailable = true;
          }
          else if( durationType.equals(Course.Duration.DATE_RANGE) )
		  {
			  Calendar dateToCheck = Calendar.getInstance();
              if (null != availabilityDate)
				  dateToCheck.setTime(availabilityDate);
				  
			  // The check uses the given date, or the current time when no date is given.
			  isAvailable = CalendarUtil.isDateInDateRange(dateToCheck, course.getStartDate(), course.getEndDate());
		  }
          else if( durationType.equals(Course.Duration.FIXED_NUM_DAYS) )
		  {
			  // here we need the membership's enrollment date
				  if(null == availabilityDate)
					  availabilityDate = Calendar.getInstance().getTime();
				  
				  if(cm != null && cm.getEnrollmentDate() != null){
					  // Clone the membership's calendar, because add() changes the calendar in
					  // place and would otherwise shift the stored enrollment date.
					  Calendar enrollDate = (Calendar) cm.getEnrollmentDate().clone();
					  enrollDate.add(Calendar.DATE, course.getNumDaysOfUse());
	
					  // The course stays available through the whole instant that is exactly
					  // enrollment date plus the number of days of use. For example, enrolled on
					  // the 1st with 10 days of use, it is available up to and including the same
					  // time of day on the 11th.
					  isAvailable = availabilityDate.compareTo(enrollDate.getTime()) <= 0 ? true : false;
				  }
				  else {
					  isAvailable = false;
				  }
		  }
      }        
      
      // for unavailable course, check the member's entitlement in the membership's course
      if( isAvailable == false && checkEntitlement && cm != null) {
          Context ctx = ContextManagerFactory.getInstance().getContext();
          
          // when the membership matches the current context, the entitlement was already checked above
          if (!cm.getCourseId().equals(ctx.getCourseId()) || !cm.getUserId().equals(ctx.getUserId())) 
          {
              // this entitlement call will cost a query
              isAvailable = SecurityUtil.userHasEntitlement(cm.getUserId(), cm.getCourseId(), CourseEntitlement.VIEW_UNAVAILABLE_COURSE.getEntitlement());
          }
      }
      
      return isAvailable;
  }

  /*
   * Helper Method for courseIsAvailableByDurationImpl
   */
  private CourseMembership courseIsAvailableByDurationImpl_getMembership(Course course, List<CourseMembership> membershipList, CourseMembership membership)
  {
      // Possiable options here:
      // 1. no membershipList and no membership, returns null
      // 2. no membershipList but get a membership
      // 3. get membershipList but no specific membership
      // 4. get both, and good chance will find Membership from the list if it is there
      
      CourseMembership cm = null;
      
      // if there is no CourseMembershipList but have membership, just call it
      if(membershipList == null && membership != null)
      {
          // A membership passed on its own must belong to the same course. Otherwise checkArgument
          // throws IllegalArgumentException.
          Preconditions.checkArgument( membership.getCourseId().equals(course.getId()) );     
          cm = membership;
      }
      // else, if have CourseMembershipList of the user loaded
      // then next is to search for the Course's membership, can be from enrollment list or my course list
      else if(membershipList != null)
      {
          // The first membership whose course id matches wins. Any later duplicates are ignored.
          for(CourseMembership member: membershipList)
          {
              if( course.getId().equals(member.getCourseId()) )
              {
                  cm = member;
                  break;
              }
          }
      }
      
      return cm;
  }
  
  /*
   * Helper function. May query the DB for the parent course.
   */
  public static String getCourseHeaderForDisplay(Course course, boolean bCourse, boolean bCourseID,
		BbResourceBundle bundle, String courseHeader, Boolean isAvailableNow)
  {	   
     // Unavailability takes precedence over the date checks. A child course's header names its
     // parent in the style chosen by the two flags.
     if (!course.getIsAvailable())
     {  
        // This may query the database. A load failure is logged and treated as "no parent".
        Course parent = getParentCourse(course);
        if (parent != null)
        {
           String parentName;
           if (bCourseID && bCourse)
              parentName = bundle.getString("advancedcourses.view.courseheader.courseid_coursename",
                                parent.getCourseId(), parent.getTitle());
           else if (bCourseID)
                 parentName = parent.getCourseId();
           else
              parentName = parent.getTitle();

           courseHeader = bundle.getString(
          "advancedcourses.view.courseheader.child_course_unavailable", courseHeader, parentName);
        }
        else
           courseHeader =
              bundle.getString("advancedcourses.view.courseheader.course_unavailable", courseHeader);
     }
     else if (course.getDurationType().equals(Course.Duration.DATE_RANGE))
     {
        Calendar now = Calendar.getInstance();
        Calendar start = course.getStartDate();
        // A start date in the future is reported before the end date is looked at. Missing dates
        // leave the header unchanged.
        if (start != null
              && start.after(now))
        {
           courseHeader = bundle.getString(
                 "advancedcourses.view.courseheader.course_unavailable.future",
                 courseHeader, LocaleManagerFactory.getInstance().getLocale().formatDate(start.getTime()));
        }
        else
        {
           Calendar end = course.getEndDate();
           if (end != null
                 && now.after(end))
           {
              courseHeader = bundle.getString(
                    "advancedcourses.view.courseheader.course_unavailable.past",
                    courseHeader, LocaleManagerFactory.getInstance().getLocale().formatDate(end.getTime()));
           }
        }
     } 
     else if(course.getDurationType().equals(Course.Duration.FIXED_NUM_DAYS))
	 {
		 // A null isAvailableNow leaves the header unchanged.
		 if(isAvailableNow != null && isAvailableNow == false) 
		 {
			 // If course is not available, prints out that insead of the time is up.
			 courseHeader = bundle.getString("advancedcourses.view.courseheader.course_unavailable", courseHeader);
		 }
	 }
     
     return courseHeader;
  }
  
  public static Course getParentCourse(Course course)
  {
      try
      {
        CourseCourseManager courseCourseMgr = CourseCourseManagerFactory.getInstance();
        CourseCourse parentCourse = courseCourseMgr.loadParent(course.getId());
        if(null == parentCourse)
        {
          return null;
        }

        CourseManager courseMgr = CourseManagerFactory.getInstance();
        return  courseMgr.getCourse(parentCourse.getParentCourseId());
      }
      catch (PersistenceException pe)
      {
        LogServiceFactory.getInstance().logError("Unexpected exception", pe);
      }
      return null;
  }
  
  /**
  * Checks to see if the course identifier contains an invalid character.
  *
  * @param courseId - course identifier to be checked.
  * @return boolean - True if course identifier does not contain any invalid character; False otherwise.
  */
  public static boolean isValidCourseId(String courseId)
  {
    Matcher matcher = CourseManagerEx.COURSE_ID_PATTERN.matcher(courseId);
    // find() looks for a match anywhere in the id, so any single matching character makes the id
    // invalid.
    if (matcher.find())
      return false;
    else
      return true;
  }

  /******************************* course defaults ********************************/
  
  /**
   * Applies the default design template of the given service level to the course.
   * 
   * These values are set regardless of what is set on the Course.
   *
   * @param course
   * @param serviceLevel
   * @throws PersistenceException
   */
  public static void setCourseTemplateDefaults(Course course, Course.ServiceLevel serviceLevel ) throws PersistenceException
  {
    try
    {
      DesignTemplateDbLoader designTemplateLoader = DesignTemplateDbLoader.Default.getInstance();
      DesignTemplate courseTemplate = null;
      
      if ( Course.ServiceLevel.FULL.equals( serviceLevel ) )
        courseTemplate = designTemplateLoader.loadByTemplateUid( "COURSE_DEFAULT" );
      else if ( Course.ServiceLevel.COMMUNITY.equals( serviceLevel ) )
        courseTemplate = designTemplateLoader.loadByTemplateUid( "ORGANIZATION_DEFAULT" );
      
      // Any service level other than FULL or COMMUNITY finds no template and ends here with an
      // unchecked exception.
      if ( null == courseTemplate )
        throw new PersistenceRuntimeException( "No default design template exists for " + serviceLevel.toExternalString() );
      
      // The object-valued settings are copied only when the template sets them, so the course
      // keeps its own value otherwise.
      if( null != courseTemplate.getButtonStyleId() )
        course.setButtonStyleId( courseTemplate.getButtonStyleId() );
      
      if ( null != courseTemplate.getLocale() )
        course.setLocale( courseTemplate.getLocale() );
      
      if ( null != courseTemplate.getEnrollmentType() )
        course.setEnrollmentType( courseTemplate.getEnrollmentType().getCourseEnrollment() );
      
      if ( null != courseTemplate.getDurationType() )
        course.setDurationType( courseTemplate.getDurationType().getCourseDuration() );
      
      if ( null != courseTemplate.getPaceType() )
        course.setPaceType( courseTemplate.getPaceType().getCoursePace() );
      
      if ( null != courseTemplate.getStartDate() )
        course.setStartDate( courseTemplate.getStartDate() );
      
      if ( null != courseTemplate.getEndDate() )
        course.setEndDate( courseTemplate.getEndDate() );
      
      if ( null != courseTemplate.getEnrollmentStartDate() )
        course.setEnrollmentStartDate( courseTemplate.getEnrollmentStartDate() );
      
      if ( null != courseTemplate.getEnrollmentEndDate() )
        course.setEnrollmentEndDate( courseTemplate.getEnrollmentEndDate() );
      
      if ( null != courseTemplate.getEnrollmentAccessCode() )
        course.setEnrollmentAccessCode( courseTemplate.getEnrollmentAccessCode() );
      
      if ( null != courseTemplate.getBannerImageFile() )
        course.setBannerImageFile( courseTemplate.getBannerImageFile() );
      
      if ( null != courseTemplate.getNavStyle() )
        course.setNavStyle( courseTemplate.getNavStyle().getCourseNavStyle() );
      
      if ( null != courseTemplate.getNavColorFg() )
        course.setNavColorFg( courseTemplate.getNavColorFg() );
      
      if ( null != courseTemplate.getNavColorBg() )
        course.setNavColorBg( courseTemplate.getNavColorBg() );
      
      if ( null != courseTemplate.getDefaultViewContent() )
        course.setDefaultViewContent( courseTemplate.getDefaultViewContent().getCourseContentView() );

      // The limits, flags, fee and days of use are copied unconditionally and overwrite whatever
      // the course held.
      course.setAbsoluteLimit( courseTemplate.getAbsoluteLimit() );
      course.setSoftLimit( courseTemplate.getSoftLimit() );
      course.setUploadLimit( courseTemplate.getUploadLimit() );
      course.setNumDaysOfUse( courseTemplate.getNumDaysOfUse() ); 
      course.setFee( courseTemplate.getFee() );
      course.setIsNavCollapsible( courseTemplate.getIsNavCollapsible() );
      course.setAllowGuests( courseTemplate.getAllowGuests() );
      course.setIsLockedOut( courseTemplate.getIsLockedOut() );
      course.setHasDescriptionPage( courseTemplate.getHasDescriptionPage() );
      course.setIsAvailable( courseTemplate.getIsAvailable() );
      course.setAllowObservers( courseTemplate.getAllowObservers() );
    }
    catch ( PersistenceException e )
    {
      // Persistence failures are rethrown with a context message. The original exception is kept
      // as the cause.
      throw new PersistenceException( "Error loading course default settings.", e);
    }
  }
  
  /**
   * Removes the courses that do not allow guests and in which the user is a guest.
   */
  public List<Course> filterOutNoGuestCoursesForGuestUser( List<Course> courseList, Id userId )
  {
    // A null list is returned as null.
    if ( null == courseList )
      return courseList;
    
    List<Course> filtered = new ArrayList<Course>();
    
    // Determine at the last responsible moment:
    List<CourseMembership> guestmemberships = null;
    
    for ( Course c : courseList )
    {
      if ( c.getAllowGuests() ) 
        filtered.add( c );
      else
      {
        // Guest memberships are loaded at most once, and only when a course that forbids guests is
        // first met. A list where every course allows guests never queries.
        if ( null == guestmemberships )
        {
          List<CourseMembership.Role> roles = new ArrayList<CourseMembership.Role>();
          roles.add( CourseMembership.Role.GUEST );
          
          try
          {
            guestmemberships = CourseMembershipDbLoader.Default.getInstance().loadByUserIdAndRoles( userId, null, roles );
          }
          catch (PersistenceException e)
          {
            // If the load fails, the original list is returned unfiltered rather than hiding
            // courses on a guess.
            return courseList;  // SHOW ALL COURSES, ONLY BECAUSE CAN NOT DETERMINE IF THE USER IS A GUEST OR NOT.
          }
          
          // A user with no guest roles sees the original list unchanged, including any courses
          // already added to the filtered list.
          if ( guestmemberships.size() == 0 )
            return courseList;  // USER IS NOT A GUEST IN ANY COURSE, NOTHING TO HIDE.
        }
        
        boolean foundGuest = false;
        for ( CourseMembership guest : guestmemberships )
        {
          if ( guest.getCourseId().equals( c.getId() ) )
            foundGuest = true;
        }
                
        if ( !foundGuest )
          filtered.add( c );  // COURSE AllowGuests IS FALSE, USER IS NOT A GUEST IN SPECIFIED COURSE
        // ELSE HIDE ASSOCIATED COURSE.
      }
    }

    return filtered;
  }
  
  /**
   * Checks course's availability including the user's role in the course
   * <ol>
   *  <li>User has the 'View Unavailable Course' entitlement</li>
   *  <li>Course.isAvailable == true</li>
   *  <li>Course.durationType == "Continuous" and never unavailable</li>
   *  <li>Course.durationType == "Date Range" and inside the start/end date</li>
   *  <li>Course.durationType == "Fixed Number of Days" and under the number of days in CourseMembership.enrollmentDate</li>
   *  <li>User has the 'View Unavailable Course' entitlement</li>
   * </ol>
   * @param course
   * @return
   */
  public static boolean isCourseAvailable(Course course)
  {
     // A membership cached under the "Role" attribute is used only when its role and role
     // identifier are present. Otherwise it is reloaded for the context user.
     CourseMembership cm = (CourseMembership)course.getBbAttributes().getObject("Role");
     if (cm == null || cm.getRole() == null || cm.getRole().getIdentifier() == null)
     {
        try
        {
           cm = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(
              course.getId(), ContextManagerFactory.getInstance().getContext().getUserId());
        }
        catch(KeyNotFoundException ke) // no membership; availability is checked without one
        {
        }
        catch(Exception e)
        {
           LogServiceFactory.getInstance().logError("Failed to load membershipList", e);
        }
     }
     
     // The current time is the date checked, and the entitlement check is enabled.
     return courseIsAvailableByDuration(true, course, new Date(), null, cm);
  }
  
  public static String bytesToMB(long bytes)
  {
      // Whole megabytes with integer division, so 1,572,864 bytes gives "1". Negative values are
      // returned unchanged, so a -1 sentinel survives the conversion.
      long quotaInMB = bytes > -1 ? bytes/1048576L : bytes;
      return Long.toString(quotaInMB);
  }
  
  public static long mbToBytes(String mb)
  {
      long sizeInMb = Long.parseLong(mb);
      
      // Any negative input collapses to -1. Non-numeric text makes parseLong throw
      // NumberFormatException.
      return (sizeInMb >= 0) ? sizeInMb * 1024 * 1024 : -1;
  }
  
}
