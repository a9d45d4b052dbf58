/*
 * A portal channel record whose values live under named keys in the inherited attribute store:
 * URLs, descriptive text, the update schedule, the owning plug-in and a list of channel items. The
 * constructor seeds every key with a default. getTitle passes the stored title through the
 * plug-in's localization bundle when the channel belongs to a localized plug-in.
 * getPersistentTitle always returns the stored text.
 */
package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;

import java.util.Calendar;
import java.util.List;

public class Channel extends BbObject
{
  private static final long serialVersionUID = -2982204181418620200L;
  public static final DataType DATA_TYPE = new DataType(Channel.class);

  public Channel()
  {
    _bbAttributes.setString("ChannelUrl", null);
    _bbAttributes.setObject("ChannelItems");
    _bbAttributes.setString("DataUrl", null);
    _bbAttributes.setString("Description", null);
    // ExtRef defaults to the current time in milliseconds written as decimal text. Two channels
    // built in the same millisecond therefore get the same value.
    _bbAttributes.setString("ExtRef", String.valueOf(System.currentTimeMillis()));
    _bbAttributes.setString("ImageUrl", null);
    _bbAttributes.setCalendar("LastUpdated", null);
    // The plug-in id starts as Id.UNSET_ID rather than null, and getTitle tests for that value.
    _bbAttributes.setId("PlugInId", Id.UNSET_ID);
    _bbAttributes.setString("Title", null);
    _bbAttributes.setInteger("UpdateFrequency", 12);
  }

  public Id getPlugInId()
  {
    return _bbAttributes.getSafeId("PlugInId");
  }

  public void setPlugInId(Id id)
  {
    _bbAttributes.setId("PlugInId", id);
  }

  public String getExtRef()
  {
    return _bbAttributes.getSafeString("ExtRef");
  }

  public void setExtRef(String sExtRef)
  {
    _bbAttributes.setString("ExtRef", sExtRef);
  }

  public String getTitle()
  {
    Id plugInId = getPlugInId();
    // This compares by reference against the UNSET_ID constant that the constructor sets.
    if (plugInId != Id.UNSET_ID)
    {
      PlugInManager plgMgr = PlugInManagerFactory.getInstance();
      if (plgMgr.isPlugInLocalized(plugInId))
      {
        // The stored title serves as a key into the plug-in's "common" bundle, so it must match a
        // key there.
        return LocalizationUtil.getBundleString("common", getPersistentTitle(), plugInId);
      }
    }

    return getPersistentTitle();
  }

  public String getPersistentTitle()
  {
    return _bbAttributes.getSafeString("Title");
  }

  public void setTitle(String strTitle)
  {
    _bbAttributes.setString("Title", strTitle);
  }

  public String getDescription()
  {
    return _bbAttributes.getSafeString("Description");
  }

  public void setDescription(String strDescription)
  {
    _bbAttributes.setString("Description", strDescription);
  }

  public String getImageUrl()
  {
    return _bbAttributes.getSafeString("ImageUrl");
  }

  public void setImageUrl(String strImageUrl)
  {
    _bbAttributes.setString("ImageUrl", strImageUrl);
  }

  public String getChannelUrl()
  {
    return _bbAttributes.getSafeString("ChannelUrl");
  }

  public void setChannelUrl(String strChannelUrl)
  {
    _bbAttributes.setString("ChannelUrl", strChannelUrl);
  }

  public String getDataUrl()
  {
    return _bbAttributes.getSafeString("DataUrl");
  }

  public void setDataUrl(String strDataUrl)
  {
    _bbAttributes.setString("DataUrl", strDataUrl);
  }

  public Calendar getLastUpdated()
  {
    return _bbAttributes.getCalendar("LastUpdated");
  }

  public void setLastUpdated(Calendar cLastUpdated)
  {
    _bbAttributes.setCalendar("LastUpdated", cLastUpdated);
  }

  public int getUpdateFrequency()
  {
    return _bbAttributes.getSafeInteger("UpdateFrequency");
  }

  public void setUpdateFrequency(int nUpdateFrequency)
  {
    _bbAttributes.setInteger("UpdateFrequency", nUpdateFrequency);
  }

  public List<ChannelItem> getChannelItems()
  {
    // At runtime only the List type is checked, not the element type. A list holding other objects
    // fails with ClassCastException where its items are read.
    return (List<ChannelItem>)_bbAttributes.getObject("ChannelItems");
  }

  public void setChannelItems(List<ChannelItem> cilChannelItemList)
  {
    _bbAttributes.setObject("ChannelItems", cilChannelItemList);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
