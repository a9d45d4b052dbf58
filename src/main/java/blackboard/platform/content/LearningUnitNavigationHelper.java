package blackboard.platform.content;

import blackboard.data.content.Content;
import blackboard.data.content.Lesson;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.coursemap.ContainsContent;
import blackboard.data.coursemap.MapItem;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursemap.CourseMapManager;
import blackboard.platform.coursemap.CourseMapManagerFactory;
import blackboard.platform.session.CacheLoader;
import blackboard.platform.session.LoadingSessionKeyCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Learning Unit navigation helper.</p>
 * <p>Owns a list of course map items that represent the pages of the Learning Unit.
 * Contains methods to help navigate the items in the list.</p>
 * <p>Also offers a session-scope cache of LearningUnitNavigationHelper instances
 * that may be useful during takes sessions (instead of recreating/reloading
 * a helper object for each session request).</p>
 * 
 */
public class LearningUnitNavigationHelper implements Serializable
{
	
  /** Serial version UID */
  private static final long serialVersionUID = 1L;
  
  /**
   * Context variable used to mark the launch of a page immediately after
   * an in-progress attempt was reviewed.
   */
  public static final String NOLAUNCH_AFTER_REVIEW = "nolaunch_after_review";
  
  /** Learning Unit reference */
  private Lesson _lesson = null;
  
  /** Whether course map availability should be ignored */
  private boolean _ignoreAvailability = false;
  
  /** The Learning Unit pages */
  private final List<Page> _pageList = new ArrayList<Page>();
  
  /** The index of the current page */
  private int _currentPageIndex = -1;
  
  
  /** Learning Unit cache */
  private static final LearningUnitCache _cache = new LearningUnitCache();
  
