package blackboard.platform.coursemenu.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.BlankPage;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFolder;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.coursemap.impl.MapItemUtil;
import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.CourseToolSettings;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.ToolSettings;
import blackboard.data.navigation.ToolSettingsException;
import blackboard.data.navigation.ToolSettingsUtil;
import blackboard.db.DbUtil;
import blackboard.persist.DataType;
import blackboard.persist.DuplicateNameException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.content.LinkDbPersister;
import blackboard.persist.content.impl.LinkDbMap;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.navigation.CourseTocDbPersister;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.coursemenu.CourseTocManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.modulepage.CourseModulePage;
import blackboard.platform.modulepage.CourseModulePageManagerFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.util.HostUtil;
import blackboard.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ConcurrentModificationException;
import java.util.List;

public class CourseTocManagerImpl implements CourseTocManager
{
  /**
   * Get the list of toc items for a course.
   * 
   * @param courseId
   *          - the id of the course
   * @return the list of course TOC items
   * @throws PersistenceException
   */
  public List<CourseToc> getTocs(Id courseId) throws PersistenceException
  {
    CourseTocDbLoader cLoader = CourseTocDbLoader.Default.getInstance();
    return cLoader.loadByCourseId(courseId);
  }

  /**
   * Removes a toc entry from the course.
   * 
   * This will also delete underlying content if the target is "CONTENT" or "CONTENT_ITEM"
   * 
   * @param tocId
   *          - the id of the toc to remove
   * @throws PersistenceException
   */
  public void removeToc(Id tocId) throws PersistenceException
  {
    CourseTocDbLoader tocLoader = CourseTocDbLoader.Default.getInstance();
    CourseTocDbPersister tocPersister = CourseTocDbPersister.Default_2.getInstance();
    ContentDbPersister cntPersister = ContentDbPersister.Default.getInstance();
    LinkDbPersister linkPersister = LinkDbPersister.Default.getInstance();
    LinkDbLoader linkDbLoader = LinkDbLoader.Default.getInstance();

    // If the id loads no TOC, the call does nothing.
    CourseToc toc = tocLoader.loadById(tocId);
    if (toc != null)
    {
      CourseToc.Target target = toc.getTargetType();
      // CONTENT and CONTENT_ITEM TOCs own their content row, so both are deleted together. The TOC
      // row is removed first, and the content is deleted by the id read before that.
      if (target == CourseToc.Target.CONTENT || target == CourseToc.Target.CONTENT_ITEM)
      {
        // if the target is of CONTENT type then delete toc and
        // related course content
        Id contentId = toc.getContentId();
        tocPersister.deleteById(tocId);
        cntPersister.deleteById(contentId);        
      }
      else if (target == CourseToc.Target.LINK)
      {
        // if the target is of LINK type then delete toc and
        // related link
        Link link = linkDbLoader.loadByReferrerIdAndType(tocId, Link.ReferrerType.COURSE_TOC);
        tocPersister.deleteById(tocId);
        linkPersister.deleteById(link.getId());
      }
      else if(target == CourseToc.Target.MODULE)
      {
        //If the toc is of MODULE type we also need to remove the
        //corresponding module page data.
        CourseModulePageManagerFactory.getInstance().deletePageByCourseTocId(tocId);
      }
      else
      {
        // If the target is not of CONTENT type, then no need
        // to delete corresponding course content
        tocPersister.deleteById(tocId);
      }
    }
  }

  /**
   * Checks content area toc for a course is duplicate.
   * 
   * @param courseId
   *          - the id of the course
   * @param name
   *          - name of the current content area desired
   * @return true if a duplicate area exists.
   * @throws PersistenceException
   */
  private boolean isDuplicateContentArea(Id courseId, String name) throws PersistenceException
  {
    boolean duplicated = false;
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("design_template_item");
    List<CourseToc> contentList = getTocs(courseId);
    for (CourseToc toc : contentList)
    {
      // Only CONTENT targets (content areas) take part in the duplicate check; blank pages and
      // other entries may share a name.
      if (toc.getTargetType().equals(CourseToc.Target.CONTENT))
      {
        // Each label is passed through the "design_template_item" bundle before it is compared, so
        // an area whose stored label is a bundle key clashes with the localized name that key
        // resolves to.
        if (name.equals(bundle.getString(toc.getLabel())))
        {
          // The loop does not stop at the first match; the result is simply true if any content
          // area matches.
          duplicated = true;
        }
      }
    }

    return duplicated;
  }

