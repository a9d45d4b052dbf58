/*
 * Cleans the text properties of objects against XSS by reflection. For each concrete class,
 * JavaBeans introspection finds readable properties whose getter carries @Sanitize; String
 * properties get a Sanitizer and FormattedText properties a FormattedTextSanitizer, and the
 * resulting list is cached by class. filter runs each sanitizer on the object, and each one reads
 * the value, passes it through XSSUtil and writes it back with the setter.
 */
package blackboard.platform.security.impl;

import blackboard.base.FormattedText;
import blackboard.data.Identifiable;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.Sanitize;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.XssFilterService;
import blackboard.util.StringUtil;
import blackboard.util.XSSUtil;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementation of the {@link XssFilterService}.
 * <p>
 * This class uses basic JavaBeans annotations to determine which
 * fields or properties of an object should be marked for
 * cleansing during an XSS HTML filter.
 * 
 */
public class XssFilterServiceImpl implements XssFilterService
{
  private final Map<Class<? extends Identifiable>, List<Sanitizer>> _definitions;

  public XssFilterServiceImpl()
  {
    super();

    // Initial capacity 16, load factor 0.9 and a concurrency level hint of 1.
    _definitions = new ConcurrentHashMap<Class<? extends Identifiable>, List<Sanitizer>>(16, 0.9f, 1);
  }

  @Override
  public void filter(Identifiable i)
  {
    for (Sanitizer s : getSanitizers(i))
      s.execute(i);
  }

  private List<Sanitizer> getSanitizers(Identifiable i)
  {
    List<Sanitizer> sanitizers = _definitions.get(i.getClass());

    // On a miss the list is built and stored; two threads missing together may each build one, and
    // the later put replaces the earlier with an equivalent list built from the same class.
    if (sanitizers == null)
      _definitions.put(i.getClass(), sanitizers = loadSanitizers(i));

    return sanitizers;
  }

  private List<Sanitizer> loadSanitizers(Identifiable i)
  {
    BeanInfo bi;

    try
    {
      bi = Introspector.getBeanInfo(i.getClass());
    }
    catch (IntrospectionException e)
    {
      throw new RuntimeException(e);
    }

    List<Sanitizer> sanitizers = new ArrayList<Sanitizer>();

    // Properties without a getter are skipped, as are getters without @Sanitize.
    for (PropertyDescriptor pd : bi.getPropertyDescriptors())
    {
      Method readMethod = pd.getReadMethod();

      if (readMethod != null)
      {
        Sanitize s = readMethod.getAnnotation(Sanitize.class);

        if (s != null)
        {
          Class<?> clazz = readMethod.getReturnType();

          if (clazz.equals(String.class))
          {
            sanitizers.add(new Sanitizer(readMethod, pd.getWriteMethod(), s.entitlement(), s.checkEntitlement()));
          }
          else if (clazz.equals(FormattedText.class))
          {
            sanitizers.add(new FormattedTextSanitizer(readMethod, pd.getWriteMethod(), s.entitlement(), s
                .checkEntitlement()));
          }
          else
          {
            // An annotation on any other return type only logs an error and adds no sanitizer, so
            // the rest of the class is still processed.
            String msg = "@Sanitize annotation improperly placed on element %s of class %s";
            msg = String.format(msg, pd.getName(), i.getClass().getCanonicalName());
            LogServiceFactory.getInstance().logError(msg, new RuntimeException(msg));
          }

        }
      }
    }

    return sanitizers;
  }

  private static class Sanitizer
  {
    protected final Method _readMethod;
    protected final Method _writeMethod;
    protected final String _entitlement;
    protected final boolean _checkEntitlement;

    protected Sanitizer(Method readMethod, Method writeMethod, String entitlement, boolean checkEntitlement)
    {
      super();
      _readMethod = readMethod;
      _writeMethod = writeMethod;
      _entitlement = entitlement;
      _checkEntitlement = checkEntitlement;
    }

    protected void execute(Identifiable i)
    {
      // Filtering happens when no entitlement check is requested, or when the current user lacks
      // the named entitlement; a user who holds it keeps the value unfiltered.
      if (!_checkEntitlement || !SecurityUtil.userHasEntitlement(_entitlement))
      {
        try
        {
          String s = getString(i);

          // Empty values are left as they are, so the setter is only called when there is text to
          // filter.
          if (StringUtil.notEmpty(s))
            setString(i, XSSUtil.filter(s, true));
        }
        catch (InvocationTargetException|IllegalAccessException e)
        {
          // Reflection failures are rethrown unchecked, so one failing property stops the
          // remaining sanitizers for this object.
          throw new RuntimeException(e);
        }
      }
    }

    protected String getString(Identifiable i)
        throws InvocationTargetException, IllegalAccessException
    {
      return (String)_readMethod.invoke(i);
    }

    protected void setString(Identifiable i, String value)
        throws InvocationTargetException, IllegalAccessException
    {
      _writeMethod.invoke(i, value);
    }
  }

  private static class FormattedTextSanitizer extends Sanitizer
  {
    protected FormattedTextSanitizer(Method readMethod, Method writeMethod, String entitlement, boolean checkEntitlement)
    {
      super(readMethod, writeMethod, entitlement, checkEntitlement);
    }

    @Override
    protected String getString(Identifiable i)
        throws InvocationTargetException, IllegalAccessException
    {
      FormattedText text = (FormattedText)_readMethod.invoke(i);

      // if the text object is null, return null
      return (text == null) ? null : text.getText();
    }

    @Override
    protected void setString(Identifiable i, String value)
        throws InvocationTargetException, IllegalAccessException
    {
      FormattedText oldText = (FormattedText)_readMethod.invoke(i);
      // The original text's type is kept and only its content is replaced; oldText is non-null
      // here because execute only writes after getString found text.
      FormattedText newText = new FormattedText(value, oldText.getType());

      _writeMethod.invoke(i, newText);
    }
  }
}
