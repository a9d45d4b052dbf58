/*
 * Carries one documentation reference for a data integration: the URL, title and description are
 * fixed by the constructor and read back through getters, with no setters and no null checks.
 */
package blackboard.platform.dataintegration;

import blackboard.platform.api.PublicAPI;

/**
 * <p>
 * Describes documentation related to a {@link DataIntegration}.
 * </p>
 */
@PublicAPI
public class DataIntegrationDocument
{

  private String _url;
  private String _title;
  private String _description;

  public DataIntegrationDocument(String url, String title, String description)
  {
    _url = url;
    _title = title;
    _description = description;
  }

  public String getUrl()
  {
    return _url;
  }

  public String getTitle()
  {
    return _title;
  }

  public String getDescription()
  {
    return _description;
  }
}
