/*
 * Holds one external course record per user: title, URL, start and end dates, a description and a
 * hidden flag. It is mapped to the external_courses table through the column annotations on its
 * private fields. Both constructors leave the end date and description null and the record not
 * hidden.
 */
package blackboard.data.course;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

@Table("external_courses")
public class ExternalCourse extends AbstractIdentifiable
{
  /** Default constructor */
  public ExternalCourse()
  {
    // The user is Id.UNSET_ID rather than null until one is assigned through setUserId.
    _userId = Id.UNSET_ID;
    _title = null;
    _url = null;
    _startDate = null;
    _endDate = null;
    _description = null;
    _isHidden = false;
  }
  
  /**
   * Creator convenience constructor
   * @param userId
   * @param title
   * @param url
   * @param startDate
   */
  public ExternalCourse(Id userId, String title, String url, Calendar startDate)
  {
    // Only user, title, URL and start date come from the arguments; the end date and description
    // must be set later through their setters.
    _userId = userId;
    _title = title;
    _url = url;
    _startDate = startDate;
    _endDate = null;
    _description = null;
    _isHidden =false;
  }

  public Id getUserId(){
  	return _userId;
  }
  
  public void setUserId(Id userId){
  	this._userId = userId;
  }
  
  public String getTitle(){
  	return _title;
  }
  
  public void setTitle(String title)
  {
	  this._title = title;
  }

  public String getUrl(){
  	return _url;
  }
  
  public void setUrl(String url){
  	this._url = url;
  }

  public Calendar getStartDate(){
  	return _startDate;
  }
  
  public void setStartDate(Calendar startDate){
  	this._startDate = startDate;
  }

  public Calendar getEndDate(){
  	return _endDate;
  }
  
  public void setEndDate(Calendar endDate){
  	this._endDate = endDate;
  }

  public String getDescription(){
  	return _description;
  }
  
  public void setDescription(String description){
  	this._description = description;
  }
  
  public boolean getIsHidden(){
	return _isHidden;
  }
  
  public void setIsHidden(boolean isHidden){
	this._isHidden = isHidden;
  }

/**
 * The owning user's key is stored in users_pk1, and RefersTo ties that column to User.
 */
@Column("users_pk1")
@RefersTo(User.class)	
private Id _userId;

/**
 * Title and description are flagged multiByte; the URL column is not.
 */
@Column(value = "title", multiByte = true)
private String _title;

@Column("url")
private String _url;

@Column("start_date")
private Calendar _startDate;

@Column("end_date")
private Calendar _endDate;

@Column(value = "description", multiByte = true)
private String _description;

@Column("is_hidden")
private boolean _isHidden;

/**
 * The DataType is built from this class.
 */
public static final DataType DATA_TYPE = new DataType(ExternalCourse.class);

}
