/*
 * Holds one report run. The ids of its work context, definition and brand start as Id.UNSET_ID,
 * and the scheduled and executed dates decide isScheduled. Its tags and parameter values travel
 * with it: tags start as an empty list and parameters start null. Both add methods create a list
 * when the field is null, so adding still works after either list has been set to null. Getters
 * return the stored lists and objects directly.
 */
package blackboard.platform.reporting;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.tagging.Tag;
import blackboard.platform.workctx.WorkContextInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A run (or scheduled run) of a report definition and its stored output (table report).
 */
public class Report extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(Report.class);

  /** Output formats of a report; stored by ordinal. */
  public enum Format
  {
    /**
     * Since these are stored by ordinal, reordering the constants or inserting one in the middle
     * would change what the stored numbers mean.
     */
    PDF, HTML, Excel, Word
  }

  /**
   * UNSET_ID rather than null marks an id not yet assigned, so the getters return null only if
   * null is set explicitly.
   */
  private Id _workContextId = Id.UNSET_ID;
  private Id _reportDefinitionId = Id.UNSET_ID;
  private Id _reportBrandId = Id.UNSET_ID;
  private String _name;
  private String _description;
  private Calendar _dateScheduled;
  /**
   * Boxed Long so that null can mean no recorded duration, which is distinct from zero.
   */
  private Long _executionDuration;
  private Calendar _dateExecuted;
  private String _reportFileName;
  private String _reportOwner;
  private boolean _isSecure;
  private boolean _isPublic;
  private boolean _isInQueue;
  private boolean _isPublication;
  /**
   * Defaults to PDF when no format is set.
   */
  private Format _format = Format.PDF;
  /**
   * Starts empty rather than null so getTags can be iterated on a new report; setTags may still
   * replace it with null.
   */
  private List<Tag> _tags = new ArrayList<Tag>();
  /**
   * Starts null; addParameter creates the list on first use.
   */
  private List<ParameterValue> _parameters;
  private WorkContextInfo _workContextInfo;

  public Id getWorkContextId()
  {
    return _workContextId;
  }

  public void setWorkContextId(Id workContextId)
  {
    _workContextId = workContextId;
  }

  public Id getReportDefinitionId()
  {
    return _reportDefinitionId;
  }

  public void setReportDefinitionId(Id reportDefinitionId)
  {
    _reportDefinitionId = reportDefinitionId;
  }

  public Id getReportBrandId()
  {
    return _reportBrandId;
  }

  public void setReportBrandId(Id reportBrandId)
  {
    _reportBrandId = reportBrandId;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String description)
  {
    _description = description;
  }

  public Calendar getDateScheduled()
  {
    return _dateScheduled;
  }

  public void setDateScheduled(Calendar dateScheduled)
  {
    _dateScheduled = dateScheduled;
  }

  public Long getExecutionDuration()
  {
    return _executionDuration;
  }

  public void setExecutionDuration(Long executionDuration)
  {
    _executionDuration = executionDuration;
  }

  public Calendar getDateExecuted()
  {
    return _dateExecuted;
  }

  public void setDateExecuted(Calendar dateExecuted)
  {
    _dateExecuted = dateExecuted;
  }

  public String getReportFileName()
  {
    return _reportFileName;
  }

  public void setReportFileName(String reportFileName)
  {
    _reportFileName = reportFileName;
  }

  public String getReportOwner()
  {
    return _reportOwner;
  }

  public void setReportOwner(String reportOwner)
  {
    _reportOwner = reportOwner;
  }

  public boolean getIsSecure()
  {
    return _isSecure;
  }

  public void setIsSecure(boolean isSecure)
  {
    _isSecure = isSecure;
  }

  public boolean getIsPublic()
  {
    return _isPublic;
  }

  public void setIsPublic(boolean isPublic)
  {
    _isPublic = isPublic;
  }

  public boolean getIsInQueue()
  {
    return _isInQueue;
  }

  public void setIsInQueue(boolean isInQueue)
  {
    _isInQueue = isInQueue;
  }

  /** True when the report was loaded through a publication rather than its own work context. */
  public boolean getIsPublication()
  {
    return _isPublication;
  }

  public void setIsPublication(boolean isPublication)
  {
    _isPublication = isPublication;
  }

  public Format getFormat()
  {
    return _format;
  }

  public void setFormat(Format format)
  {
    _format = format;
  }

  /** A report is scheduled while it has a schedule date and has not run yet. */
  public boolean isScheduled()
  {
    // Example: a schedule date set and an executed date null gives true. Once setDateExecuted
    // stores a date it gives false, and with no schedule date it is false whatever the executed
    // date.
    return _dateScheduled != null && _dateExecuted == null;
  }

  public List<Tag> getTags()
  {
    return _tags;
  }

  public void setTags(List<Tag> tags)
  {
    _tags = tags;
  }

  public void addTag(Tag tag)
  {
    // Needed because setTags(null) can leave the field null.
    if (_tags == null)
    {
      _tags = new ArrayList<Tag>();
    }
    _tags.add(tag);
  }

  public List<ParameterValue> getParameters()
  {
    return _parameters;
  }

  public void setParameters(List<ParameterValue> parameters)
  {
    _parameters = parameters;
  }

  public void addParameter(ParameterValue parameter)
  {
    // Creates the list lazily, since the field starts null.
    if (_parameters == null)
    {
      _parameters = new ArrayList<ParameterValue>();
    }
    _parameters.add(parameter);
  }

  public WorkContextInfo getWorkContextInfo()
  {
    return _workContextInfo;
  }

  public void setWorkContextInfo(WorkContextInfo workContextInfo)
  {
    _workContextInfo = workContextInfo;
  }
}
