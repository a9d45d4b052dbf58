package blackboard.data.navigation.impl;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.data.BbAttribute;
import blackboard.data.BbAttributes;
import blackboard.data.BbAttributesSource;
import blackboard.data.IBbObject;
import blackboard.data.navigation.NavigationItemOverride;
import blackboard.persist.Id;

import java.util.Calendar;

/**
 * Base extension point for the NavigationItemOverride SPI. Holds the logic responsible for replacing
 * original attribute values with modified ones provided by subclasses.
 */
public abstract class BaseNavigationItemOverride implements NavigationItemOverride
{
  /**
   * Stays null until initOverride runs; every override call checks this through assertInit.
   */
  private String _navItemHandle = null;

  /**
   * Initialize this implementation of NavigationItemOverride to provide alternative values
   * to the NavigationItem with the specified handle.
   *
   * This method must be called before the override can be used.
   *
   * @param handleToOverride
   */
  public void initOverride(String handleToOverride)
  {
    // Only one handle is held, so calling this again retargets the override instead of adding a
    // second one.
    _navItemHandle = handleToOverride;
  }

  /**
   * Returns true if this implementation of NavigationItemOverride provides alternative
   * values for the NavigationItem with the specified internal_handle.
   *
   * @param internal_handle
   * @return
   */
  private boolean handlesNavigationItem(String internal_handle)
  {
    // A null on either side means the item is not handled, never a match.
    if (_navItemHandle == null || internal_handle == null)
      return false;

    // The comparison is exact and case-sensitive.
    return internal_handle.equals(_navItemHandle);
  }

  /**
   * Checks to see if these overriden values need to be applied.
   *
   * @param internal_handle - internal handle of navigation item
   * @param source - Original attributes of navigation item
   * @return - new attributes present in the navitem, or null if this override does not handle the item
   *
   * @see blackboard.data.navigation.NavigationItemOverride
   */
  @Override
  public BbAttributes overrideAttributes(String internal_handle, BbAttributesSource source)
  {
    // This check runs before the handle test, so an uninitialized override throws even for items
    // it would not handle.
    assertInit();

    // If this is a different navigation item than we are intended to override,
    // then there is nothing to override
    if (!handlesNavigationItem(internal_handle))
      return null;

    // Returning null, as above, means no override applies. A non-null result is the source's own
    // attribute set with the replacements applied.
    return getAttributes(source);
  }

  /**
   * Throw an exception if the NavigationItemOverride instance has not been
   * initialized. Ensures we do not get NPE or invalid values during any
   * subsequent processing.
   */
  private void assertInit()
  {
    if (_navItemHandle == null)
    {
      throw new IllegalStateException("NavigationItemOverride instance has not been initialized.");
    }
  }

  /**
   * Compiles the original set of attributes held by the BbAttributesSource with
   * those provided by this NavigationItemOverride instance.
   *
   * @param source
   * @return collection of BbAttributes representing the NavigationItem set of settings.
   */
  private BbAttributes getAttributes(BbAttributesSource source)
  {
    // Replacement values are fetched anew on every call, so subclasses may compute them
    // dynamically.
    BbAttributes replacementValues = getReplacementValues();
    // Replacements are written straight into the object returned by source.getAttributes, and
    // nothing copies it here.
    BbAttributes currentValues = source.getAttributes();

    // Each replacement overwrites the attribute of the same name. Source attributes with no
    // matching replacement keep their values.
    for (BbAttribute attr : replacementValues.getBbAttributeList())
    {
      // The declared type picks the typed setter. The cast fails with ClassCastException if the
      // stored value is of a different class.
      if (attr.getType() == BbAttribute.Type.BBENUM)
      {
        currentValues.setBbEnum(attr.getName(), (BbEnum)attr.getValue());
      }
      else if (attr.getType() == BbAttribute.Type.BBOBJECT)
      {
        currentValues.setBbObject(attr.getName(), (IBbObject)attr.getValue());
      }
      else if (attr.getType() == BbAttribute.Type.BOOLEAN)
      {
        currentValues.setBoolean(attr.getName(), (Boolean)attr.getValue());
      }
      else if (attr.getType() == BbAttribute.Type.CALENDAR)
      {
        currentValues.setCalendar(attr.getName(), (Calendar)attr.getValue());
      }
      else if (attr.getType() == BbAttribute.Type.DOUBLE)
      {
        currentValues.setDouble(attr.getName(), (Double)attr.getValue());
      }
      else if (attr.getType() == BbAttribute.Type.FLOAT)
      {
        currentValues.setFloat(attr.getName(), (Float)attr.getValue());
      }
      else if (attr.getType() == BbAttribute.Type.FORMATTEDTEXT)
      {
        currentValues.setFormattedText(attr.getName(), (FormattedText)attr.getValue());
      }
      else if (attr.getType() == BbAttribute.Type.ID)
      {
        currentValues.setId(attr.getName(), (Id)attr.getValue());
      }
      else if (attr.getType() == BbAttribute.Type.INTEGER)
      {
        currentValues.setInteger(attr.getName(), (Integer)attr.getValue());
      }
      else if (attr.getType() == BbAttribute.Type.JAVAENUM)
      {
        currentValues.setJavaEnum(attr.getName(), (Enum)attr.getValue());
      }
      else if (attr.getType() == BbAttribute.Type.LONG)
      {
        currentValues.setLong(attr.getName(), (Long)attr.getValue());
      }
      else if (attr.getType() == BbAttribute.Type.OBJECT || attr.getType() == BbAttribute.Type.DEFAULT)
      {
        currentValues.setObject(attr.getName(), attr.getValue());
      }
      else if (attr.getType() == BbAttribute.Type.STRING)
      {
        currentValues.setString(attr.getName(), (String)attr.getValue());
      }
      else
      {
        // A type added to BbAttribute.Type but not handled here fails loudly instead of being
        // dropped.
        throw new IllegalStateException(String.format("Can not override BbAttribute of unrecognized type %s", attr.getType()));
      }
    }

    return currentValues;
  }

  /**
   * Get the set of NavItem attributes provided by this implementation of
   * NavigationItemOverride.
   *
   * @return collection of new BbAttributes representing the set of NavItem settings
   */
  protected abstract BbAttributes getReplacementValues();
}
