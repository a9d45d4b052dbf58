/*
 * Converts between strings and constants of one Java enum type for Commons BeanUtils. A constant
 * name is read with Enum.valueOf and written back with name().
 */
package blackboard.test.fit.converters;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.converters.AbstractConverter;

public class EnumConverter extends AbstractConverter
{
  Class<? extends Enum> _enumType;

  public EnumConverter(Class<? extends Enum> enumType)
  {
    _enumType = enumType;
  }

  @Override
  protected Object convertToType(Class type, Object value) throws Throwable
  {
    if (type.equals(_enumType) && value instanceof String)
    {
      // valueOf needs the exact, case-sensitive constant name. An unknown name throws
      // IllegalArgumentException, not ConversionException.
      return Enum.valueOf(_enumType, (String) value);
    }
    throw new ConversionException("Not correct enum type");
  }

  @Override
  protected String convertToString(Object value) throws Throwable
  {
    if (value.getClass().equals(_enumType))
    {
      return ((Enum) value).name();
    }
    throw new ConversionException("Not correct enum type");
  }

  @Override
  protected Class getDefaultType()
  {
    return _enumType;
  }

}