  /**
   * Construct a new LearningUnitNavigationHelper that respects course map
   * availability. See other implementation that takes boolean for how this
   * object is constructed if something else is needed.
   * 
   * @param lesson, The underlying Learning Unit.
   * @throws PersistenceException if an error occurs creating the netry
   */
  public LearningUnitNavigationHelper(Lesson lesson) throws PersistenceException
  {
    this(lesson, false);
  }
  
  
  /**
   * Construct a new LearningUnitNavigationHelper, optionally ignoring course
   * map availability.
   * 
   * @param lesson, The underlying Learning Unit.
   * @param ignoreAvailability Whether the course map availability should be ignored
   * @throws PersistenceException if an error occurs creating the netry
   */
  public LearningUnitNavigationHelper(Lesson lesson, boolean ignoreAvailability) throws PersistenceException
  { 
    // Course, user and membership come from the current request context, so this constructor only
    // works on a thread that has one; the cache loader relies on it.
    this(lesson,
         ContextManagerFactory.getInstance().getContext().getCourse(),
         ContextManagerFactory.getInstance().getContext().getUser(),
         ContextManagerFactory.getInstance().getContext().getCourseMembership(),
         ignoreAvailability);
  }
  
  
  /**
   * Construct a new LearningUnitNavigationHelper, optionally ignoring course
   * map availability.
   * 
   * @param course, The containing course
   * @param lesson, The underlying Learning Unit.
   * @param ignoreAvailability Whether the course map availability should be ignored
   * @throws PersistenceException if an error occurs creating the netry
   */
  public LearningUnitNavigationHelper(Lesson lesson, Course course, User user, CourseMembership cartrigeMembership, boolean ignoreAvailability) 
                                                               throws PersistenceException
  {
    _lesson = lesson;
    _ignoreAvailability = ignoreAvailability;
    
    //Load the course map items
    CourseMapManager cmm = CourseMapManagerFactory.getInstance();
    // The final true argument is passed through to the course map manager unchanged; its meaning
    // is defined there. The returned tree is walked once here and not kept.
    List<MapItem> tree = cmm.getItems(lesson.getId(), course, user, cartrigeMembership, true);
    
    //Do depth first search for displayable elements
    buildPageList(tree, 0);
  }
  
  
  /**
   * Set the current page for session navigation. If a page with the given
   * ID cannot be found, the current page will default to the first page.
   * 
   * @param pageId, The page id to use as the current page.
   */
  public void setCurrentPage(Id pageId)
  {
    // An unknown ID falls back to index 0 even when the list is empty, so later getCurrentPage
    // calls would then fail with an index error rather than IllegalStateException.
    int pageIndex = findPage(pageId);
    if (pageIndex == -1)
    {
      pageIndex = 0;
    }
    _currentPageIndex = pageIndex;
  }
  
  
  /**
   * Gets the Learning Unit.
   * 
   * @return The Learning Unit that can be navigated using this helper object.
   */
  public Lesson getLearningUnit()
  {
    return _lesson;
  }
  
  
  /**
   * Whether course map availability is being ignored.
   * 
   * @return True/false based on the applicable criteria.
   */
  public boolean getIgnoreAvailability()
  {
    return _ignoreAvailability;
  }
  
  
  /**
   * Get the number of pages in this Learning Unit.
   * 
   * @return The Learning Unit's page count.
   */
  public int getPageCount()
  {
    return _pageList.size();
  }
  
  
  /**
   * Get a page by ID.
   * 
   * @param pageId, The page ID to lookup.
   * @return The Learning Unit Page (wrapped course map item), or null if not found.
   */
  public Page getPage(Id pageId)
  {
    int pageIndex = findPage(pageId);
    if (pageIndex == -1)
    {
      return null;
    }
    return getPageByIndex(pageIndex);
  }
  
  
  /**
   * Get the first page in this Learning Unit.
   * 
   * @return The 1st page, or null if Learning Unit is empty.
   */
  public Page getFirstPage()
  {
    if (getPageCount() > 0)
    {
      return getPageByIndex(0);
    }
    else
    {
      return null;
    }
  }
  
  
  /**
   * Whether a current page has been set.
   * 
   * @return True if a current page was set, otherwise false.
   */
  public boolean hasCurrentPage()
  {
    return (_currentPageIndex >= 0);
  }
  
  
  /**
   * Gets the current page being viewed, for the request session.
   * 
   * @return The current Page object.
   * @throws IllegalStateException if no current page was set.
   */
  public Page getCurrentPage() throws IllegalStateException
  {
    // -1 is the "not set" marker from construction; the helper is built without a current page
    // until setCurrentPage is called.
    if (_currentPageIndex < 0)
    {
      throw new IllegalStateException();
    }
    return getPageByIndex(_currentPageIndex);
  }
  
  
  /**
   * Gets the current page number, for the request session.
   * 
   * @return The current Page number (1..n).
   * @throws IllegalStateException if no current page was set.
   */
  public int getCurrentPageNumber() throws IllegalStateException
  {
    if (_currentPageIndex < 0)
    {
      throw new IllegalStateException();
    }
    // Page numbers are 1-based for display: index 0 is page 1.
    return _currentPageIndex + 1;
  }
  
  
  /**
   * Get the page number for the given Page.
   * 
   * @param page, The page to find the number for.
   * @return The Page number (1..n), or -1 if not found.
   */
  public int getPageNumber(Page page)
  {
    // The lookup is by content ID, so a different Page instance with the same content gets the
    // same number.
    int pageIndex = findPage(page.getId());
    if (pageIndex == -1)
    {
      return -1;
    }
    return pageIndex + 1;
  }
  
  
  /**
   * Gets the next page, for the request session.
   * 
   * @return The next page, or null if current page was the last.
   * @throws IllegalStateException if no current page was set.
   */
  public Page getNextPage() throws IllegalStateException
  {
    if (_currentPageIndex < 0)
    {
      throw new IllegalStateException();
    }
    
    return getNextPage(_currentPageIndex);
  }
  
  
  /**
   * Gets the next page given the specified current page.
   * 
   * @param currentPage, The "current" page object.
   * @return The next page, or null if the previous one was the last.
   *         If the current page was (null :-) the first page in the list.
   */
  public Page getNextPage(Id currentPage)
  {
    return getNextPage(findPage(currentPage));
  }
  
  
  /**
   * Gets the next page given the specified current index.
   * 
   * @param currentPageIndex, The "current" page index.
   * @return The next page, or null if the previous one was the last.
   *         If the current page was (null :-) the first page in the list.
   */
  private Page getNextPage(int currentPageIndex)
  {
    // An index of -1 means the ID passed to the public overload was not found; it restarts at the
    // first page rather than returning null.
    if (currentPageIndex == -1)
    {
      return getFirstPage();
    }
    else if ((currentPageIndex + 1) >= getPageCount())
    {
      return null;
    }
    else
    {
      return getPageByIndex(currentPageIndex + 1);
    }
  }
  
  
  /**
   * Gets the previous page, for the request session.
   * 
   * @return The previous page, or null if current page was the 1st.
   * @throws IllegalStateException if no current page was set.
   */
  public Page getPrevPage() throws IllegalStateException
  {
    if (_currentPageIndex < 0)
    {
      throw new IllegalStateException();
    }
    
    return getPrevPage(_currentPageIndex);
  }

  
  /**
   * Gets the previous page given the specified current page.
   * 
   * @param currentPage, The "current" page object.
   * @return The previous page, or null if the next one was the 1st.
   *         If the current page was (null :-) the first page in the list.
   */
  public Page getPrevPage(Id currentPage)
  {
    return getPrevPage(findPage(currentPage));
  }
  
  
  /**
   * Gets the previous page given the specified current index.
   * 
   * @param currentPageIndex, The "current" page index.
   * @return The previous page, or null if the next one was the 1st.
   *         If the current page was (null :-) the first page in the list.
   */
  private Page getPrevPage(int currentPageIndex)
  {
    // As with next, a page that cannot be found yields the first page, not null, so callers cannot
    // tell "not found" from "at start" by a null check.
    if (currentPageIndex == -1)
    {
      return getFirstPage();
    }
    else if ((currentPageIndex - 1) < 0)
    {
      return null;
    }
    else
    {
      return getPageByIndex(currentPageIndex - 1);
    }
  }  
  
  
  /**
   * Gets the Learning Unit pages.
   * 
   * @return The list of wrapped CM items that represent the pages.
   */
  public List<Page> getPageList()
  {
    // The live internal list is returned, so changes by callers alter navigation and page
    // numbering.
    return _pageList;
  }
  
  
  /**
   * Build the list starting from the given parent course map items. This
   * recurses into folders found in the course map.
   * 
   * @param tree, The parent course map items whose children are to be added to the list.
   */
  private void buildPageList(List<MapItem> tree, int indentLevel)
  {
    // Pages are added in depth-first pre-order: a folder comes right before its children, so page
    // numbers follow the outline. An unavailable folder is skipped together with its whole
    // subtree, even if some children are available.
    for (MapItem item : tree)
    {
      // If availability is being ignored, we'll take this if regardless of item
      // availability. If availability is being considered, we'll only take this
      // if the item is actually available.
      if (_ignoreAvailability || item.isAvailable())
      {
        Page page = new Page(item, indentLevel);
        _pageList.add(page);
        
        //Add children?
        if (page.isFolder())
        {
          List<MapItem> children = item.getChildren();
          if ((children != null) && (children.size() > 0))
          {
            // Children sit one indent level deeper than their folder, e.g. a page inside a
            // top-level folder gets level 1.
            buildPageList(children, indentLevel + 1);
          }
        }
      }
    }
  }
  
  
  /**
   * Find a page by ID.
   * 
   * @param pageId, The page ID to lookup.
   * @return The page index, or -1 if not found.
   */
  private int findPage(Id pageId)
  {
    for (int i = 0; i < _pageList.size(); i++)
    {
      Page page = _pageList.get(i);
      // The first match wins; with duplicate content IDs in the tree, later copies can never be
      // located by ID.
      if (page.getId().equals(pageId))
      {
        return i;
      }
    }
    return -1;
  }
  
  
  /**
   * Get a page by index
   * 
   * @param pageIndex, The 0-based page index to lookup.
   * @return The page.
   */
  private Page getPageByIndex(int pageIndex)
  {
    return _pageList.get(pageIndex);
  }
  
  
  /**
   * <p>Builds a URL for viewing the Content.</p>
   *  
   * @param content, The Content to view.
   * @return The content view URL.
   */
  public static final String buildViewUrl(Content content)
  {
    return buildViewUrl(content.getCourseId(), content.getId());
  }
  
  
  /**
   * <p>Builds a URL for viewing the Content.</p>
   *  
   * @param courseId, The course (context) id.
   * @param contentId, The content id.
   * @return The content view URL.
   */
  public static final String buildViewUrl(Id courseId, Id contentId)
  {
    // IDs are inserted as their external string form; for example course "_12_1" and content
    // "_34_1" give ...?course_id=_12_1&content_id=_34_1.
    String url = "/webapps/blackboard/execute/displayLearningUnit?course_id=%s&content_id=%s";
    return String.format(url,
                           courseId.toExternalString(),
                           contentId.toExternalString());
  }
  
  
  /**
   * @return The LearningUnitNavigationHelper cache instance
   */
  public static final LearningUnitCache getCache()
  {
    return _cache;
  }
  
