package blackboard.platform.reporting;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * The Parameter Value for a report definition. Used for prepopulating dropdown
 * lists and other actions needed to be done ahead of time for a report
 * definition.
 */
public class ReportDefinitionParameterValue extends ParameterValue
{
  public static final DataType DATA_TYPE = new DataType(ReportDefinitionParameterValue.class);

  /**
   * The Id of the report definition.
   */
  private Id _reportDefId;

  /**
   * Constructs an empty ReportDefinitionParameterValue.
   */
  public ReportDefinitionParameterValue()
  {
    // Starts with an unset definition id, not null, so equals can call methods on it safely.
    this(Id.UNSET_ID, null, null);
  }

  /**
   * Constructs a ReportDefinitionParameterValue out of the provided values.
   * 
   * @param reportDefId the report definition ID
   * @param name the name of the parameter
   * @param value the value of the parameter
   */
  public ReportDefinitionParameterValue(Id reportDefId, String name, Object value)
  {
    super(name, value);
    this._reportDefId = reportDefId;
  }

  /**
   * Returns the id of the report definition.
   * 
   * @return the id of the report definition
   */
  public Id getReportDefinitionId()
  {
    return _reportDefId;
  }

  /**
   * Sets the report definition id.
   * 
   * @param reportDefId the report definition id
   */
  public void setReportDefinitionId(Id reportDefId)
  {
    this._reportDefId = reportDefId;
  }

  /**
   * @see ParameterValue#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    if(this == obj)
    {
      return true;
    }
    else if(obj instanceof ReportDefinitionParameterValue)
    {
      ReportDefinitionParameterValue param = (ReportDefinitionParameterValue) obj;
      return (this.getReportDefinitionId().equals(param.getReportDefinitionId()) && super.equals(obj));
    }
    else
    {
      return false;
    }
  }

  /**
   * @see ParameterValue#hashCode()
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = super.hashCode();
    
    result = prime * result + ((getReportDefinitionId() == null) ? 0 : getReportDefinitionId().hashCode());

    return result;
  }
}
