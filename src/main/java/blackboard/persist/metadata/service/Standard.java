package blackboard.persist.metadata.service;

import blackboard.data.Identifiable;

/**
 * A standard exposes a description and a batch uid besides its id.
 */
public abstract interface Standard extends Identifiable
{
  public abstract String getDescription();
  
  public abstract String getBatchUid();
}
