package blackboard.base;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BundleManagerFactory;

/**
 * This extension of BbEnum is to simply allow a localized public getDisplayName()
 * to be implemented.  NOTE: nothing will really change in this class unless you 
 * call the getDisplayName() method.  The getDisplayName will only work if the 
 * extension implements the getBundleName() as well.
 */
@PublicAPI
public abstract class BbLabeledEnum extends BbEnum {

  private static final long serialVersionUID = -1258799278631825679L;
  
  /**
   * Field used to store the key for the localized bundle, which contains the
   * display name for the enumeration.
   */
  private final String      _displayKey;

  /**
   * Constructor for the BbLabeledEnum.  The fieldName is used to uniquely 
   * identify the enumeration and the displayKey is used to map the enumeration
   * to an entry in a localized bundle.  The value looked up in the bundle can
   * then address the string that will be shown as the display name of the item
   * when prompting users.
   * @param enumFieldName The field name of the declared enumeration field
   * @param displayKey The key of the entry in the bundle where the display 
   *        name of the enumeration is found.
   */
  protected BbLabeledEnum(String enumFieldName, String displayKey)
  {
    super(enumFieldName);
    _displayKey = displayKey;
  }

  /**
   * Implementers define the name of the bundle in which the display
   * names are looked up.
   * @return Name of the bundle where they display names will be found.
   */
  protected abstract String getBundleName();

  /**
   * This method is responsible for getting the display name of the 
   * enumeration.  The key which the object should use is given at 
   * construction.  At runtime, this string will be used to map the 
   * enumeration to a localized value.
   * @return String value that is the display name of the enumeration.
   */
  public String getDisplayName()
  {
    // The bundle is looked up again on each call, so the current locale applies; the display key
    // is used exactly as given.
    return BundleManagerFactory.getInstance().getBundle(getBundleName()).getString(_displayKey);
  }
}