  /**
   * Create and save an instance of a course TOC item.
   * 
   * @param courseId
   *          - the id of the course
   * @param name
   *          - the name of the toc entry
   * @param enabled
   *          - set/unset availability
   * @return the Course TOC object for that course
   * @throws ValidationException
   * @throws PersistenceException
   */
  public CourseToc createContentArea(Id courseId, String name, boolean enabled) throws ValidationException,
      PersistenceException
  {
    // The duplicate check runs before any row is written, so a clash leaves neither a folder nor a
    // TOC behind.
    if (isDuplicateContentArea(courseId, name))
    {
      throw new DuplicateNameException("duplicate name: " + name);
    }
    ContentFolder folder = createContentAreaContent(courseId, name, enabled);
    CourseToc toc = buildTocFromContent(folder, CourseToc.Target.CONTENT);
    saveToc(toc);
    return toc;
  }
  
  /**
   * Create content area (ContentFolder) based on given information.
   * 
   * @param courseId - id for the parent course
   * @param name     - title of the ContentFolder
   * @param enabled  - is available state of the ContentFolder
   * @return
   * @throws ValidationException
   * @throws PersistenceException
   */
  private ContentFolder createContentAreaContent(Id courseId, String name, boolean enabled)
    throws ValidationException, PersistenceException
  {
    ContentFolder folder = new ContentFolder();
    folder.setCourseId(courseId);
    folder.setTitle(name);
    folder.setIsAvailable(enabled);
    folder.setAllowGuests(false);

    // Set the view mode of the content area to the default content view of the course 
    Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
    // The folder's view mode follows the course default. Any other default leaves the folder's own
    // view mode untouched.
    if (course.getDefaultViewContent().equals(Course.ContentView.TEXT_ONLY))
    {
      folder.setViewMode(Content.ContentView.TEXT_ONLY);
    }
    else if (course.getDefaultViewContent().equals(Course.ContentView.ICON_ONLY))
    {
      folder.setViewMode(Content.ContentView.ICON_ONLY);
    }
    else if (course.getDefaultViewContent().equals(Course.ContentView.TEXT_ICON_ONLY))
    {
      folder.setViewMode(Content.ContentView.TEXT_ICON_ONLY);
    }
    ContentDbPersister.Default.getInstance().persist(folder);
    return folder;
  }

  /**
   * Create and save an instance of blank page course TOC item.
   * 
   * @param courseId
   *          - the id of the course
   * @param name
   *          - the name of the toc entry -
   * @param enabled
   *          - set/unset availability
   * @return the Course TOC object for that course
   */
  public CourseToc createBlankPage(Id courseId, String name, boolean enabled) throws ValidationException,
      PersistenceException
  {
    BlankPage page = createBlankPageContent(courseId, name, enabled);
    CourseToc toc = buildTocFromContent(page, CourseToc.Target.CONTENT_ITEM);
    saveToc(toc);
    return toc;
  }

  /**
   * Create blank page content based on given attributes. 
   * 
   * @param courseId - id for the parent course
   * @param name     - title of the blank page 
   * @param enabled  - is available state of the page
   * @return
   * @throws ValidationException
   * @throws PersistenceException
   */
  private BlankPage createBlankPageContent(Id courseId, String name, boolean enabled)
    throws ValidationException, PersistenceException
  {
    BlankPage page = new BlankPage();
    page.setTitle(name);
    // An unset parent id puts the blank page at the top level, with no parent folder, as a course
    // menu item.
    page.setParentId(Id.UNSET_ID);
    page.setCourseId(courseId);
    page.setIsAvailable(enabled);
    page.setAllowGuests(false);
    ContentDbPersister.Default.getInstance().persist(page);
    return page;
  }
  
