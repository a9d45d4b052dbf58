/*
 * Declares the attribute keys that UserInfo uses to store and fetch each personal field in its
 * attribute map. UserInfo's constructor sets every key here to null, and each getter and setter
 * passes its matching key.
 */
package blackboard.data.user;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

/**
 * The UserInfoDef API class documents the person 
 * information fields for {@link blackboard.data.user.User User}
 * objects.
 */
@PublicAPI
public interface UserInfoDef extends BbObjectDef
{
  /**
   * Title, given, middle, family and other name, and suffix are the six values that
   * UserInfo.formatName hands to BbLocale.formatName.
   */
  public static final String TITLE = "Title";
  public static final String GIVEN_NAME = "GivenName";
  public static final String MIDDLE_NAME = "MiddleName";
  public static final String FAMILY_NAME = "FamilyName";
  public static final String OTHER_NAME = "OtherName";
  public static final String SUFFIX = "Suffix";
  /**
   * The value is Email, not EmailAddress. UserColumnMapping maps the email column to this same
   * string, so changing only one side makes getColumnMappingByUserDef throw
   * IllegalArgumentException.
   */
  public static final String EMAIL_ADDRESS = "Email";
  public static final String JOB_TITLE = "JobTitle";
  public static final String DEPARTMENT = "Department";
  public static final String COMPANY = "Company";
  public static final String STREET_1 = "Street1";
  public static final String STREET_2 = "Street2";
  public static final String CITY = "City";
  public static final String STATE = "State";
  public static final String ZIP_CODE = "ZipCode";
  public static final String COUNTRY = "Country";
  public static final String BUSINESS_PHONE_1 = "BusinessPhone1";
  public static final String BUSINESS_PHONE_2 = "BusinessPhone2";
  public static final String HOME_PHONE_1 = "HomePhone1";
  public static final String HOME_PHONE_2 = "HomePhone2";
  public static final String MOBILE_PHONE = "MobilePhone";
  public static final String BUSINESS_FAX = "BusinessFax";
  public static final String HOME_FAX = "HomeFax";
  public static final String WEB_PAGE = "WebPage";
}
