package blackboard.platform.ws;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.InsertUse;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.validation.constraints.Length;

import java.util.Calendar;

/**
 * Exposes the WS_SERVICE database table for enable/disablement of service operations.
 *
 *
 * @see blackboard.data.AbstractIdentifiable
 */
@Table("ws_service")
public class WsService
  extends AbstractIdentifiable
{
  /**
   * Container class to hold enumerated log type (off, common, individual).
   */
  @EnumValueMapping(values={"0", "1", "2"})
  public enum LogType {
    /**
     * When the log type is disabled.
     */
    OFF,
    /**
     * When the log type is enabled with a common log file for all services.
     */
    COMMON,
    /**
     * When the log type is enabled with an individual log file per service.
     */
    INDIVIDUAL
  }

  /**
   * Container class to hold enumerated log level (error, warning, info, debug).
   */
  @EnumValueMapping(values={"0", "1", "2", "3"})
  public enum LogLevel {
    /**When the log level is set to Error.*/
    ERROR,
    /**When the log level is set to Warning.*/
    WARNING,
    /**When the log level is set to Information.*/
    INFORMATION,
    /**When the log level is set to Debug.*/
    DEBUG
  }

  /**
   * Container class to hold enumerated auth restriction type (any, tool).
   */
  @EnumValueMapping(values={"A", "T"})
  public enum AuthRestrictionType {
    /**
     * Any Ticket may be used.
     */
    ANY,
    /**
     * Only Ticket Users may be used in the web service calls.
     */
    TOOL
  }

  /** DataType object for this type. */
  public static final DataType DATA_TYPE = new DataType(WsService.class);

  /**
   * Exposed through getServiceName and setServiceName rather than getName.
   */
  @Column(value="name", def="name", multiByte = true)
  private String _name;

  /**
   * Never written on insert or update, so the database supplies the value and setting it in code
   * has no effect; no setter exists.
   */
  @Column(value="dtcreated", def="dateCreated")
  @InsertUse(Use.None)
  @UpdateUse(Use.None)
  private Calendar _dateCreated;

  /**
   * All Boolean flags here are boxed but read through primitive getters, so an unset flag throws
   * NullPointerException when read.
   */
  @Column(value="active_ind", def="isActive")
  private Boolean _activeFlag;

  @Column(value="discoverable_ind", def="isDiscoverable")
  private Boolean _discoverableFlag;

  /**
   * Stored as "0", "1" or "2" by LogType order; adding or reordering constants must keep this
   * mapping in step.
   */
  @Column(value="logging_ind", def="logType")
  private LogType _loggingType;

  /**
   * Stored as "0" to "3" in LogLevel order, ERROR first.
   */
  @Column(value="log_level", def="logLevel")
  private LogLevel _loggingLevel;

  /**
   * This enum has only "A" and "T"; unlike WsOperations there is no DEFAULT value.
   */
  @Column(value="auth_restriction_ind", def="auth_restriction_ind")
  private AuthRestrictionType _authRestrictionInd;

  @Column(value="uploaded_ws_filename", def="uploaded_ws_filename", multiByte = true)
  private String _uploadedWsFilename;
  
  @Column(value="deleteable_ind", def="isDeleteable")
  private Boolean _deleteableFlag;

  /**
   * Default constructor.
   */
  public WsService()
  {
  }

  /**
   * Indicates if the web service is active and can be consumed.
   * @return activeFlag
   */
  public boolean getActiveFlag()
  {
    // Unboxes _activeFlag; null here throws NullPointerException.
    return _activeFlag;
  }

  /**
   * Sets if the web service is active and can be consumed.
   * @param flag The value of the active flag.
   */
  public void setActiveFlag(boolean flag)
  {
    this._activeFlag = flag;
  }

  /**
   * Get the status of whether or not this service is discoverable.
   * @return discoverableFlag The value of the discoverable ind.
   */
  public boolean getDiscoverableFlag()
  {
    return _discoverableFlag;
  }

  /**
   * Sets if the web service is discoverable.
   * @param flag The value of the discoverable flag.
   */
  public void setDiscoverableFlag(boolean flag)
  {
    this._discoverableFlag = flag;
  }

  /**
   * Indicates type of logging employed by the web service.
   * @return loggingType The type of logging.
   */
  public LogType getLoggingType()
  {
    return _loggingType;
  }
  
  /**
   * Sets the logging type employed by the web service.
   * @param type The type of logging to enable.
   */
  public void setLoggingType(LogType type)
  {
    this._loggingType = type;
  }

  /**
   * Indicates the log level of the web service.
   * @return loggingLevel The log level.
   */
  public LogLevel getLoggingLevel()
  {
    return _loggingLevel;
  }

  /**
   * Sets the log level of the web service.
   * @param loggingLevel The log level to set.
   */
  public void setLoggingLevel(LogLevel loggingLevel)
  {
    this._loggingLevel = loggingLevel;
  }

  /**
   * Returns the service name associated with the web service.
   * @return serviceName The name of the web service.
   */
  @Length(min=1, max=128, message="webservice.name.too.long")
  public String getServiceName()
  {
    // Validation requires a name of 1 to 128 characters.
    return _name;
  }

  /**
   * Sets the service name associated with the web service.
   * @param name The name of the web service.
   */
  public void setServiceName(String name)
  {
    this._name = name;
  }

  /**
   * Returns the time and date the service was created.
   * @return dtcreated The date the service was created.
   */
  public Calendar getDateCreated()
  {
    // Null until the object has been loaded from the database, since inserts do not set it.
    return _dateCreated;
  }

  /**
   * Returns the authorization restriction of the web service.
   * 
   * @return authRestrictionInd The authentication restriction for the web service.
   */
  public AuthRestrictionType getAuthRestrictionInd()
  {
    return _authRestrictionInd;
  }

  /**
   * Sets the authorization restriction of the web service.
   * @param authRestrictionInd The authentication restriction for the web service.
   */
  public void setAuthRestrictionInd(AuthRestrictionType authRestrictionInd)
  {
    this._authRestrictionInd = authRestrictionInd;
  }
  
  /**
   * Sets the name of the web service file when uploaded.
   * 
   * @param uploadedWsFilename The file name of the web service
   */
  public void setUploadedWsFilename(String uploadedWsFilename)
  {
    this._uploadedWsFilename = uploadedWsFilename;
  }

  /**
   * Gets the name of the uploaded web service file.
   * @return uploadedWsFilename The filename of the uploaded web service.
   */
  public String getUploadedWsFilename()
  {
    return _uploadedWsFilename;
  }
  
  /**
   * Indicates if the web service is deleteable.
   * @return boolean deleteable
   */
  public boolean getDeleteableFlag()
  {
    // Unboxes; fails if the flag was never set.
    return _deleteableFlag;
  }
  
  /**
   * Sets if the web service can be deleted.
   * @param flag The value of the deleteable flag.
   */
  public void setDeleteableFlag(boolean flag)
  {
    this._deleteableFlag = flag;
  }
}
