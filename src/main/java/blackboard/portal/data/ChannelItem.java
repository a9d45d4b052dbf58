/*
 * One entry in a channel's item list: a title, link URL, description, search field and the id of
 * the owning channel, each under a named key in the inherited attribute store. The constructor
 * seeds the text values with null and the channel id with Id.UNSET_ID. getChannelId therefore
 * returns the unset id until setChannelId is called.
 */
package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class ChannelItem extends BbObject
{
  private static final long serialVersionUID = 7087588699504046400L;
  public static final DataType DATA_TYPE = new DataType(ChannelItem.class);

  public ChannelItem()
  {
    _bbAttributes.setId("ChannelId", Id.UNSET_ID);
    _bbAttributes.setString("Description", null);
    _bbAttributes.setString("SearchField", null);
    _bbAttributes.setString("Title", null);
    _bbAttributes.setString("Url", null);
  }

  public String getTitle()
  {
    return _bbAttributes.getSafeString("Title");
  }

  public void setTitle(String strTitle)
  {
    _bbAttributes.setString("Title", strTitle);
  }

  public String getUrl()
  {
    return _bbAttributes.getSafeString("Url");
  }

  public void setUrl(String strUrl)
  {
    _bbAttributes.setString("Url", strUrl);
  }

  public String getDescription()
  {
    return _bbAttributes.getSafeString("Description");
  }

  public void setDescription(String strDescription)
  {
    _bbAttributes.setString("Description", strDescription);
  }

  public String getSearchField()
  {
    return _bbAttributes.getSafeString("SearchField");
  }

  public void setSearchField(String strSearchField)
  {
    _bbAttributes.setString("SearchField", strSearchField);
  }

  public Id getChannelId()
  {
    return _bbAttributes.getSafeId("ChannelId");
  }

  /**
   * Neither this class nor Channel keeps this id in step with the Channel's own item list.
   */
  public void setChannelId(Id iChannelId)
  {
    _bbAttributes.setId("ChannelId", iChannelId);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
