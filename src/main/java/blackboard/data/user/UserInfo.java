package blackboard.data.user;

import blackboard.data.AttributePermission;
import blackboard.data.BbObject;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.validation.constraints.Length;

/**
 * The UserInfo API class holds personal information for {@link blackboard.data.user.User User}
 * objects.
 * 
 */
@PublicAPI
public abstract class UserInfo extends BbObject
{
  private static final long serialVersionUID = 4216323194162604172L;
  protected AttributePermission _getPersonalInfo;
  protected AttributePermission _setPersonalInfo;
  /**
   * This is package-private and false by default, so every get/set permission check below does
   * nothing unless code in this package turns it on.
   */
  boolean _checkPerms = false;
  
  public UserInfo() 
  {
    super();
    // One "User.PersonalInfo" permission name covers all personal fields, with separate get and
    // set actions. Both are built per instance.
    _getPersonalInfo = new AttributePermission("User.PersonalInfo", "get");
    _setPersonalInfo = new AttributePermission("User.PersonalInfo", "set");
    
    // initialize private data attributes
    _bbAttributes.setString(UserInfoDef.TITLE, null);
    // Every personal-info key is created here with a null value, so each attribute exists in
    // _bbAttributes before any setter runs.
    _bbAttributes.setString(UserInfoDef.GIVEN_NAME, null);
    _bbAttributes.setString(UserInfoDef.MIDDLE_NAME, null);
    _bbAttributes.setString(UserInfoDef.FAMILY_NAME, null);
    _bbAttributes.setString(UserInfoDef.OTHER_NAME, null);
    _bbAttributes.setString(UserInfoDef.SUFFIX, null);
    _bbAttributes.setString(UserInfoDef.EMAIL_ADDRESS, null);
    _bbAttributes.setString(UserInfoDef.JOB_TITLE, null);
    _bbAttributes.setString(UserInfoDef.DEPARTMENT, null);
    _bbAttributes.setString(UserInfoDef.COMPANY, null);
    _bbAttributes.setString(UserInfoDef.STREET_1, null);
    _bbAttributes.setString(UserInfoDef.STREET_2, null);
    _bbAttributes.setString(UserInfoDef.CITY, null);
    _bbAttributes.setString(UserInfoDef.STATE, null);
    _bbAttributes.setString(UserInfoDef.ZIP_CODE, null);
    _bbAttributes.setString(UserInfoDef.COUNTRY, null);
    _bbAttributes.setString(UserInfoDef.BUSINESS_PHONE_1, null);
    _bbAttributes.setString(UserInfoDef.BUSINESS_PHONE_2, null);
    _bbAttributes.setString(UserInfoDef.HOME_PHONE_1, null);
    _bbAttributes.setString(UserInfoDef.HOME_PHONE_2, null);
    _bbAttributes.setString(UserInfoDef.MOBILE_PHONE, null);
    _bbAttributes.setString(UserInfoDef.BUSINESS_FAX, null);
    _bbAttributes.setString(UserInfoDef.HOME_FAX, null);
    _bbAttributes.setString(UserInfoDef.WEB_PAGE, null);
  }

  private void checkGetPermission()
  {
    // The check runs only when _checkPerms is set; otherwise reads are unrestricted.
    if( _checkPerms )
      SecurityUtil.checkPermission( _getPersonalInfo );
  }
  
  private void checkSetPermission()
  {
    if( _checkPerms )
      SecurityUtil.checkPermission( _setPersonalInfo );
  }
 
  /**
   * The length limit sits on the getter, so validation reads it from there. Name, email, job,
   * company, street and web page fields allow 100 characters; city, state, zip, country, phone and
   * fax fields allow 50.
   */
  @Length(max=100,message="user.column.title.length")
  public String getTitle()
  {
    checkGetPermission();
    
    return _bbAttributes.getSafeString(UserInfoDef.TITLE);
  }

  /**
   * Sets title.
   * Title prefixes things like Mr., Mrs., Dr. etc. 
   * 
   * @param strTitle Value of title.
   */
  public void setTitle(String strTitle)
  {
    // The permission check comes before the write, so if it throws, the stored value stays
    // unchanged. Every setter below follows this order.
    checkSetPermission();
    
    _bbAttributes.setString(UserInfoDef.TITLE, strTitle);
  }

