package blackboard.platform.deployment.service;

import blackboard.persist.Id;
import blackboard.platform.deployment.Instrument;

/**
 * Loads the instruments of one instrument type; registered as an extension whose id is the type's
 * key.
 */
public interface InstrumentManager
{
  Instrument loadByInstrumentKey(String instrumentKey);

  /**
   * Same lookup limited to one work context; the other overload takes none.
   */
  Instrument loadByInstrumentKey(String instrumentKey, Id workContextId);
}
