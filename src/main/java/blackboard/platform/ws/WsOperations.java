package blackboard.platform.ws;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * Exposes the WS_OPERATIONS database table for enable/disablement of exposure of the callable operations of a service.
 * 
 * 
 * @see blackboard.data.AbstractIdentifiable
 */
@Table("ws_operations")
public class WsOperations
    extends AbstractIdentifiable
{
  /**
   * DataType object for this type.
   */
  public static final DataType DATA_TYPE = new DataType(WsOperations.class);

  /**
   * Enumerated auth restriction type of an operation.
   */
  @EnumValueMapping(values = { "A", "D", "T" })
  public enum AuthRestrictionType
  {
    /**
     * Any Ticket may be used.
     */
    ANY,
    /**
     * Only Users may be used in the web service calls.
     */
    DEFAULT,
    /**
     * Only Ticket Users may be used in the web service calls.
     */
    TOOL
  }

  /**
   * Links each operation row to its owning WsService row.
   */
  @Column(value = "ws_service_pk1", def = "ws_service_pk1")
  @RefersTo(WsService.class)
  private Id _wsServiceId;

  @Column(value = "operation_name", def = "operation_name", multiByte = true)
  private String _operationName;

  /**
   * Boxed field with a primitive getter: reading it before it is set throws NullPointerException.
   */
  @Column(value = "enabled_ind", def = "enabled")
  private Boolean _enabledFlag;
  
  /**
   * Stored as "A", "D" or "T" by declaration order of AuthRestrictionType; reordering the
   * constants changes how stored codes map.
   */
  @Column(value = "auth_restriction_ind", def = "auth_restriction_ind")
  private AuthRestrictionType _authRestrictionInd;

  /**
   * Default constructor.
   */
  public WsOperations()
  {
  }

  /**
   * Returns the Id of the web service this operation belongs to.
   * 
   * @return wsServiceId The Id of the webservice.
   */
  public Id getWsServiceId()
  {
    return _wsServiceId;
  }

  /**
   * Sets the Id of the web service this operation belongs to.
   * 
   * @param wsServiceId The Id of the webservice.
   */
  public void setWsServiceId(Id wsServiceId)
  {
    _wsServiceId = wsServiceId;
  }

  /**
   * Returns the operation name, associated with the callable unit.
   * 
   * @return operationName The operation name.
   */
  public String getOperationName()
  {
    return _operationName;
  }

  /**
   * Sets the operation name, associated with the callable unit.
   * 
   * @param operationName The operation name.
   */
  public void setOperationName(String operationName)
  {
    _operationName = operationName;
  }

  /**
   * Returns true if the particular operation in the web service is enabled or false if not.
   * 
   * @return enabledFlag Indicator of enablement.
   */
  public boolean getEnabledFlag()
  {
    // Unboxes; fails with NullPointerException when the flag is unset.
    return _enabledFlag;
  }

  /**
   * Sets the indicator for enablement of the operation in the web service.
   * 
   * @param flag Indicator of enablement.
   */
  public void setEnabledFlag(boolean flag)
  {
    _enabledFlag = flag;
  }

  /**
   * Returns the authorization restriction of the operation.
   * 
   * @return authRestrictionInd The authentication restriction for the web service operation.
   */
  public AuthRestrictionType getAuthRestrictionInd()
  {
    return _authRestrictionInd;
  }

  /**
   * Sets the authorization restriction of the operation.
   * 
   * @param authRestrictionInd The authentication restriction for the web service operation.
   */
  public void setAuthRestrictionInd(AuthRestrictionType authRestrictionInd)
  {
    _authRestrictionInd = authRestrictionInd;
  }
}