  @Length(max=100,message="user.column.givenname.length")
  public String getGivenName()
  {
    checkGetPermission();
    
    return _bbAttributes.getSafeString(UserInfoDef.GIVEN_NAME);
  }

  /**
   * Sets first/given name. 
   * 
   * @param strGivenName Value of first name.
   */
  public void setGivenName(String strGivenName)
  {
    checkSetPermission();
    
    _bbAttributes.setString(UserInfoDef.GIVEN_NAME, strGivenName);
  }

  @Length(max=100,message="user.column.middlename.length")
  public String getMiddleName()
  {
    checkGetPermission();
    
    return _bbAttributes.getSafeString(UserInfoDef.MIDDLE_NAME);
  }

  /**
   * Sets middle name. 
   * 
   * @param strMiddleName Value of the middle name.
   */
  public void setMiddleName(String strMiddleName)
  {
    checkSetPermission();
    
    _bbAttributes.setString(UserInfoDef.MIDDLE_NAME, strMiddleName);
  }

  @Length(max=100,message="user.column.familyname.length")
  public String getFamilyName()
  {
    checkGetPermission();
    
    return _bbAttributes.getSafeString(UserInfoDef.FAMILY_NAME);
  }

  /**
   * Sets last/family name. 
   * 
   * @param strFamilyName Value of last name.
   */
  public void setFamilyName(String strFamilyName)
  {
    checkSetPermission();
    
    _bbAttributes.setString(UserInfoDef.FAMILY_NAME, strFamilyName);
  }

  @Length(max=100,message="user.column.othername.length")
  public String getOtherName()
  {
    checkGetPermission();
    
    return _bbAttributes.getSafeString(UserInfoDef.OTHER_NAME);
  }

  /**
   * Sets other name. 
   * 
   * @param strOtherName Value of the other name.
   */
  public void setOtherName(String strOtherName)
  {
    checkSetPermission();
    
    _bbAttributes.setString(UserInfoDef.OTHER_NAME, strOtherName);
  }

  @Length(max=100,message="user.column.suffix.length")
  public String getSuffix()
  {
    checkGetPermission();
    
    return _bbAttributes.getSafeString(UserInfoDef.SUFFIX);
  }

  /**
   * Sets suffix. 
   * Suffix is the portion of a proper noun after the last name, like the Roman numerals
   * of an inherited name.
   * 
   * @param strSuffix Value of the suffix.
   */
  public void setSuffix(String strSuffix)
  {
    checkSetPermission();
    
    _bbAttributes.setString(UserInfoDef.SUFFIX, strSuffix);
  }

  @Length(max=100,message="user.column.email.length")
  public String getEmailAddress()
  {
    checkGetPermission();
    
    return _bbAttributes.getSafeString(UserInfoDef.EMAIL_ADDRESS);
  }

  /**
   * Sets email address. 
   * 
   * @param strEmailAddress Value of email address.
   */
  public void setEmailAddress(String strEmailAddress)
  {
    checkSetPermission();
    
    _bbAttributes.setString(UserInfoDef.EMAIL_ADDRESS, strEmailAddress);
  }

  @Length(max=100,message="user.column.jobtitle.length")
  public String getJobTitle()
  {
    checkGetPermission();
    
    return _bbAttributes.getSafeString(UserInfoDef.JOB_TITLE);
  }

  /**
   * Sets job title. 
   * 
   * @param strJobTitle Value of the job title.
   */
  public void setJobTitle(String strJobTitle)
  {
    checkSetPermission();
    
    _bbAttributes.setString(UserInfoDef.JOB_TITLE, strJobTitle);
  }

  @Length(max=100,message="user.column.department.length")
  public String getDepartment()
  {
    checkGetPermission();
    
    return _bbAttributes.getSafeString(UserInfoDef.DEPARTMENT);
  }

  /**
   * Sets department. 
   * 
   * @param strDepartment Value of department.
   */
  public void setDepartment(String strDepartment)
  {
    checkSetPermission();
    
    _bbAttributes.setString(UserInfoDef.DEPARTMENT, strDepartment);
  }

  @Length(max=100,message="user.column.company.length")
  public String getCompany()
  {
    checkGetPermission();
    
    return _bbAttributes.getSafeString(UserInfoDef.COMPANY);
  }