  ////////////////////
  // Wrapper Classs //
  ////////////////////
  
  /**
   * Learning Unit Page (wraps a course map item) object used during page navigation.
   * Provides information and utilities specific to Learning Unit page representation.
   */
  public static class Page
  {
    //Course map item being wrapped
    private MapItem _item = null;
    
    //Indentation level (for UI purposes)
    private int _indentLevel = 0;
    
    /**
     * Callers must pass a map item that implements ContainsContent; getContent casts to it and
     * would throw otherwise.
     */
    protected Page(MapItem item, int indentLevel)
    {
      _item = item;
      _indentLevel = indentLevel;
    }
    
    
    /**
     * Get the page ID.
     * 
     * @return The page (Content) ID.
     */
    public Id getId()
    {
      return getContent().getId();
    }
    
    
    /**
     * Get the page's Content.
     * 
     * @return The page Content.
     */
    public Content getContent()
    {
      return ((ContainsContent)_item).getContent();
    }
    
    
    /**
     * Get the page title.
     * 
     * @return The page title.
     */
    public String getTitle()
    {
      return _item.getTitle();
    }
    
    
    /**
     * Whether or not the map item is available.
     * 
     * @return true/false based on the calculated availability.
     */
    public boolean isAvailable()
    {
      return _item.isAvailable();
    }
    
    
    /**
     * Get the parent ID.
     * 
     * @return The page parent ID.
     */
    public Id getParentId()
    {
      return getContent().getParentId();
    }
    
    
    /**
     * Whether or not this is a folder page.
     * 
     * @return true/false based on the content's isFolder property.
     */
    public boolean isFolder()
    {
      return getContent().getIsFolder();
    }
    
    
    /**
     * Gets the page indent level.
     * 
     * @return The page indentation level (0..n).
     */
    public int getIndentLevel()
    {
      return _indentLevel;
    }
    
    
    /**
     * Build page view URL.
     * 
     * @return The URL for getting to this page.
     */
    public String buildUrl()
    {
      return buildViewUrl(getContent());
    }
    
