package blackboard.data.user;

import blackboard.util.StringUtil;

/**
 * Each constant is named after a users table column and carries the matching UserDef or
 * UserInfoDef attribute string. Example: firstname maps to "GivenName", which is
 * UserInfoDef.GIVEN_NAME.
 */
public enum UserColumnMapping {
	address_ind("ShowAddressInfo"),
	available_ind("IsAvailable"),
	b_fax("BusinessFax"),
	b_phone_1("BusinessPhone1"),
	b_phone_2("BusinessPhone2"),
	batch_uid("BatchUid"),
	birthdate("BirthDate"),
	cdromdrive_mac("CDRomDriveMac"),
	cdromdrive_pc("CDRomDrivePC"),
	city("City"),
	cld_avatar_url("CloudAvatarURL"),
	cld_id("CloudId"),
	company("Company"),
	country("Country"),
	data_src_pk1("DataSourceId"),
	department("Department"),
	dtcreated("createdDate"),
	dtmodified("modifiedDate"),
	educ_level("EducationLevel"),
	email("Email"),
	email_ind("ShowEmailInfo"),
	firstname("GivenName"),
	gender("Gender"),
	h_fax("HomeFax"),
	h_phone_1("HomePhone1"),
	h_phone_2("HomePhone2"),
	institution_roles_pk1("PortalRoleId"),
	job_title("JobTitle"),
	last_login_date("LastLoginDate"),
	lastname("FamilyName"),
	locale("Locale"),
	m_phone("MobilePhone"),
	middlename("MiddleName"),
	othername("OtherName"),
	passwd("Password"),
	phone_ind("ShowAddContactInfo"),
	/**
	 * The primary key column maps to "id", not to a UserDef constant.
	 */
	pk1("id"),
	public_ind("IsInfoPublic"),
	row_status("RowStatus"),
	settings("Settings"),
	state("State"),
	street_1("Street1"),
	street_2("Street2"),
	student_id("StudentId"),
	suffix("Suffix"),
	system_role("SystemRole"),
	title("Title"),
	user_id("UserName"),
	uuid("Uuid"),
	webpage("WebPage"),
	work_ind("ShowWorkInfo"),
	zip_code("ZipCode"),
	/**
	 * These two come after the alphabetical run, so anything relying on ordinal() or values()
	 * order sees them last.
	 */
	calendar_type("CalendarType"),
	week_first_day("WeekFirstDay");
	
	private final String _userDef;
	
	private UserColumnMapping(String userDef) {
		_userDef = userDef;
	}
	
	/**
	 * Gets the UserDef string that corresponds to this UserColumnMapping
	 * @return The {@link UserDef}.<var>FIELD_NAME</var> string for this UserColumnMapping
	 */
	public String getUserDefString() {
		return _userDef;
	}
	
	/**
	 * <p>Gets the UserColumnMapping which corresponds to the given UserDef string</p>
	 *  
	 * @param userDefString The string representation of a UserDef {@code FIELD_NAME} variable,
	 * such as {@link UserDef#USER_NAME} or {@link UserDef#BIRTH_DATE}
	 * 
	 * @return The UserColumnMapping instance which corresponds to the given {@code userDefString}
	 * 
	 * @throws IllegalArgumentException Thrown when no UserColumnMapping exists corresponding
	 * to the given {@code userDefString}
	 */
	public static UserColumnMapping getColumnMappingByUserDef(String userDefString) throws IllegalArgumentException {
		// This is a linear scan over every constant. Since each string appears once, the first
		// match is the only match.
		for(UserColumnMapping userColumn : values()) {
			if(StringUtil.isEqual(userColumn.getUserDefString(), userDefString)) {
				return userColumn;
			}
		}
		
		String msg = "No UserColumnMapping exists for the given UserDef string: \"%s\"";
		// No match, including a string with no entry such as "CardNumber", ends in this exception
		// rather than a null return.
		throw new IllegalArgumentException(String.format(
				"No UserColumnMapping exists for the given UserDef string: \"%s\"", userDefString));
	}
}