  /**
   * Sets company. 
   * 
   * @param strCompany Value of company name.
   */
  public void setCompany(String strCompany)
  {
    checkSetPermission();
    
    _bbAttributes.setString(UserInfoDef.COMPANY, strCompany);
  }

  @Length(max=100,message="user.column.street1.length")
  public String getStreet1()
  {
    checkGetPermission();
    
    return _bbAttributes.getSafeString(UserInfoDef.STREET_1);
  }

  /**
   * Sets street address part 1 of 2. When the address values are
   * displayed, part 2 will be displayed below part 1 to create
   * the complete struture of the address. 
   * 
   * @param strStreet1 Value of the street address part 1 of 2.
   */
  public void setStreet1(String strStreet1)
  {
    checkSetPermission();
    
    _bbAttributes.setString(UserInfoDef.STREET_1, strStreet1);
  }

  @Length(max=100,message="user.column.street2.length")
  public String getStreet2()
  {
    checkGetPermission();
    
    return _bbAttributes.getSafeString(UserInfoDef.STREET_2);
  }

  /**
   * Sets the street address part 2 of 2. When the address value is
   * displayed, this value will be displayed below part 1 to create
   * the complete struture of the address. 
   * 
   * @param strStreet2 Contact street address part 2 of 2.
   */
  public void setStreet2(String strStreet2)
  {
    checkSetPermission();
    
    _bbAttributes.setString(UserInfoDef.STREET_2, strStreet2);
  }

  @Length(max=50,message="user.column.city.length")
  public String getCity()
  {
    checkGetPermission();
    
    return _bbAttributes.getSafeString(UserInfoDef.CITY);
  }

  /**
   * Sets city. 
   * 
   * @param strCity Value of city name.
   */
  public void setCity(String strCity)
  {
    checkSetPermission();
    
    _bbAttributes.setString(UserInfoDef.CITY, strCity);
  }

  @Length(max=50,message="user.column.state.length")
  public String getState()
  {
    checkGetPermission();
    
    return _bbAttributes.getSafeString(UserInfoDef.STATE);
  }

  /**
   * Sets state. 
   * 
   * @param strState Value of state name.
   */
  public void setState(String strState)
  {
    checkSetPermission();
    
    _bbAttributes.setString(UserInfoDef.STATE, strState);
  }

  @Length(max=50,message="user.column.zipcode.length")
  public String getZipCode()
  {
    checkGetPermission();
    
    return _bbAttributes.getSafeString(UserInfoDef.ZIP_CODE);
  }

  /**
   * Sets zip code. 
   * 
   * @param strZipCode Value of the zip code.
   */
  public void setZipCode(String strZipCode)
  {
    checkSetPermission();
    
    _bbAttributes.setString(UserInfoDef.ZIP_CODE, strZipCode);
  }

  @Length(max=50,message="user.column.country.length")
  public String getCountry()
  {
    checkGetPermission();
    
    return _bbAttributes.getSafeString(UserInfoDef.COUNTRY);
  }

  /**
   * Sets country name. 
   * 
   * @param strCountry Value of the country name.
   */
  public void setCountry(String strCountry)
  {
    checkSetPermission();
    
    _bbAttributes.setString(UserInfoDef.COUNTRY, strCountry);
  }

  @Length(max=50,message="user.column.businessphone1.length")
  public String getBusinessPhone1()
  {
    checkGetPermission();
    
    return _bbAttributes.getSafeString(UserInfoDef.BUSINESS_PHONE_1);
  }

  /**
   * Sets business phone 1. 
   * 
   * @param strBusinessPhone1 Value of business phone.
   */
  public void setBusinessPhone1(String strBusinessPhone1)
  {
    checkSetPermission();
    
    _bbAttributes.setString(UserInfoDef.BUSINESS_PHONE_1, strBusinessPhone1);
  }

  @Length(max=50,message="user.column.businessphone2.length")
  public String getBusinessPhone2()
  {
    checkGetPermission();
    
    return _bbAttributes.getSafeString(UserInfoDef.BUSINESS_PHONE_2);
  }

  /**
   * Sets business phone 2. 
   * 
   * @param strBusinessPhone2 Value of business phone.
   */
  public void setBusinessPhone2(String strBusinessPhone2)
  {
    checkSetPermission();
    
    _bbAttributes.setString(UserInfoDef.BUSINESS_PHONE_2, strBusinessPhone2);
  }

