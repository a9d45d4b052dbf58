/*
 * Carries an announcement's external id, title, body, start date and permanence flag as plain
 * mutable properties for exchange between systems.
 */
package blackboard.platform.integration.exchange;

import blackboard.platform.api.PublicAPI;

import java.util.Date;

@PublicAPI
public class AnnouncementXO 
{
  
  private long _extAnnouncementId;
  private String _title;
  private String _body;
  private Date _startDate;
  private boolean _isPermanent;
  
  public void setExtAnnouncementId(long extAnnouncementId)
  {
    _extAnnouncementId = extAnnouncementId;
  }
  
  public long getExtAnnouncementId()
  {
    return _extAnnouncementId;
  }
  
  public String getBody() 
  {
    return _body;
  }
  
  public void setBody(String body) 
  {
    this._body = body;
  }
  
  /**
   * Returns a copy, so callers cannot change the stored date; it throws NullPointerException if no
   * start date has been set.
   */
  public Date getStartDate() 
  {
    return new Date(_startDate.getTime());
  }
  
  /**
   * Stores a copy so later changes to the caller's Date do not reach this object; a null argument
   * throws NullPointerException.
   */
  public void setStartDate(Date startDate) 
  {
    this._startDate = new Date(startDate.getTime());
  }
  
  public String getTitle() 
  {
    return _title;
  }
  
  public void setTitle(String title) 
  {
    this._title = title;
  }
  
  public boolean isPermanent()
  {
    return _isPermanent;
  }
  
  public void setPermanent(boolean isPermanent)
  {
    _isPermanent = isPermanent;
  }
  
}