  /**
   * Builds and returns a new CourseToc object based on the given Content object and provided target type.
   * Note this returned CourseToc is not persisted.
   */
  private CourseToc buildTocFromContent(Content content, CourseToc.Target targetType)
  {
    CourseToc toc = new CourseToc();
    toc.setCourseId(content.getCourseId());
    toc.setTargetType(targetType);
    // Every content-backed TOC gets the handle "content", whatever its target type.
    toc.setInternalHandle("content");
    toc.setContentId(content.getId());
    updateTocFromContent(toc, content);
    return toc;
  }
  
  /**
   * Updates given CourseToc with attributes from given Content object. Note the returned 
   * CourseToc is not persisted. Method does not set positional attributes of the CourseToc.
   */
  private void updateTocFromContent(CourseToc toc, Content content)
  {
    // The persistent title is used as the label, not the display title.
    toc.setLabel(content.getPersistentTitle());
    toc.setIsEnabled(content.getIsAvailable());
    toc.setAllowGuests(content.getAllowGuests());
    toc.setLaunchInNewWindow(content.getLaunchInNewWindow());  
  }

  /**
   * Create a course toc for a module page.
   * 
   * @param courseId
   *          - id of parent course
   * @param name
   *          - name of the link
   * @param enabled
   *          - is enabled
   * @return CourseToc object.
   */
  public CourseToc createModulePage(Id courseId, String name, boolean enabled) throws ValidationException,
      PersistenceException
  {
    CourseToc toc = new CourseToc();
    toc.setCourseId(courseId);
    toc.setTargetType(CourseToc.Target.MODULE);
    toc.setLabel(name);
    toc.setIsEnabled(enabled);
    toc.setLaunchInNewWindow(false);
    toc.setIsEntryPoint(false);

    // The module page manager both creates the page and saves the TOC, so saveToc is not called
    // here. The returned TOC comes from the page.
    CourseModulePage cmp = CourseModulePageManagerFactory.getInstance().createPage(toc, false);
    return cmp.getCourseToc();
  }

  /**
   * Create and save an instance of a course TOC item.
   * 
   * @param courseId
   *          - the id of the course
   * @param name
   *          - the name of the toc entry
   * @param enabled
   *          - set/unset availability
   * @param toolIdentifier
   *          - the identifier of the course application
   * @return the Course TOC object for that course
   */
  public CourseToc createToolLink(Id courseId, String name, boolean enabled, String toolIdentifier)
      throws ValidationException, PersistenceException
  {
    CourseToc toc = new CourseToc();
    toc.setCourseId(courseId);
    toc.setTargetType(CourseToc.Target.APPLICATION);
    toc.setLabel(name);
    toc.setIsEnabled(enabled);
    toc.setLaunchInNewWindow(false);

    //The toolIdentifier refers to a course application; look up its
    //navigation item to get the internal handle.
    NavigationItem navItem = NavigationItemDbLoader.Default.getInstance().loadByCourseApplication(toolIdentifier);
    toc.setInternalHandle(navItem.getInternalHandle());
    saveToc(toc);
    return toc;
  }
  
  /**
   * Save the given course TOC item for an application, if the application is available.
   * 
   * @param toc
   *          - the toc to save; its internal handle identifies the application
   * @return the saved Course TOC object
   */  
  public CourseToc createToolLink(CourseToc toc)
      throws ValidationException, PersistenceException
  {
    //We have to check the tool install status for the application accordingly
    //We cannot save toc item for a tool which is not installed/not available.
    NavigationItem navItem = NavigationItemDbLoader.Default.getInstance().loadByInternalHandle(toc.getInternalHandle());
    // The course decides both the settings node and whether course or organization tool settings
    // apply.
    Course course = CourseManagerFactory.getInstance().getCourse(toc.getCourseId());
    try
    {
      ToolSettings toolSettings = ToolSettingsManagerFactory.getInstance().loadToolSettings(ToolSettingsUtil.getPrimaryNodeId(course, true), 
                                                           !course.isOrganization() ? ToolSettings.Type.Course : ToolSettings.Type.Organization, 
                                                                navItem.getApplication());
      // A TOC is saved only for a tool that is enabled for this course. Both an unavailable tool
      // and a settings lookup failure become a ValidationException, and nothing is persisted in
      // either case.
      if (!toolSettings.getToolEnabledSetting().isAvailable())
      {
        //Tool is not available for current course, we do not support create toc item for not available tool.
        throw new ValidationException ("Invalid toc -  Cannot be saved. The application referred to be the toc is unavailable");
      }
      else 
      {
        saveToc(toc);
        return toc;
      }
    } 
    catch (ToolSettingsException e) 
    {
      throw new ValidationException("Invalid toc -  Cannot be saved. The application referred to be the toc is not applicable");
    }
  }
  
