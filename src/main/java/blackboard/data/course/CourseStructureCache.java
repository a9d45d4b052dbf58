package blackboard.data.course;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.cache.SimpleCache;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbLocaleNotFoundException;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Cache for loading course structures by id or locale.
 * 
 */
public class CourseStructureCache extends SimpleCache
{
  /** factory */
  public static IFactory<? extends CourseStructureCache> Factory = SingletonFactory.getFactory(CourseStructureCache.class);

  /** cache name */
  private static final String CACHE_NAME = "CourseStructureCache";

  public CourseStructureCache()
  {
    super(CourseStructureCache.CACHE_NAME);
  }

  /**
   * Get course structure by id and locale
   * 
   * @param id
   * @param locale
   */
  public CourseStructure getByIdAndLocale(String id, String locale)
  {
    List<CourseStructure> structures = getByLocale(locale);

    if (structures != null)
    {
      for (CourseStructure structure : structures)
      {
        // The first structure with a matching id wins; null is returned when none matches.
        if (structure.getId().equals(id))
        {
          return structure;
        }
      }
    }

    return null;

  }

  /**
   * Get list of course structures based on the given locale
   * 
   * @param locale
   */
  @SuppressWarnings("unchecked")
  public List<CourseStructure> getByLocale(String locale)
  {
    List<CourseStructure> structures = (List<CourseStructure>) getCache().get(CourseStructureCache.CACHE_NAME, locale);
    // The unsynchronized read is the fast path; a miss falls into the synchronized initializer.
    return structures != null ? structures : initStructuresByLocale(locale);
  }

  /**
   * Create list of structures for the specified locale and store in the platform cache.
   * 
   * @param locale
   */
  @SuppressWarnings("unchecked")
  private synchronized List<CourseStructure> initStructuresByLocale(String locale)
  {
    // Checked again inside the lock so that concurrent misses build the list only once.
    List<CourseStructure> structures = (List<CourseStructure>) getCache().get(CourseStructureCache.CACHE_NAME, locale);

    if (structures == null)
    {

      File systemLocaleDir = ConfigurationServiceFactory.getInstance().getLocaleDir(locale);
      File localeDir = new File(systemLocaleDir, locale);
      // look in <locale dir>/<locale>/coursestructures
      File structsDir = new File(localeDir, "coursestructures");

      // only want filenames ending in .xml
      FileFilter xmlOnly = new FileFilter()
      {
        public boolean accept(File pathname)
        {
          return pathname.getName().endsWith(".xml");
        }
      };

      String[] structureXmlFiles = FileUtilEx.getDeepDirectoryListing(structsDir, xmlOnly);

      for (String structureXml : structureXmlFiles)
      {
        CourseStructure cs = new CourseStructure(structureXml);
        if (cs.isValid())
        {
          if (structures == null)
          {
            structures = new ArrayList<CourseStructure>();
          }

          structures.add(cs);
        }
      }
      // Null is stored when no valid structure is found, so the next lookup misses and scans the
      // directory again.
      getCache().put(CourseStructureCache.CACHE_NAME, locale, structures);
    }

    // Fallback to the base locale's structures; the result is returned but not cached under this
    // locale.
    if (structures == null)
    {
      // check if this is a variant of another language
      try
      {
        BbLocale targetLocale = LocaleManagerFactory.getInstance().getLocale(locale);
        if (targetLocale != null)
        {
          String based = targetLocale.getBasedOnLocale();
          // Skipping a base equal to the locale itself prevents endless recursion.
          if (StringUtil.notEmpty(based) && !based.equals(targetLocale.getLocale()))
          {
            structures = getByLocale(based);
          }
        }
      }
      catch (BbLocaleNotFoundException e)
      {
        // unknown locale, no structures
      }
    }

    return structures;
  }
}
