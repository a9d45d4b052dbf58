package blackboard.platform.ws;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.validation.constraints.Length;

/**
 * Exposes the WS_CLIENT database table for clients that allow access to the callable units.
 *
 * @see blackboard.data.AbstractIdentifiable
 */
@Table("ws_client")
public class WsClient
  extends AbstractIdentifiable
{
  /**
   * DataType object for this type.
   */
  public static final DataType DATA_TYPE = new DataType(WsClient.class);

  /**
   * Vendor ID and program ID together identify a client, as the name-based lookups in
   * WsServiceManager take both.
   */
  @Column(value="vendor_id", def="vendor_id", multiByte = true)
  private String _vendorId;

  @Column(value="program_id", def="program_id", multiByte = true)
  private String _programId;

  @Column(value="shared_secret", def="shared_secret", multiByte = true)
  private String _sharedSecret;

  @Column(value="description", multiByte = true, lob = true)
  private String _description;

  /**
   * Wrapper Boolean field behind a primitive getter: an unset value throws NullPointerException on
   * unboxing.
   */
  @Column(value="allow_reregister_ind")
  private Boolean _allowReregisterInd;

  /**
   * Same unboxing rule as above: getAvailableInd fails if this was never set or loaded.
   */
  @Column(value="available_ind")
  private Boolean _availableInd;

  /**
   * Default constructor.
   */
  public WsClient()
  {
  }

  /**
   * Get the vendor ID.
   *
   * @return vendorId Vendor ID.
   */
  @Length(min=1, max=128, message="max.128")
  public String getVendorId()
  {
    // Validation requires 1 to 128 characters, so null or empty fails validation.
    return _vendorId;
  }

  /**
   * Set the vendor ID.
   *
   * @param vendorId Vendor ID
   */
  public void setVendorId(String vendorId)
  {
    _vendorId = vendorId;
  }

  /**
   * Get the program ID.
   *
   * @return programId Program ID.
   */
  @Length(min=1, max=128, message="max.128")
  public String getProgramId()
  {
    // Same 1 to 128 length rule as the vendor ID.
    return _programId;
  }

  /**
   * Set the program ID.
   *
   * @param programId Program ID.
   */
  public void setProgramId(String programId)
  {
    _programId = programId;
  }

  /**
   * Get the shared secret for this client.
   *
   * @return sharedSecret Shared secret.
   */
  public String getSharedSecret()
  {
    return _sharedSecret;
  }

  /**
   * Set the shared secret.
   *
   * @param sharedSecret Shared secret.
   */
  public void setSharedSecret(String sharedSecret)
  {
    _sharedSecret = sharedSecret;
  }

  /**
   * Returns the description of the client.
   *
   * @return description Client description.
   */
  public String getDescription()
  {
    return _description;
  }

  /**
   * Set the description of the client.
   *
   * @param description Client description.
   */
  public void setDescription(String description)
  {
    _description = description;
  }

  /**
   * Get the reregister indicator.
   *
   * @return allowReregisterInd Allow reregistration.
   */
  public boolean getAllowReregisterInd()
  {
    // Unboxes the Boolean, so a row or new object without this value throws NullPointerException.
    return _allowReregisterInd;
  }

  /**
   * Set the allow reregister indicator.
   *
   * @param allowReregisterInd Allow reregistration.
   */
  public void setAllowReregisterInd(boolean allowReregisterInd)
  {
    _allowReregisterInd = allowReregisterInd;
  }

  /**
   * Get the available indicator.
   *
   * @return availableInd Available indicator.
   */
  public boolean getAvailableInd()
  {
    return _availableInd;
  }

  /**
   * Set the available indicator.
   *
   * @param availableInd Available indicator.
   */
  public void setAvailableInd(boolean availableInd)
  {
    _availableInd = availableInd;
  }
}
