/*
 * A course's grading period, persisted through the table and column annotations to
 * gradebook_grading_period, with a title, description, position and optional start and end dates.
 * The list of gradable items has no column mapping; it is filled through setItems and read back
 * either as it is or ordered by item position. Getters return display-ready values: an empty
 * string for a missing description or date, and dates formatted with the locale from the locale
 * manager.
 */
package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.validation.constraints.Length;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Table("gradebook_grading_period")
public class GradingPeriod extends AbstractIdentifiable implements Serializable
{
  private static final long serialVersionUID = -1312185811726432330L;
  public static final DataType DATA_TYPE = new DataType(GradingPeriod.class);
  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;
  @Column(value="title", multiByte=true)
  private String _title;
  @Column(value="description", multiByte=true)
  private String _description;
  @Column("position")
  private int _position;
  @Column("start_date")
  private Calendar _startDate;
  @Column("end_date")
  private Calendar _endDate;
  
  /**
   * Not mapped to a column. It starts as an empty list and setItems replaces the list object
   * itself rather than copying into it.
   */
  List<GradableItem> _items = new ArrayList<GradableItem>();
  
  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id id)
  {
    this._courseId = id;
  }

  /**
   * The validation annotation limits the description to 1000 characters and names the message key
   * reported on failure.
   */
  @Length(max = 1000, message = "grading.period.validation.description.length")
  public String getDescription()
  {
    // A null description is returned as an empty string, so callers never receive null.
    if (_description == null)
    {
      return "";
    }
    
    return _description;
  }

  public void setDescription(String _description)
  {
    this._description = _description;
  }

  /**
   * The validation annotation limits the title to 64 characters. The title, unlike the
   * description, is returned as stored, including null.
   */
  @Length(max = 64, message = "grading.period.validation.title.length")
  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String _title)
  {
    this._title = _title;
  }

  public int getPosition()
  {
    return _position;
  }

  public void setPosition(int _position)
  {
    this._position = _position;
  }

  public Calendar getEndDate()
  {
    return _endDate;
  }

  public void setEndDate(Calendar date)
  {
    this._endDate = date;
  }

  public Calendar getStartDate()
  {
    return _startDate;
  }

  public void setStartDate(Calendar date)
  {
    this._startDate = date;
  }
  
  public String getFormattedStartDate()
  {
    if ( null == _startDate )
    {
      return "";
    }
    
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    // Formats in the MEDIUM date style of that locale. An unset date yields an empty string
    // instead.
    return locale.formatDate( _startDate.getTime(), BbLocale.Date.MEDIUM );
  }
  
  public String getFormattedEndDate()
  {
    if ( null == _endDate )
    {
      return "";
    }
    
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return locale.formatDate( _endDate.getTime(), BbLocale.Date.MEDIUM );
  }
  
  public String getExternalId()
  {
    return getId().toExternalString();
  }

  public List<GradableItem> getSortedItems()
  {
    // Sorts the backing list in place, so getItems afterwards returns the same sorted order. For
    // example, positions 3, 1, 2 become 1, 2, 3, because the subtraction is negative when item1
    // has the lower position.
    Collections.sort(_items, new Comparator<GradableItem>() {

      @Override
      public int compare(GradableItem item1, GradableItem item2)
      {
        return item1.getPosition() - item2.getPosition();
      }
    });
    return _items;
  }

  public List<GradableItem> getItems()
  {
    return _items;
  }
  
  public void setItems(List<GradableItem> items)
  {
    this._items = items;
  }
  
}
