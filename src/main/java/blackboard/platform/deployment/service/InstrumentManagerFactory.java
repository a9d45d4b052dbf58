package blackboard.platform.deployment.service;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

/**
 * Finds the InstrumentManager extension of an instrument type (e.g.
 * "blackboard.caliper.surveyInstrumentManager"); null when none is registered.
 */
public class InstrumentManagerFactory
{
  private InstrumentManagerFactory()
  {
  }

  public static InstrumentManager getInstance(String instrumentType)
  {
    // The instrument type is used as the extension id itself, with no prefix added, unlike the
    // response manager factories.
    return (InstrumentManager) ExtensionRegistryFactory.getInstance().getExtension(instrumentType);
  }
}
