package blackboard.platform.ipfilter;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.ws.WsClient;
import blackboard.platform.ws.WsService;

@Table(value = "ipfilter")
public class IpFilter extends AbstractIdentifiable
{
  /**
   * Resource key for the Course ip filters' name.
   */
  public static String GLOBAL_COURSE_IP_FILTER_NAME_KEY =  "GLOBAL_COURSE_IP_FILTER_NAME_KEY";

  /**
   * Resource key for the Organization ip filters' name.
   */
  public static String GLOBAL_ORG_IP_FILTER_NAME_KEY =  "GLOBAL_ORG_IP_FILTER_NAME_KEY";

  /**
   * Resource key for the Course ip filters' help text.
   */
  public static String GLOBAL_COURSE_IP_FILTER_HELP_KEY =  "GLOBAL_COURSE_IP_FILTER_HELP_KEY";

  /** 
   * Resource key for the Organization ip filters' help text.
   */
  public static String GLOBAL_ORG_IP_FILTER_HELP_KEY =  "GLOBAL_ORG_IP_FILTER_HELP_KEY";

  /**
   * Contains the static DataType reference for this class IpFilter
   */
   public static final DataType DATA_TYPE = new DataType(IpFilter.class);

  /**
   * Contains the ipFilter's foreign web service key. Part of ipfilter collection.
   */
  @Column(value = "ws_service_pk1",def = "ws_service_pk1")
  @RefersTo(WsService.class)
  private Id _wsServiceId;

  /**
   * Contains the ipFilter's foreign web service client key. Part of ipfilter collection.
   */
  @Column(value = "ws_client_pk1",def = "ws_client_pk1")
  @RefersTo(WsClient.class)
  private Id _wsClientId;

  /**
   *Contains the start ip address. Single ip address value or start ip address in a range.
   */
@Column(value = "start_range",def = "start_range",multiByte=false)
  private String _startRange;

  /**
   * Contains the end ip address of a range, used when <b>_rangeFlag</b> is set. The range runs from
   * <b>_startRange</b> to <b>_endRange</b>.
   */
@Column(value = "end_range",def = "end_range",multiByte=false)
  private String _endRange;

  /**
   * Column non key field used to identify if associated ip address a single value or a range of values
   */
@Column(value = "range_ind",def = "range")
  private Boolean _rangeFlag;

  /**
   * Column non key field used to indicate if associated ip address(es) to be excluded or included in security checks.
   */
  @Column(value = "exclude_ind",def = "exclude")
  private EIType _excludeFlag;

  /**
   * Column non key field used to indicate the order of priority of this ip filter address or ip filter address range.
   */
@Column(value = "priority_order",def = "priority_order")
  private int _priorityOrder;

  /**
   * Stored as "E" or "I" in exclude_ind, in the same order as the constants.
   */
  @EnumValueMapping(values = {"E","I"})
  public static enum EIType
  { //exclude or include
    EXCLUDE,
    INCLUDE
  };

  /**
   * Default Constructor.
   */
  public IpFilter() {
  }

  /**
   * Returns web service instance for this web service.
   * @return web service instance for this web service.
   */
  public Id getWsServiceId() {
    return _wsServiceId;
  }

  /**
   * Sets the web service instance id for this ip filter.
   *
   * @param wsServiceId the web service instance id for this ip filter.
   */
  public void setWsServiceId(Id wsServiceId) {
    _wsServiceId = wsServiceId;
  }

  /**
   * Returns web service client for this ipFilter's foreign key.
   * @return web service client for this ipFilter's foreign key.
   */
  public Id getWsClientId() {
  return _wsClientId;
  }

  /**
   * Sets the web service client id (ws_client PK) for this ws_client filter.
   * @param wsClientId the web service client id (ws_client PK) for this ws_client filter.
   */
  public void setWsClientId(Id wsClientId) {
      this._wsClientId = wsClientId;
  }

  /**
   * Returns the start ip address of ip address range or whole ip value based on
   * value of <b>_rangeFlag</b>.
   * @return the start ip address of ip address range or whole ip value based on
   * value of <b>_rangeFlag</b>.
   */
  public String getStartRange() {
    // The stored value is trimmed on read, so padded column values compare as equal.
    return _startRange != null ? _startRange.trim() : null;
  }

