/*
 * Maps one row of the term table, with each annotated field bound to its column or columns. A new
 * Term starts with duration CONTINUOUS, isAvailable true and an empty FormattedText description.
 * Every other field starts at null or zero. The nested TermDuration enum is stored as a one-letter
 * code. getDurationDisplayString turns the current duration into localized text through the "term"
 * resource bundle. coursesPerTerm is the only field without a @Column annotation.
 */
package blackboard.platform.term;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.intl.BundleManagerFactory;

import java.util.Calendar;

/**
 * An academic term; courses are put into terms and can take their duration from it.
 */
@Table("term")
public class Term extends AbstractIdentifiable
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(Term.class);

  /**
   * How long the courses of a term last; the value is stored in the duration column.
   */
  @EnumValueMapping(values = { "C", "R", "D" })
  public enum TermDuration
  {
    // Each constant carries the code that EnumValueMapping lists in the same order: C, R, D.
    CONTINUOUS("C"), DATE_RANGE("R"), FIXED_NUM_DAYS("D");

    private final String _value;

    TermDuration(String value)
    {
      _value = value;
    }

    public String getValue()
    {
      return _value;
    }

    // Scans the three constants for an exact, case-sensitive match on the code. For example, "R"
    // gives DATE_RANGE, while "r" or null matches nothing and reaches the throw below instead of
    // returning null.
    public static TermDuration fromValue(String value)
    {
      for (TermDuration d : values())
      {
        if (d._value.equals(value))
        {
          return d;
        }
      }
      throw new IllegalArgumentException("Unknown term duration: " + value);
    }
  }

  @Column(value = "name", multiByte = true)
  private String name;

  /**
   * Spans two columns, the text and its format type, and is stored as a large multi-byte object.
   * getDescription returns null only after setDescription(null).
   */
  @Column(value = { "description", "description_format_type" }, lob = true, multiByte = true)
  private FormattedText description = new FormattedText();

  @Column("sourcedid_source")
  private String sourcedidSource;

  @Column("sourcedid_id")
  private String sourcedidId;

  @Column("data_src_pk1")
  @RefersTo(BbDataSource.class)
  private Id dataSourceId;

  /**
   * CONTINUOUS until set, so a new term never has a null duration unless setDuration(null) is
   * called.
   */
  @Column("duration")
  private TermDuration duration = TermDuration.CONTINUOUS;

  @Column("start_date")
  private Calendar startDate;

  @Column("end_date")
  private Calendar endDate;

  /**
   * A primitive int, so it reads 0 when never set.
   */
  @Column("days_of_use")
  private int daysOfUse;

  @Column("row_status")
  private int rowStatus;

  /**
   * A newly built term is available by default.
   */
  @Column("available_ind")
  private boolean isAvailable = true;

  @Column("dtmodified")
  private Calendar dtmodified;

  private int coursesPerTerm;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public FormattedText getDescription()
  {
    return description;
  }

  public void setDescription(FormattedText description)
  {
    this.description = description;
  }

  public String getSourcedidSource()
  {
    return sourcedidSource;
  }

  public void setSourcedidSource(String sourcedidSource)
  {
    this.sourcedidSource = sourcedidSource;
  }

  public String getSourcedidId()
  {
    return sourcedidId;
  }

  public void setSourcedidId(String sourcedidId)
  {
    this.sourcedidId = sourcedidId;
  }

  /**
   * The accessor names say DataSrc, while the field is dataSourceId; both refer to the
   * data_src_pk1 column.
   */
  public Id getDataSrcId()
  {
    return dataSourceId;
  }

  public void setDataSrcId(Id dataSrcId)
  {
    this.dataSourceId = dataSrcId;
  }

  public TermDuration getDuration()
  {
    return duration;
  }

  public void setDuration(TermDuration duration)
  {
    this.duration = duration;
  }

  /**
   * The localized name of the duration, for display.
   */
  public String getDurationDisplayString()
  {
    // A null duration yields the empty string and skips the bundle lookup entirely.
    if (duration == null)
    {
      return "";
    }
    // The key is built from the constant name in lower case. For example, FIXED_NUM_DAYS looks up
    // "term.duration.fixed_num_days" in the "term" bundle.
    return BundleManagerFactory.getInstance().getBundle("term").getString("term.duration." + duration.name().toLowerCase());
  }

  public Calendar getStartDate()
  {
    return startDate;
  }

  public void setStartDate(Calendar startDate)
  {
    this.startDate = startDate;
  }

  public Calendar getEndDate()
  {
    return endDate;
  }

  public void setEndDate(Calendar endDate)
  {
    this.endDate = endDate;
  }

  public int getDaysOfUse()
  {
    return daysOfUse;
  }

  public void setDaysOfUse(int daysOfUse)
  {
    this.daysOfUse = daysOfUse;
  }

  public int getRowStatus()
  {
    return rowStatus;
  }

  public void setRowStatus(int rowStatus)
  {
    this.rowStatus = rowStatus;
  }

  /**
   * getIsAvailable and isAvailable are two names for reading the same flag.
   */
  public boolean getIsAvailable()
  {
    return isAvailable;
  }

  public boolean isAvailable()
  {
    return isAvailable;
  }

  public void setIsAvailable(boolean available)
  {
    this.isAvailable = available;
  }

  public void setModifiedDate(Calendar modifiedDate)
  {
    this.dtmodified = modifiedDate;
  }

  /**
   * The number of courses in the term, filled only by queries that count them.
   */
  public void setCoursesPerTerm(int coursesPerTerm)
  {
    this.coursesPerTerm = coursesPerTerm;
  }
}