  /**
   * Create course link toc with provided information. As course link will redirect to another 
   * course item, no link url setting is required for this action.
   * 
   * @param courseId       - Id of the folder/course this course toc belongs to
   * @param name           - name of this course link toc
   * @param enabled        - availability of the course link
   * @param linkedToId     - content id of the course item this course link should link to
   * @param linkedToType   - content type of the course item this course link should link to
   * @return               - CourseToc object with course link settings.
   */
  public CourseToc createCourseLink(Id courseId, String name, boolean enabled, 
                                    String linkedToId, String linkedToType)
    throws ValidationException, PersistenceException
  {
    CourseToc toc = new CourseToc();
    toc.setCourseId(courseId);
    toc.setTargetType(CourseToc.Target.LINK);
    toc.setLabel(name);
    toc.setIsEnabled(enabled);
    toc.setLaunchInNewWindow(false);
    
    //Save toc first
    saveToc(toc);
    
    //Then create Link object, as we need persisted toc id to create link.
    Link link = new Link();
    link.setReferrerId(toc.getId());
    link.setReferrerType(Link.ReferrerType.COURSE_TOC);
    // The target id is built with a null data type, so the Link keeps only the raw key and its
    // kind comes solely from ReferredToType.
    link.setReferredToId(Id.generateId(DataType.NULL_DATA_TYPE, linkedToId));
    // The caller's type string is first mapped through the link table mapping and then turned back
    // into an external string, so only names that mapping knows are accepted for ReferredToType.
    linkedToType = LinkDbMap.LINK_SOURCE_TABLE_MAPPING.stringToEnum(linkedToType).toExternalString();
    link.setReferredToType(Link.ReferredToType.fromExternalString(linkedToType));
    link.setIsAvailable(true);
    link.setTitle(name);
    
    persistLink(link);
    
    return toc;
  }

  private void persistLink(Link link) throws PersistenceException, ValidationException
  {
    LinkDbPersister linkPersister = LinkDbPersister.Default.getInstance();
    linkPersister.persist(link);
  }
  
  public void modifyCourseLink(String linkedToId, String linkedToType, Id tocId)
    throws ValidationException, PersistenceException
  {
    LinkDbLoader linkLoader = LinkDbLoader.Default.getInstance();
    try
    {
      // A TOC created as a course link may still have no Link row. In that case the catch block
      // builds one, titled with the TOC label and marked available.
      Link link = linkLoader.loadByReferrerIdAndType(tocId, Link.ReferrerType.COURSE_TOC);
      link.setReferredToId(Id.generateId(DataType.NULL_DATA_TYPE, linkedToId));
      linkedToType = LinkDbMap.LINK_SOURCE_TABLE_MAPPING.stringToEnum(linkedToType).toExternalString();
      link.setReferredToType(Link.ReferredToType.fromExternalString(linkedToType));
      persistLink(link);
    }
    catch (KeyNotFoundException e)
    {
      CourseTocDbLoader cLoader = CourseTocDbLoader.Default.getInstance();
      CourseToc toc = cLoader.loadById(tocId);
      Link link = new Link();
      link.setReferrerId(toc.getId());
      link.setReferrerType(Link.ReferrerType.COURSE_TOC);
      link.setReferredToId(Id.generateId(DataType.NULL_DATA_TYPE, linkedToId));
      linkedToType = LinkDbMap.LINK_SOURCE_TABLE_MAPPING.stringToEnum(linkedToType).toExternalString();
      link.setReferredToType(Link.ReferredToType.fromExternalString(linkedToType));
      link.setIsAvailable(true);
      link.setTitle(toc.getLabel());
      persistLink(link);
    }
  }
  