  /**
   * Sets the start ip address for this ip filter.
   * @param startRange the start ip address for this ip filter.
   */
 public void setStartRange(String startRange) {
      _startRange = startRange;
  }

 /**
   * Returns the end ip address of ip address range.
   * @return the end ip address of ip address range, trimmed, or null if not set.
   */
 public String getEndRange() {
     return _endRange != null ? _endRange.trim() : null;
  }

 /**
   * Sets the end ip address for this ip filter.
   * @param endRange the end ip address for this ip filter.
   */
  public void setEndRange(String endRange) {
	  this._endRange = endRange;
  }

  /**
   * Returns range flag used to indicate type of ip address for this instance.
   * @return range flag used to indicate type of ip address for this instance.
   */
  public boolean getRangeFlag() {
    // Unboxes the Boolean field, so this throws a NullPointerException if range_ind was never set
    // or loaded.
    return _rangeFlag;
  }

  /**
   * Sets flag indicating whether this filter is a range or a single value.
   * @param rangeFlag flag indicating whether this filter is a range.
   */
  public void setRangeFlag(boolean rangeFlag) {
      this._rangeFlag = rangeFlag;
  }

  /**
   * Returns flag used to indicate if ip address(es) are to be excluded or included in security checks.
   * @return flag used to indicate if ip address(es) are to be excluded or included in security checks.
   */
  public EIType getExcludeFlag() {
    return _excludeFlag;
  }

  /**
   * Sets the exclude flag for this ip address.
   * @param excludeFlag flag used to indicate if ip address(es) are to be excluded or included in security checks.
   */
  public void setExcludeFlag(EIType excludeFlag) {
      this._excludeFlag = excludeFlag;
  }

  /**
   * Get the priority order of this IpFilter instance
   * @return the priority order of this IpFilter instance
   */
  public int getPriorityOrder() {
    return _priorityOrder;
  }

  /**
   * Sets the order of priority for this ip filter.
   * @param priorityOrder the order of priority for this ip filter.
   */
  public void setPriorityOrder(int priorityOrder) {
      _priorityOrder = priorityOrder;
  }

@Override
public String toString()
{
	final StringBuilder sb = new StringBuilder();
	// Throws a NullPointerException when the exclude flag is null; INCLUDE prints as ALLOW and
	// anything else as BLOCK.
	sb.append(_excludeFlag.equals(EIType.INCLUDE) ? "ALLOW " : "BLOCK ");
	sb.append(_startRange.trim());
	if (_rangeFlag)
	{
		sb.append("/");
		sb.append(_endRange.trim());
	}
	return sb.toString();
}

/**
 * This excludes the priority field
 */
@Override
public int hashCode()
{
	// Priority is left out so that filters differing only in order are treated as equal. The
	// exclude and range flags must be non-null here.
	final int prime = 31;
	int result = 1;
	// Trimmed strings are hashed here, matching the trimmed comparison in equals.
	result = (prime * result) + ((_endRange == null) ? 0 : _endRange.trim().hashCode());
	// Uses the same 1231/1237 constants as Boolean.hashCode for the two enum values.
	result = (prime * result) + (_excludeFlag.equals(EIType.INCLUDE) ? 1231 : 1237);
	result = (prime * result) + (_rangeFlag.booleanValue() ? 1231 : 1237)	;
	result = (prime * result) + ((_startRange == null) ? 0 : _startRange.trim().hashCode());
	return result;
}

@Override
public boolean equals(Object obj)
{
	if (this == obj)
		return true;
	if (obj == null)
		return false;
	if (getClass() != obj.getClass())
		return false;
	IpFilter other = (IpFilter) obj;
	if (_endRange == null)
	{
		if (other._endRange != null)
			return false;
	}
	else if (other._endRange == null || !_endRange.trim().equals(other._endRange.trim()))
		return false;
	// Enum constants are compared by identity.
	if (_excludeFlag != other._excludeFlag)
		return false;
	// Compares Boolean objects by reference, not by value.
	if (_rangeFlag != other._rangeFlag)
		return false;
	if (_startRange == null)
	{
		if (other._startRange != null)
			return false;
	}
	else if (other._startRange == null || !_startRange.trim().equals(other._startRange.trim()))
		return false;
	return true;
}

}
