package blackboard.platform.forms;

import blackboard.persist.Id;

/**
 * An abstract class representing a persisted step element object
 * that is attached to a <code>Step</code>.
 */
public abstract class StepElement extends OrderableElement
{
  private static final long serialVersionUID = 8617973427867470744L;

  /**
   * Creates a new persistable step element object ready for use.
   */
  public StepElement()
  {
    // Elements start unattached; Step.addChild sets the step id.
    _bbAttributes.setId("StepId", Id.UNSET_ID);
  }
  
  /**
   * Returns the type of the element object.
   * @return the type name of the element
   */
  public abstract String getType();
  
  /**
   * Returns the <code>Id</code> of the <code>Step</code> record to which this step element object is attached.
   * @return a <code>Id</code> object that represents the id of the associated <code>Step</code> record.
   */
  public Id getStepId()
  {
    return _bbAttributes.getSafeId("StepId");
  }
  
  /**
   * Set the <code>Id</code> for the step record to which this step element object becomes attached.
   * @param stepId
   */
  public void setStepId(Id stepId)
  {
    _bbAttributes.setId("StepId", stepId);
  }
}
