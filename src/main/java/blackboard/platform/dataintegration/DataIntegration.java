/*
 * Holds the metadata of one inbound data integration as a persistent record: each annotated field
 * maps to a column of the data_intgr table, and the class adds only get/set pairs, so the
 * extraction and loading work lives in other classes. A GUID is generated when an object is built,
 * the batch UID prefix is kept non-null by its initializer, setter and getter, and the state and
 * log level stay null until set.
 */
package blackboard.platform.dataintegration;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.ExtendedData;
import blackboard.data.HasExtendedData;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.api.PublicAPI;
import blackboard.util.UuidFactory;

import javax.xml.bind.annotation.XmlTransient;

/**
 * <p>
 * A DataIntegration represents an inbound data integration.
 * </p>
 * <p>
 * Used to represent the type and other metadata of an integration. The actual work associated with the integration (extraction,
 * staging, value-mapping, and loading) is performed elsewhere.
 * </p>
 */
@Table("data_intgr")
@PublicAPI
public class DataIntegration
  extends AbstractIdentifiable
  implements HasExtendedData
{

  /**
   * Type token built from this class, shared by every instance.
   */
  public static final DataType DATA_TYPE = new DataType(DataIntegration.class);

  /**
   * Each new object gets a fresh formatted UUID at construction; setGuid replaces it without any
   * check.
   */
  @Column("guid")
  private String _guid = UuidFactory.createFormattedUuid();

  @Column(value="name", multiByte = true)
  private String _name;

  @Column(value="description", multiByte = true)
  private String _description;

  @Column(value = "type_handle", multiByte = true)
  private String _typeHandle;

  /**
   * State of a data integration.
   */
  @EnumValueMapping(values={"A", "I", "L"})
  public static enum IntegrationState
  {
    // The annotation lists one stored code per constant, three for three; keep both lists the same
    // length and order when adding a state.
    ACTIVE,
    INACTIVE,
    LOG_ONLY
  };


  /**
   * No default, so getIntegrationState returns null until a state is set.
   */
  @Column("integration_state")
  private IntegrationState _integrationState;

  @Column(value="auth_password", multiByte = true)
  private String _authPassword;

  @Column(value="data_source_batch_uid", multiByte = true)
  private String _dataSourceBatchUid;

  /**
   * Starts as the empty string rather than null.
   */
  @Column(value="batch_uid_prefix", multiByte = true)
  private String _batchUidPrefix = "";

  /**
   * Starts as an empty ExtendedData, but setExtendedData stores whatever it is given, null
   * included.
   */
  @Column("extended_data")
  private ExtendedData _extendedData = new ExtendedData();

  @Column("log_level")
  private LogLevel _logLevel;

  
  /**
   * GUID.
   */
  @XmlTransient
  public String getGuid()
  {
    return _guid;
  }

  public void setGuid(String guid)
  {
    this._guid = guid;
  }

  /**
   * Name.
   */
  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    this._name = name;
  }

  /**
   * Description.
   */
  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String description)
  {
    this._description = description;
  }

  /**
   * Type handle.
   */
  public String getTypeHandle()
  {
    return _typeHandle;
  }

  public void setTypeHandle(String typeHandle)
  {
    this._typeHandle = typeHandle;
  }

  /**
   * State.
   */
  public IntegrationState getIntegrationState()
  {
    return _integrationState;
  }

  public void setIntegrationState(IntegrationState integrationState)
  {
    this._integrationState = integrationState;
  }

  /**
   * Auth password.
   */
  public String getAuthPassword()
  {
    return _authPassword;
  }

  public void setAuthPassword(String authPassword)
  {
    this._authPassword = authPassword;
  }

  /**
   * Data source batch UID.
   */
  public String getDataSourceBatchUid()
  {
    return _dataSourceBatchUid;
  }

  public void setDataSourceBatchUid(String dataSourceBatchUid)
  {
    this._dataSourceBatchUid = dataSourceBatchUid;
  }

  /**
   * Batch uid prefix.
   */
  public String getBatchUidPrefix()
  {
    final String prefix;
    // Guards null once more so callers always get a string: a null field yields "", any other
    // value is returned as is.
    if (_batchUidPrefix == null)
    {
      prefix = "";
    }
    else
    {
      prefix = _batchUidPrefix;
    }
    return prefix;
  }

  public void setBatchUidPrefix(String batchUidPrefix)
  {
    // Null is turned into "" here too, so setBatchUidPrefix(null) followed by getBatchUidPrefix()
    // gives "".
    this._batchUidPrefix = (batchUidPrefix == null) ? "" : batchUidPrefix;
  }

  /**
   * Extended data.
   */
  public ExtendedData getExtendedData()
  {
    return _extendedData;
  }

  public void setExtendedData(ExtendedData ed)
  {
    _extendedData = ed;
  }

  /**
   * Set the log level for this integration.
   */
  public void setLogLevel(LogLevel logLevel)
  {
    _logLevel = logLevel;
  }

  /**
   * Get the log level for this integration.
   */
  public LogLevel getLogLevel()
  {
    return _logLevel;
  }
}