    /**
     * Gets the presentation URL for the icon.
     * @return The icon URL.
     */
    public String getIconUrl()
    {
      return _item.getIconUrl();
    }
    
    /////////////////////////////////////
    // Wrapped CM item method defaults //
    /////////////////////////////////////
    
    @Override
    public boolean equals(Object obj)
    {
      // Equality and hash both use only the content ID, so two pages wrapping different map items
      // of the same content are equal.
      if (this == obj)
      {
        return true;
      }
      if (obj instanceof Page)
      {
        return getId().equals(((Page)obj).getId());
      }
      return false;
    }
    
    @Override
    public int hashCode()
    {
      return getId().hashCode();
    }
    
  }
  
  
  ////////////////////////////
  // LoadingSessionKeyCache //
  ////////////////////////////
  
  /**
   * LearningUnitNavigationHelper cache loader, specific Learning Unit cache.
   */
  public static class LearningUnitCache extends LoadingSessionKeyCache<LearningUnitNavigationHelper>
  { 
    //Cache name
    private static final String CACHE_NAME = "luCache";
    
    //Key parts
    private static final String HELPER_KEY  = "_LUHelper";
    
    
    /** Construct */
    private LearningUnitCache() 
    { 
      // The loader builds helpers on demand for keys not yet cached.
      super(new LearningUnitCacheLoader(), CACHE_NAME); 
    }
    
    
    /**
     * When put into the cache, the key is the Learning Unit ID with a helper
     * suffix appended. The .get() method will lookup using the modified key,
     * so objects must be put into the cache using .put() and NOT the super's
     * .put(), otherwise the object won't be found.
     * 
     * @param id, The Learning Unit ID.
     * @param helper, The LearningUnitNavigationHelper object.
     */
    public void put(Id id, LearningUnitNavigationHelper helper)
    {
      // The key is the external ID plus the helper suffix, e.g. "_34_1" becomes "_34_1_LUHelper";
      // the same form must be used by get and the loader.
      put(buildHelperKey(id), helper);
    }
    
    
    /**
     * Looks up the helper using the Learning Unit ID with a helper suffix
     * appended, so objects must be taken from the cache using .get() and
     * NOT the super's .get(), otherwise the object won't be found.
     * 
     * @param id, The Learning Unit ID.
     * @return The LearningUnitNavigationHelper object.
     */
    public LearningUnitNavigationHelper get(Id id)
    {
      // A cache miss invokes the loader with this suffixed key.
      return get(buildHelperKey(id)).get();
    }
    
    
    /**
     * Gets the raw ID value from the (appended) cache key.
     * 
     * @param key, The key with the "appended" information.
     * @return The raw ID, without the helper suffix.
     */
    private static final String getUnappendedKey(String key)
    {
      // Every occurrence of the suffix is removed, reversing buildHelperKey.
      return key.replace(HELPER_KEY, ""); 
    }
    
    
    /**
     * Builds a cache key for a LearningUnitNavigationHelper object.
     * 
     * @param id, The actual ID of the Learning Unit.
     * @return The enhanced cache key (external ID + helper suffix).
     */
    private String buildHelperKey(Id id)
    {
      return (id.toExternalString() + HELPER_KEY);
    }
    
    
    /////////////////////
    // CacheLoader Impl //
    /////////////////////
    
    /**
     * LearningUnitNavigationHelper cache loader.
     */
    public static class LearningUnitCacheLoader extends CacheLoader<LearningUnitNavigationHelper>
    {
      /**
       * Load a Learning Unit navigation helper.
       * 
       * @param key, The key used to identify/lookup the object, Learning Unit ID + helper suffix.
       * @return The LearningUnitNavigationHelper instance.
       * @throws PersistenceRuntimeException if a db error occurs 
       */
      @Override
      public LearningUnitNavigationHelper load(String key)
      {
        //Get the Learning Unit ID
        String idStr = LearningUnitCache.getUnappendedKey(key);

        //Build the helper
        try
        {
          // The key carries only the Learning Unit ID, so the helper is built with default
          // settings: availability respected and context from the current request.
          Id lessonId = Id.generateId(Lesson.DATA_TYPE, idStr);
          Lesson lesson = (Lesson)ContentDbLoader.Default.getInstance().loadById(lessonId);
          return new LearningUnitNavigationHelper(lesson);
        }
        catch (PersistenceException pe)
        {
          // The loader signature allows no checked exceptions, so database errors are rethrown
          // unchecked.
          throw new PersistenceRuntimeException(pe);
        }
      }
    }
  }
  
}