  @Length(max=50,message="user.column.homephone1.length")
  public String getHomePhone1()
  {
    checkGetPermission();
    
    return _bbAttributes.getSafeString(UserInfoDef.HOME_PHONE_1);
  }

  /**
   * Sets home phone 1. 
   * 
   * @param strHomePhone1 Value of home phone.
   */
  public void setHomePhone1(String strHomePhone1)
  {
    checkSetPermission();
    
    _bbAttributes.setString(UserInfoDef.HOME_PHONE_1, strHomePhone1);
  }

  @Length(max=50,message="user.column.homephone2.length")
  public String getHomePhone2()
  {
    checkGetPermission();
    
    return _bbAttributes.getSafeString(UserInfoDef.HOME_PHONE_2);
  }

  /**
   * Sets home phone 2. 
   * 
   * @param strHomePhone2 Value of home phone.
   */
  public void setHomePhone2(String strHomePhone2)
  {
    checkSetPermission();
    
    _bbAttributes.setString(UserInfoDef.HOME_PHONE_2, strHomePhone2);
  }

  @Length(max=50,message="user.column.mobilephone.length")
  public String getMobilePhone()
  {
    checkGetPermission();
    
    return _bbAttributes.getSafeString(UserInfoDef.MOBILE_PHONE);
  }

  /**
   * Sets mobile/cell phone. 
   * 
   * @param strMobilePhone Value of mobile phone.
   */
  public void setMobilePhone(String strMobilePhone)
  {
    checkSetPermission();
    
    _bbAttributes.setString(UserInfoDef.MOBILE_PHONE, strMobilePhone);
  }

  @Length(max=50,message="user.column.businessfax.length")
  public String getBusinessFax()
  {
    checkGetPermission();
    
    return _bbAttributes.getSafeString(UserInfoDef.BUSINESS_FAX);
  }

  /**
   * Sets business fax. 
   * 
   * @param strBusinessFax Value of business fax number.
   */
  public void setBusinessFax(String strBusinessFax)
  {
    checkSetPermission();
    
    _bbAttributes.setString(UserInfoDef.BUSINESS_FAX, strBusinessFax);
  }

  @Length(max=50,message="user.column.homefax.length")
  public String getHomeFax()
  {
    checkGetPermission();
    
    return _bbAttributes.getSafeString(UserInfoDef.HOME_FAX);
  }

  /**
   * Sets home fax. 
   * 
   * @param strHomeFax Value of home fax.
   */
  public void setHomeFax(String strHomeFax)
  {
    checkSetPermission();
    
    _bbAttributes.setString(UserInfoDef.HOME_FAX, strHomeFax);
  }

  @Length(max=100,message="user.column.webpage.length")
  public String getWebPage()
  {
    checkGetPermission();
    
    return _bbAttributes.getSafeString(UserInfoDef.WEB_PAGE);
  }

  /**
   * Sets personal web page URL.
   * 
   * @param strWebPage Value of personal web page URL.
   */
  public void setWebPage(String strWebPage)
  {
    checkSetPermission();
    
    _bbAttributes.setString(UserInfoDef.WEB_PAGE, strWebPage);
  }

  /**
   * Formats the name, which includes Title, Given, Middle, Family, OtherName, and Suffix,
   * based on given locale and/or customized parameters.
   *
   * @param locale BbLocale for the user.
   * @param nameStyle BbLocale.Name.
   *
   * @return name formatted string.
   */
  public String formatName(BbLocale locale, BbLocale.Name nameStyle) 
  {
    // One permission check covers all six name parts. The attributes are then read directly rather
    // than through the getters, so the check is not repeated.
    checkGetPermission();
    
    // Argument order is given, middle, family, title, other, suffix, which is not the order the
    // fields are declared in. A null locale fails here with a NullPointerException.
    return locale.formatName(_bbAttributes.getSafeString(UserInfoDef.GIVEN_NAME),
                             _bbAttributes.getSafeString(UserInfoDef.MIDDLE_NAME),
                             _bbAttributes.getSafeString(UserInfoDef.FAMILY_NAME),
                             _bbAttributes.getSafeString(UserInfoDef.TITLE),
                             _bbAttributes.getSafeString(UserInfoDef.OTHER_NAME),
                             _bbAttributes.getSafeString(UserInfoDef.SUFFIX),
                             nameStyle);
  }
}
