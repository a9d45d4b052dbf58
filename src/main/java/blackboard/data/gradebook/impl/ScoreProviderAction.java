package blackboard.data.gradebook.impl;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.intl.LocalizationUtil;

/**
 * ScoreProviderAction defines a provider's action for external score updates. For example, a provider would represent "launch" as an action, with the URL to access the business
 * logic for all necessary contexts. A provider could have multiple actions, such as "launch", "review", "showLog", etc.
 *
 */
public class ScoreProviderAction extends BbObject
{
  private static final long serialVersionUID = -1804843924223772132L;

  /** The DataType for ScoreProviderAction */
  public static final DataType DATA_TYPE = new DataType(ScoreProviderAction.class);

  /**
   * Bundle used to localize the stored name and description; the stored values are used as keys
   * into it.
   */
  public static final String RESOURCE_BUNDLE = "score_provider_action";

  /**
   * Default constructor for ScoreProviderAction
   */
  public ScoreProviderAction()
  {
    _bbAttributes.setString("name", null);
    _bbAttributes.setString("description", null);
    _bbAttributes.setString("actionUrl", null);
    // An action belongs to no provider until scoreProviderId is set.
    _bbAttributes.setId("scoreProviderId", Id.UNSET_ID);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Sets the action name.
   *
   * @param name
   *          the action name
   */
  public void setName(String name)
  {
    _bbAttributes.setString("name", name);
  }

  /**
   * Returns the action name as stored.
   *
   * @return the action name
   */
  public String getPersistentName()
  {
    // The raw key, as opposed to getName, which returns the localized text.
    return _bbAttributes.getSafeString("name");
  }

  /**
   * Returns the localized action name.
   *
   * @return the action name
   */
  public String getName()
  {
    // The stored name is a bundle key, not display text.
    return LocalizationUtil.getBundleString(ScoreProviderAction.RESOURCE_BUNDLE, getPersistentName());
  }

  /**
   * Sets the description of this action.
   *
   * @param desc
   *          the description
   */
  public void setDescription(String desc)
  {
    _bbAttributes.setString("description", desc);
  }

  /**
   * Returns the description of this action as stored.
   *
   * @return the description
   */
  public String getPersistentDescription()
  {
    return _bbAttributes.getSafeString("description");
  }

  /**
   * Returns the localized description of this action.
   *
   * @return the description
   */
  public String getDescription()
  {
    // Like getName, the stored description is treated as a bundle key.
    return LocalizationUtil.getBundleString(ScoreProviderAction.RESOURCE_BUNDLE, getPersistentDescription());
  }

  /**
   * Sets the action URL, including all parameters in the query string.
   *
   * @param url
   *          the action URL
   */
  public void setActionUrl(String url)
  {
    _bbAttributes.setString("actionUrl", url);
  }

  /**
   * Returns the action URL
   *
   * @return the action URL.
   */
  public String getActionUrl()
  {
    return _bbAttributes.getSafeString("actionUrl");
  }

}
