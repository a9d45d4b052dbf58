/*
 * Converts between strings and one BbEnum subtype for Commons BeanUtils. A field name is read into
 * a constant through BbEnum.fromFieldName, and a constant is written back through toFieldName.
 */
package blackboard.test.fit.converters;

import blackboard.base.BbEnum;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.converters.AbstractConverter;

public class BbEnumConverter extends AbstractConverter
{

  private Class<? extends BbEnum> _enumType;

  public BbEnumConverter(Class<? extends BbEnum> enumType)
  {
    _enumType = enumType;
  }

  @Override
  protected Object convertToType(Class type, Object value) throws Throwable
  {
    // Only the exact class given to the constructor is accepted. Any other target type, including
    // another BbEnum type, or a value that is not a String, leads to ConversionException.
    if (type.equals(_enumType) && value instanceof String)
    {
      return BbEnum.fromFieldName((String) value, _enumType);
    }
    throw new ConversionException("Not correct bb enum type");
  }

  @Override
  protected String convertToString(Object value) throws Throwable
  {
    if (value.getClass().equals(_enumType))
    {
      return ((BbEnum) value).toFieldName();
    }
    throw new ConversionException("Not correct bb enum type");
  }

  @Override
  protected Class getDefaultType()
  {
    return BbEnum.class;
  }

}
