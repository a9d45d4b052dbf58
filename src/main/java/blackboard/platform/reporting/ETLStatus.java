/*
 * Serializable record of an ETL run's status: the last successful and last unsuccessful run times
 * and an error message, all null until they are set. It extends AbstractIdentifiable so it carries
 * an id, and DATA_TYPE registers the class as a data type.
 */
package blackboard.platform.reporting;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;

import java.io.Serializable;
import java.util.Date;

public class ETLStatus extends AbstractIdentifiable implements Serializable
{
  private static final long  serialVersionUID       = 6951217003855813976L;
  
  public final static DataType DATA_TYPE = new DataType(ETLStatus.class);
  
  /**
   * The setters store the given Date objects without copying, so a caller that later changes a
   * Date it passed in also changes this record.
   */
  private Date _lastSuccessfulRuntime = null;
  private Date _lastUnsuccessfulRuntime = null;
  private String _errorMsg = null;
  
  public ETLStatus(){}

  public void setLastSuccessfulRuntime(Date lastSuccessfulRuntime)
  {
    _lastSuccessfulRuntime = lastSuccessfulRuntime;
  }

  public Date getLastSuccessfulRuntime()
  {
    return _lastSuccessfulRuntime;
  }

  public void setLastUnsuccessfulRuntime(Date lastInsuccessfulRuntime)
  {
    _lastUnsuccessfulRuntime = lastInsuccessfulRuntime;
  }

  public Date getLastUnsuccessfulRuntime()
  {
    return _lastUnsuccessfulRuntime;
  }

  public void setErrorMsg(String errorMsg)
  {
    _errorMsg = errorMsg;
  }

  public String getErrorMsg()
  {
    return _errorMsg;
  }
}
