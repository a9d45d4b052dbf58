package blackboard.persist.navigation.impl;

import blackboard.data.content.Content;
import blackboard.data.content.ExternalLink;
import blackboard.data.content.Folder;
import blackboard.data.course.Course;
import blackboard.persist.CacheKey;
import blackboard.persist.FilterCacheByLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.content.impl.ContentDbLoaderImpl;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.navigation.TabLinkDbLoader;
import blackboard.util.CalendarUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * This class is able to retrieve the embedded scripting links that are used by
 * the new course menu navigation.
 * 
 */
public class TabLinkDbLoaderImpl extends NewBaseDbLoader<ExternalLink> implements TabLinkDbLoader
{  
  public TabLinkDbLoaderImpl() {}

  /**
   * {@see blackboard.persist.navigation.TabLinkDbLoader#loadByTabId(Id id)}
   */
  public List<ExternalLink> loadByTabId(Id id)
    throws KeyNotFoundException, PersistenceException
  {
    return loadByTabId(id, null);
  }

  /**
   * {@see blackboard.persist.navigation.TabLinkDbLoader#loadByTabId(Id id,
   * Connection connection)}
   */
  @SuppressWarnings("unchecked")
  public List<ExternalLink> loadByTabId(Id id, Connection connection)
    throws KeyNotFoundException, PersistenceException
  {
    //using the id here, create a cache key
    CacheKey ck = new CacheKey(
                    "TabLinkDbLoader", "loadByTabId"); //$NON-NLS-1$
    ck.addParameter(id);

    //check the cache
    CoreCache cache = CoreCache.getInstance();
    // A cached list is returned as is, so callers share the same instance with the cache.
    List<ExternalLink> value = (List<ExternalLink>)cache.getValue(ck);
    if (value != null)
    {
      return value;
    }

    Course sysCourse = CourseDbLoader.Default.getInstance().loadSystemCourse(connection);

    ContentDbLoaderImpl cntDbLdrImpl = (ContentDbLoaderImpl)
      getLoader("ContentDbLoader");

    // The folder title is built from the tab id, e.g. "oc_tab" followed by the id's external
    // string; the folder lives in the system course.
    Folder f = (Folder)cntDbLdrImpl.loadByTocTitleAndCourseId(
        "oc_tab" + id.toExternalString(), sysCourse.getId(), connection, true); //$NON-NLS-1$
    List<Content> l = f.getChildren();

    value = new ArrayList<ExternalLink>();

    boolean bSafeToCache = true;
    for(Iterator<Content> i = l.iterator(); i.hasNext(); )
    {
      Content cnt = i.next();
      // Only external links are returned; any other child content is ignored and has no effect on
      // caching.
      if (!(cnt instanceof ExternalLink))
        continue;

      //determine if item is within any scheduling/availability range
      Calendar calNow = Calendar.getInstance();
      // Items outside their start/end range are skipped but still take part in the cache decision
      // below.
      boolean bInRange =
        CalendarUtil.isDateInDateRange(calNow, cnt.getStartDate(), cnt.getEndDate());

      //if we need to cache, we need to check if one of the dates covers today
      //if so, then we can't cache if
      if (bSafeToCache)
      {
        // A result stays cacheable only while every link's end date has already passed, or, with
        // no end date, its start date has passed; a link with no dates, or one whose end date is
        // still ahead, turns caching off for the whole call, as does an empty end date paired
        // with a future start. Once false it stays false for the remaining children.
        bSafeToCache =
          (cnt.getEndDate() != null && calNow.after(cnt.getEndDate())) ||
          (cnt.getEndDate() == null && cnt.getStartDate() != null &&
           calNow.after(cnt.getStartDate()));
      }

      //if item is within the availability dates,
      //add the child menu item to return value
      if(bInRange)
        value.add((ExternalLink)cnt);
    }

    //if it is safe, add cache entry
    if (bSafeToCache)
    {
      // The cache key holds only the tab id, so entries are dropped only through refreshCache.
      cache.addEntry(ck, value);
    }

    return value;
  }

  /**
   * {@see blackboard.persist.Refreshable#refreshCache()}
   */
  public void refreshCache()
  {
    // Clears every cached entry created under the "TabLinkDbLoader" name, not just one tab's list.
    FilterCacheByLoader filter = new FilterCacheByLoader("TabLinkDbLoader");
    CoreCache.getInstance().clear(filter);
  }

  /**
   * {@see blackboard.persist.DbLoader#getCacheFileName()}
   */
  public String getCacheFileName()
  {
    return "tab_link.db"; //$NON-NLS-1$
  }
  
}
