/*
 * Entity for one cached mean and median row per course item, mapped by annotations onto the
 * columns of gradebook_sstu_stat_cache. The static helper indexes a loaded batch of these rows by
 * item id for lookup.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.gradebook2.GradableItem;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Mean and median of one item of a course, cached in gradebook_sstu_stat_cache for the student
 * view; rows expire after the cache time of CachedItemStatDAO.
 */
@Table("gradebook_sstu_stat_cache")
public class CachedItemStat extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(CachedItemStat.class);

  /**
   * Foreign key to the course the stat belongs to, stored in crsmain_pk1.
   */
  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  @Column("gradebook_main_pk1")
  @RefersTo(GradableItem.class)
  private Id _gradableItemId;

  @Column("date_created")
  private Calendar _dateCreated;

  /**
   * Mean and median are primitive doubles, so a row whose values were never set holds 0.0 rather
   * than null.
   */
  @Column("mean")
  private double _mean;

  @Column("median")
  private double _median;

  /**
   * Builds a new HashMap keyed by getGradableItemId, and a null collection gives an empty map.
   * When two stats share an item id, the later one in iteration order replaces the earlier: stats
   * A, B, A2 (A2 on A's item) give {itemA→A2, itemB→B}.
   */
  public static Map<Id, CachedItemStat> toItemStatsByItemId(Collection<CachedItemStat> itemStats)
  {
    Map<Id, CachedItemStat> result = new HashMap<Id, CachedItemStat>();
    if (itemStats != null)
    {
      for (CachedItemStat stat : itemStats)
      {
        result.put(stat.getGradableItemId(), stat);
      }
    }
    return result;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  public void setGradableItemId(Id gradableItemId)
  {
    _gradableItemId = gradableItemId;
  }

  public Calendar getDateCreated()
  {
    return _dateCreated;
  }

  public void setDateCreated(Calendar dateCreated)
  {
    _dateCreated = dateCreated;
  }

  public double getMean()
  {
    return _mean;
  }

  public void setMean(double mean)
  {
    _mean = mean;
  }

  public double getMedian()
  {
    return _median;
  }

  public void setMedian(double median)
  {
    _median = median;
  }
}