  /**
   * Get the linked content location of the course link toc.
   * @param toc - toc which targets link
   * @return linked content location if provided toc is a course link.
   * @throws PersistenceException
   */
  public String getTocAssociatedCourseLinkLocation(CourseToc toc) throws PersistenceException
  {
    LinkDbLoader linkLoader = LinkDbLoader.Default.getInstance();
    Link link = linkLoader.loadByReferrerIdAndType(toc.getId(), Link.ReferrerType.COURSE_TOC);
    
    return MapItemUtil.getCourseLinkLocation(link);
  }
  
  /**
   * Get the course link associated with toc whose ID is provided.
   * @param tocId - given toc id.
   * @return  - the associated course link if the toc is a course link toc
   * @throws PersistenceException
   */
  public Link getTocAssociatedCourseLink(Id tocId) throws ValidationException,
    PersistenceException
  {
    LinkDbLoader linkLoader = LinkDbLoader.Default.getInstance();
    Link link = linkLoader.loadByReferrerIdAndType(tocId, Link.ReferrerType.COURSE_TOC);
    return link;
  }

  /**
   * Create and save an instance of a external link course TOC item.
   * 
   * @param courseId
   *          - the id of the course
   * @param name
   *          - the name of the toc entry
   * @param enabled
   *          - set/unset availability
   * @param url
   *          - the url for the link
   * @return the Course TOC object for that course
   */
  public CourseToc createExternalLink(Id courseId, String name, boolean enabled, String url)
      throws ValidationException, PersistenceException
  {
    CourseToc toc = new CourseToc();
    toc.setCourseId(courseId);
    toc.setTargetType(CourseToc.Target.URL);
    toc.setUrl(url);
    toc.setLabel(name);
    toc.setIsEnabled(enabled);
    // URLs that cannot be shown inside a frame are set to open in a new window.
    toc.setLaunchInNewWindow(!HostUtil.canBeOpenedInFrame(url));
    saveToc(toc);
    return toc;

  }

  /**
   * Create and save an instance of subheader course TOC item.
   * 
   * @param courseId
   *          - the id of the course
   * @param name
   *          - the name of the toc entry
   * @return the Course TOC object for that course
   */
  public CourseToc createSubHeader(Id courseId, String name) throws ValidationException, PersistenceException
    {
    CourseToc toc = new CourseToc();
    toc.setCourseId(courseId);
    toc.setTargetType(CourseToc.Target.SUBHEADER);
    toc.setLabel(name);
    saveToc(toc);
    return toc;
    }

  /**
   * Create and save an instance of divider course TOC item.
   * 
   * @param courseId
   *          - the id of the course
   * @return the Course TOC object for that course
   */
  public CourseToc createDivider(Id courseId) throws ValidationException, PersistenceException
    {
    CourseToc toc = new CourseToc();
    toc.setCourseId(courseId);
    toc.setTargetType(CourseToc.Target.DIVIDER);
    // Use a unique label for the divider
    toc.setLabel("divider_" + System.currentTimeMillis());
    saveToc(toc);
    return toc;
    }

  /**
   * Save the data for a toc.
   * 
   * This method expects all details (except id, lft/rht) to already be filled in.
   * 
   * @param courseToc
   *          - A CourseToc object
   * @throws ValidationException
   */
  private void saveToc(CourseToc courseToc) throws ValidationException, PersistenceException
  {
    // A newly saved toc is never an entry point, so just make sure it is not
    // stored as an entry point.
    courseToc.setIsEntryPoint(false);
    // Every create path goes through here, so no newly created TOC is ever stored as the entry
    // point. Only updateCourseEntryPoint sets the flag.
    CourseTocDbPersister cPersister = CourseTocDbPersister.Default_2.getInstance();
    cPersister.persist(courseToc);
  }

