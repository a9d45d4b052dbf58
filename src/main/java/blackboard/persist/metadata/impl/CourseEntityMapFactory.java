package blackboard.persist.metadata.impl;

import blackboard.data.announcement.Announcement;
import blackboard.data.calendar.CalendarEntry;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.task.Task;
import blackboard.persist.DataType;
import blackboard.persist.announcement.impl.AnnouncementDbMap;
import blackboard.persist.calendar.impl.CalendarEntryDbMap;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.content.impl.ContentFileDbMap;
import blackboard.persist.discussionboard.impl.ForumDbMap;
import blackboard.persist.discussionboard.impl.MessageDbMap;
import blackboard.persist.gradebook.impl.AttemptDbMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMapFactory;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.task.impl.TaskDbMap;

import java.lang.reflect.Field;

/**
 * A factory for obtaining entity-specific DbMaps
 *
 */
public class CourseEntityMapFactory implements DbObjectMapFactory
{
  private final DataType _dataType;
  
  /**
   * Creates a new DbObjectMapFactory for a specific data type
   * @param dataType the data type to resolve a DbObjectMap for.
   */
  public CourseEntityMapFactory(DataType dataType)
  {
    _dataType = dataType;
  }

  /* (non-Javadoc)
   * @see blackboard.persist.impl.mapping.DbObjectMapFactory#createDbObjectMap()
   */
  public DbObjectMap createDbObjectMap()
  {
    // The annotation check runs before any data type match, so an annotated class gets its map
    // from AnnotationMappingFactory even if it also matches a case below.
    Class<?> typeClass = _dataType.getTypeClass();
    
    // check for an annotated class.
    if(typeClass.isAnnotationPresent(Table.class))
    {
      return AnnotationMappingFactory.getMap(typeClass);
    }
    else if(_dataType.equals(Announcement.DATA_TYPE))
    {
      return AnnouncementDbMap.MAP;
    }
    else if(_dataType.equals(Attempt.DATA_TYPE))
    {
      return AttemptDbMap.MAP;
    }
    else if(_dataType.equals(CalendarEntry.DATA_TYPE))
    {
      return CalendarEntryDbMap.MAP;
    }
    else if(_dataType.equals(Content.DATA_TYPE))
    {
      return ContentDbMap.MAP;
    }
    else if(_dataType.equals(Forum.DATA_TYPE))
    {
      return ForumDbMap.MAP;
    }
    else if(_dataType.equals(Message.DATA_TYPE))
    {
      return MessageDbMap.MAP;
    }
    else if(_dataType.equals(Task.DATA_TYPE))
    {
      return TaskDbMap.MAP;
    }
    else if(typeClass.getCanonicalName().equals("blackboard.data.qti.asi.AsiObject"))
    {
      // the map class is loaded reflectively; any failure yields no map
      try
      {
        // The context class loader of the calling thread is used, so the result can depend on
        // which thread calls this.
        Class<?> c  = Thread.currentThread().getContextClassLoader().loadClass("blackboard.persist.qti.asi.impl.AsiObjectDbMap");
        // An instance is created only to pass to Field.get; this needs an accessible no-argument
        // constructor, or the exception is swallowed and null is returned.
        Object    o = c.newInstance();
        Field     f = c.getDeclaredField("MAP");
        // Lets the MAP field be read even when it is not public.
        f.setAccessible(true);
        return (DbObjectMap) f.get(o);
      }
      catch(Exception ex)
      { }
    }
    else if(typeClass.getCanonicalName().equals("blackboard.data.qti.results.ResultObject"))
    {
      // the map class is loaded reflectively; any failure yields no map
      try
      {
        Class<?> c  = Thread.currentThread().getContextClassLoader().loadClass("blackboard.persist.qti.results.impl.ResultObjectDbMap");
        Object    o = c.newInstance();
        Field     f = c.getDeclaredField("MAP");
        f.setAccessible(true);
        return (DbObjectMap) f.get(o);
      }
      catch(Exception ex)
      { }
    }
    else if(_dataType.equals(ContentFile.DATA_TYPE))
    {
      return ContentFileDbMap.MAP;
    }
    
    //if we got here we haven't found a map to return, so let's just give up and return null.
    return null;
  }

}
