package blackboard.data.course.convert.impl;

import blackboard.data.Identifiable;
import blackboard.data.course.convert.UltraConversionCategory;
import blackboard.data.course.convert.UltraConversionMessage;

/**
 * Fields are set once and no argument is checked, so any of them may be null.
 */
public class BaseUltraConversionMessage implements UltraConversionMessage
{
  private final String _localizableMessage;
  private final UltraConversionStatus _status;
  private final UltraConversionCategory _category;
  private final Identifiable _object;

  /**
   * @param object the object the message is about, or null
   */
  public BaseUltraConversionMessage(String localizableMessage, UltraConversionStatus status,
      UltraConversionCategory category, Identifiable object)
  {
    _localizableMessage = localizableMessage;
    _status = status;
    _category = category;
    _object = object;
  }

  @Override
  public UltraConversionStatus getStatus()
  {
    return _status;
  }

  @Override
  public String getLocalizableMessage()
  {
    return _localizableMessage;
  }

  @Override
  public UltraConversionCategory getCategory()
  {
    return _category;
  }

  /**
   * Not part of UltraConversionMessage, so callers must hold this class's type to reach the
   * object.
   */
  public Identifiable getObject()
  {
    return _object;
  }
}