  /**
   * Toggle the availability of a toc in the course.
   * 
   * @param toc  - the toc that will be toggled
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void toggleTocAvailability(CourseToc toc) throws PersistenceException, ValidationException
  {
    //If the target is a content we also need to toggle the availability there
    //and save the content object.	
    Content courseContent = null;
    CourseToc.Target target = toc.getTargetType();
    // The availability of content-backed TOCs is mirrored onto their content, so the menu entry
    // and the content cannot drift apart after a toggle.
    if(target == CourseToc.Target.CONTENT || target == CourseToc.Target.CONTENT_ITEM)
    {
      courseContent = ContentDbLoader.Default.getInstance().loadById(toc.getContentId());
    }
    if (toc.getIsEnabled())
    {
      toc.setIsEnabled(false);
      if(null != courseContent)
      {
        courseContent.setIsAvailable(false);
      }
    }
    else
    {
      toc.setIsEnabled(true);
      if(null != courseContent)
      {
        courseContent.setIsAvailable(true);
      }
    }
    CourseTocDbPersister tocPersister = CourseTocDbPersister.Default_2.getInstance();
    // The TOC is saved before the content. If saving the content fails, the TOC keeps its new
    // state.
    tocPersister.persist(toc);
    //If applicable save the new content.
    if(null != courseContent)
    {
      ContentDbPersister.Default.getInstance().persist(courseContent);
    }
  }

  /**
   * Updates the position(s) of a Course Toc after drag and drop
   * 
   * @param itemId
   * @param newPosition
   * @param timestamp
   * @throws ConcurrentModificationException
   * @throws Exception
   */
  @SuppressWarnings("unused")
  public void repositionCourseToc(String itemId, int newPosition, long timestamp)
      throws ConcurrentModificationException, Exception
  {
    CourseToc toc;
    try
    {
      //First, load the toc and set its new position.
      toc = CourseTocDbLoader.Default.getInstance().loadById(Id.generateId(CourseToc.DATA_TYPE, itemId));
      // The new position is set only in memory; the stored procedure receives it and writes the
      // reordered positions.
      toc.setPosition(newPosition);
    }
    catch (KeyNotFoundException e)
    {
      // A missing TOC is reported as a PersistenceException. The timestamp parameter is not read.
      throw new PersistenceException(e);
    }
    
    //Then reorder the tocs around the new position.
    reorderCourseTocs(toc);

  }
  
  /**
   * This will perform a stored procedure to reposition the Course TOC
   * 
   * @param toc
   */
  private void reorderCourseTocs(CourseToc toc) throws PersistenceException
  {
    try
    {
      // Any failure in the stored procedure is wrapped as a PersistenceException.
      ReorderCourseTocQuery query = new ReorderCourseTocQuery(toc.getId(), toc.getPosition());
      query.run();
    }
    catch (Exception e)
    {
      throw new PersistenceException(e);
    }
  }

  /**
   * ReorderCourseTocQuery creates/compiles the query which calls a stored procedure. The stored procedure's input parameters contain the id and
   * position. This SP will reorder the positions in the database.
   * 
   */
  private static class ReorderCourseTocQuery extends StoredProcedureQuery
  {
    private Id _crsTocId = null;
    private int _iPosition = 0;

    /**
     * Creates the query for the given toc id and new position.
     * 
     * @param crsTocId
     * @param newPosition
     */
    public ReorderCourseTocQuery(Id crsTocId, int newPosition)
    {
      // The parameter names added below must match the marshallParams lookups by name.
      super("reposition_course_toc");
      _crsTocId = crsTocId;
      _iPosition = newPosition;
      addInputParameter("course_toc_pk1");
      addInputParameter("new_position");
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      Bb5Util.setId(stmt, getColumnPosition("course_toc_pk1"), _crsTocId);
      DbUtil.setInteger(stmt, getColumnPosition("new_position"), _iPosition);
    }
  }
  
