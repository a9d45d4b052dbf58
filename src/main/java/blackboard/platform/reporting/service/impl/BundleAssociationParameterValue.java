package blackboard.platform.reporting.service.impl;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.reporting.ReportDefinitionParameterValue;

/**
 * An in-memory object of a parameter value to be used while manipulating the database.
 * 
 */
public class BundleAssociationParameterValue extends ReportDefinitionParameterValue
{
  /**
   * Used as the data type of the pk1 id mapping in BundleAssociationParameterValueMappingFactory.
   */
  public static final DataType DATA_TYPE = new DataType(
      BundleAssociationParameterValue.class);
  private Id _bundleAssocId;

  /**
   * Constructor which uses unset Ids and null values. Required for Bb persistence.
   */
  public BundleAssociationParameterValue()
  {
    // Needed by the persistence layer. The mapped fields are filled in after construction.
    this(Id.UNSET_ID, Id.UNSET_ID, null, null);
  }

  /**
   * Constructor
   * 
   * @param bundleAssocId
   * @param reportDefId
   * @param name
   * @param value
   */
  public BundleAssociationParameterValue(Id bundleAssocId, Id reportDefId, String name, Object value)
  {
    super(reportDefId, name, value);
    _bundleAssocId = bundleAssocId;
  }

  /**
   * Getter for the Id of the bundle association this parameter belongs to.
   * 
   * @return the bundle association id
   **/
  public Id getBundleAssociationId()
  {
    return _bundleAssocId;
  }

  /**
   * Setter for the Id of the bundle association this parameter belongs to.
   * 
   * @param bundleAssocId
   *          the bundle association id
   * 
   */
  public void setBundleAssociationId(Id bundleAssocId)
  {
    _bundleAssocId = bundleAssocId;
  }

  @Override
  public int hashCode()
  {
    // equals and hashCode ignore _bundleAssocId. Two values differing only in association compare
    // equal, which the duplicate check in unmarshallHeavyLoad relies on.
    return super.hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    return super.equals(obj);
  }
}
