package blackboard.platform.deployment;

import blackboard.persist.Id;

/**
 * Something that can be deployed to recipients, such as a survey; identified by its type and key.
 */
public interface Instrument
{
  /**
   * Every instrument also has a type and a key.
   */
  Id getId();

  String getName();

  InstrumentType getInstrumentType();

  String getInstrumentKey();
}
