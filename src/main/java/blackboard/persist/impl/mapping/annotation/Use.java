package blackboard.persist.impl.mapping.annotation;

import blackboard.persist.impl.mapping.Mapping;

/**
 * The {@link Mapping.Use}-like equivalent to get around annotation restriction list
 */
public enum Use
  {
  /**
   * Each constant wraps one Mapping.Use value, because an annotation attribute can only take an
   * enum, not the Mapping.Use type itself.
   */
  Input(Mapping.Use.INPUT),
  Output(Mapping.Use.OUTPUT),
  None(Mapping.Use.NONE);

  Use(Mapping.Use dbMappingUse)
    {
    _dbMappingUse = dbMappingUse;
    }

  /**
   * Obtain the {@link Mapping.Use} equivalent of this enum
   *
   * @return the {@link Mapping.Use} equivalent
   */
  public Mapping.Use toDbMappingUse()
    {
    return _dbMappingUse;
    }

  private Mapping.Use _dbMappingUse = null;
  }