  /**
   * Every TOC in the course is rewritten, so at most one ends up as the entry point. If the given
   * id matches none, the course is left with no entry point.
   */
  public void updateCourseEntryPoint(Id courseId, Id entryPointCourseTocId) throws ValidationException, PersistenceException
  {
    //Get all the tocs for the course.
    List<CourseToc> allTocs = getTocs(courseId);
    //Update each entry.
    CourseTocDbPersister persister = CourseTocDbPersister.Default_2.getInstance();
    for(CourseToc toc : allTocs)
    {
      if(toc.getId().equals(entryPointCourseTocId))
      {
        toc.setIsEntryPoint(true);
      }
      else
      {
        toc.setIsEntryPoint(false);
      }
      persister.persist(toc);
    }
  }

  /**
   * Rename a toc or the content it may point to.
   * 
   * @param tocId
   *          the id of the toc being renamed
   * @param name
   *          the new name of the toc
   */
  public void rename(String tocId, String name) throws ValidationException, PersistenceException
  {
    CourseToc toc = null;
    CourseTocDbLoader tocLoader;
    tocLoader = CourseTocDbLoader.Default.getInstance();
    toc = tocLoader.loadById(Id.generateId(CourseToc.DATA_TYPE, tocId));

    // check for content area type folders
    // do not rename if name already exists somewhere
    CourseToc.Target target = toc.getTargetType();
    if (target == CourseToc.Target.CONTENT || target == CourseToc.Target.CONTENT_ITEM)
    {
      // The duplicate check applies only to content areas, and only when the name actually
      // changes. Renaming an area to its current label is allowed.
      if (target == CourseToc.Target.CONTENT && !name.equals(toc.getLabel()))
      {
        if (isDuplicateContentArea(toc.getCourseId(), name))
        {
          throw new DuplicateNameException("duplicate name: " + name);
        }
      }
      // The content title is kept in step with the TOC label for content-backed entries.
      Content content = CourseContentManagerFactory.getInstance().getContent(toc.getContentId());
      content.setTitle(name);
      ContentDbPersister.Default.getInstance().persist(content);
    }
  
    toc.setLabel(name);
    CourseTocDbPersister tocPersister = CourseTocDbPersister.Default_2.getInstance();
    tocPersister.persist(toc);
  }

  /**
   * Get the guest accessibility of corresponding application in this course.
   * @param toc
   *          course toc of the application.
   * @return Guest accessibility 
   */
  public boolean getApplicationGuestAccessibilityInCourse(CourseToc toc) throws PersistenceException
  {
    return getGuestObserverAccessibilityInCourse(toc, true);
  }
  
  /**
   * Get the observer accessibility of corresponding application in this course.
   * @param toc
   *          course toc of the application.
   * @return Observer accessibility 
   */
  public boolean getApplicationObserverAccessibilityInCourse(CourseToc toc) throws PersistenceException
  {
    return getGuestObserverAccessibilityInCourse(toc, false);
  }
  
  private boolean getGuestObserverAccessibilityInCourse(CourseToc toc, boolean guestAccess) throws PersistenceException
  {
    String internalHandle = toc.getInternalHandle();
    // A TOC without an internal handle, or one whose tool settings fail to load, is reported as
    // not accessible.
    if (StringUtil.notEmpty(internalHandle))
    {
      NavigationItem item = NavigationItemDbLoader.Default.getInstance().loadByInternalHandle(internalHandle);
      
      try
      {
        CourseToolSettings settings = ToolSettingsManagerFactory.getInstance().loadCourseToolSettings(toc.getCourseId(), item.getApplication(), CourseToolSettings.CourseToolType.Application);
        // The flag decides whether the guest setting or the observer setting is read.
        return guestAccess ? settings.getGuestAllowedSetting().isAvailable() : settings.getObserverAllowedSetting().isAvailable();
      }
      catch (ToolSettingsException e)
      {
        return false;
      }
    }
    
    return false;
  }
  
