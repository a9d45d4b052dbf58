package blackboard.platform.deployment;

/**
 * Type of an instrument; its key names the InstrumentManager extension that loads it.
 */
public interface InstrumentType
{
  /**
   * Must match the key under which the InstrumentManager extension is registered.
   */
  String getKey();
}
