package blackboard.platform.nautilus;

import java.util.Map;

/**
 * The description of a distributor: its key, name, order and which admin settings it offers.
 */
public class DistributorCharacteristics
{
  /**
   * The ways an administrator can set a delivery method.
   */
  public enum AdminSetting
  {
    AlwaysOn, AlwaysOff, DefaultOn, DefaultOff;

    /**
     * Returns the constant's name, so renaming a constant changes this string.
     */
    public String sName()
    {
      return name();
    }
  }

  private final String _key;
  private final String _nameKey;
  private final boolean _availableByDefault;
  private final int _order;
  private final Map<String, Boolean> _adminSettingAvailability;
  private final Map<String, String> _labels;

  /**
   * The maps are kept as passed, not copied, and may be null.
   */
  public DistributorCharacteristics( String key, String nameKey, boolean availableByDefault, int order,
                                     Map<String, Boolean> adminSettingAvailability, Map<String, String> labels )
  {
    _key = key;
    _nameKey = nameKey;
    _availableByDefault = availableByDefault;
    _order = order;
    _adminSettingAvailability = adminSettingAvailability;
    _labels = labels;
  }

  public String getKey()
  {
    return _key;
  }

  public String getNameKey()
  {
    return _nameKey;
  }

  public boolean isAvailableByDefault()
  {
    return _availableByDefault;
  }

  public int getOrder()
  {
    return _order;
  }

  public Map<String, Boolean> getAdminSettingAvailability()
  {
    return _adminSettingAvailability;
  }

  /**
   * @return the localized name from the "distributorName" label
   */
  public String getDistributorName()
  {
    // With no labels the key stands in for the name. If labels exist but lack "distributorName",
    // the result is null.
    return _labels == null ? _key : _labels.get( "distributorName" );
  }
}