  /**
   * Persist a course link toc entity and related CourseLink based on provided information.
   * @param toc   - Toc build by create course dialog which uses temporary id(-1) as toc id,
   *                need to persist the toc to generate and populate a real id.
   * @param link  - link contains the location to where this course link should link to
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void persistCourseLinkToc(CourseToc toc, Link link) 
    throws PersistenceException, ValidationException
  {
    // The branches run counter to their comments. A TOC with a non-null id is passed to
    // createCourseLink, which builds and saves a brand-new TOC plus link, so the passed object
    // itself is never saved here. A TOC with a null id is saved first, and the link is then
    // attached to the newly assigned id.
    if(toc.getId() != null)
    {
      //Create course link as this course link toc has not been saved, replacing temporary
      //toc with a real toc.
      createCourseLink(toc.getCourseId(), toc.getLabel(), toc.getIsEnabled(),
          link.getReferredToId().toString(), link.getReferredToType().toString());
    }
    else
    {
      //Need to persist the toc first to generate a real id, then persist the course link
      //associated with this course link toc.
      saveToc(toc);
      
      // modifyCourseLink creates the link when loading by referrer throws KeyNotFoundException, so
      // this call also covers a freshly saved TOC that has no link yet.
      modifyCourseLink(link.getReferredToId().toString(), link.getReferredToType().toString(), toc.getId());
    }
  }

  /**
   * Create a course toc from given content object
   * 
   * @param content
   * @return
   * @throws ValidationException
   * @throws PersistenceException
   */
  public CourseToc createFromContent(Content content) throws ValidationException, PersistenceException
  {
    ContentHandlerInfo handler = ContentHandlerInfo.fromExternalHandle(content.getContentHandler());
    CourseToc.Target targetType;

    // Only folder and blank page handlers map to a TOC target; any other handler is rejected
    // before anything is saved.
    switch (handler)
    {
      case Folder:
        targetType = CourseToc.Target.CONTENT;
        break;
      case BlankPage:
        targetType = CourseToc.Target.CONTENT_ITEM;
        break;
      default:
        throw new ValidationException("Unsupported content handler: " + content.getContentHandler());
    }

    CourseToc toc = buildTocFromContent(content, targetType);
    saveToc(toc);
    
    // reload the persisted toc before reordering its position
    toc = CourseTocDbLoader.Default.getInstance().loadById(toc.getId());
    updateTocPositionFromContent(toc, content);

    return toc;
  }

  /**
   * Update a course toc from given content
   * 
   * @param content
   * @return
   * @throws PersistenceException
   * @throws ValidationException
   */
  public CourseToc updateFromContent(Content content) throws PersistenceException, ValidationException
  {
    // The TOC is found through its content id, so the content must already have a TOC.
    CourseToc toc = CourseTocDbLoader.Default.getInstance().loadByContentId(content.getId());
    updateTocFromContent(toc, content);
    CourseTocDbPersister.Default_2.getInstance().persist(toc);
    
    // Attributes are saved first; the position is then set and reordered by the stored procedure.
    updateTocPositionFromContent(toc, content);
    
    return toc;
  }
  
  /**
   * Sets the position of a CourseToc based on a requested position pulled from Content.
   * Then uses a stored procedure to reorder the position(s) of the CourseToc relative to siblings.
   * 
   * @param toc      The CourseToc to reorder
   * @param content  Content object containing requested position
   * @throws PersistenceException
   */
  private void updateTocPositionFromContent(CourseToc toc, Content content) throws PersistenceException
  {
    // check and adjust the position based on the design tab's content list
    int requestedPosition = content.getPosition();
    
    // Content position -1 means "place at the end". The current highest TOC position in the course
    // becomes the target, and the stored procedure then shifts the siblings around it. When a
    // course has no TOC rows, SQL MAX still returns one row holding NULL, so the else branch is
    // reached only when the query returns no row at all.
    if (requestedPosition == -1)
    {
      // user wants the new content area to be at the bottom of the list
      try (JdbcQueryHelper query = new JdbcQueryHelper("select max(position) from course_toc where crsmain_pk1 = ?"))
      {
        query.setId(1, toc.getCourseId());
        query.executeQuery();
        if (query.next())
        {
          requestedPosition = query.getInt(1);
        }
        else
        {
          throw new PersistenceException("Failed to load max TOC position for course " + toc.getCourseId().toExternalString());
        }
      }
    }
    toc.setPosition(requestedPosition);
    reorderCourseTocs(toc);
  }


}
