package blackboard.data.user;

import blackboard.platform.api.PublicAPI;

/**
 * <p>The UserDef API class documents the fields of a 
 * {@link blackboard.data.user.User User} object.</p>
 */
@PublicAPI
public interface UserDef extends UserInfoDef {

	/**
	 * Reference to the batch_uid column of the {@code users} database table.
	 */
	public static final String BATCH_UID = "BatchUid";

  /**
   * Reference to the birthdate column of the {@code users} database table.
   */
	public static final String BIRTH_DATE = "BirthDate";

	/**
	 * CARD_NUMBER, INSTITUTION_ROLE, PORTAL_ROLE and REGISTRY have no UserColumnMapping entry, so
	 * UserColumnMapping.getColumnMappingByUserDef throws for them.
	 */
	public static final String CARD_NUMBER = "CardNumber";

  /**
   * Reference to the cdromdrive_mac column of the {@code users} database table.
   */
	public static final String CD_ROM_DRIVE_MAC = "CDRomDriveMac";

  /**
   * Reference to the cdromdrive_pc column of the {@code users} database table.
   */
	public static final String CD_ROM_DRIVE_PC = "CDRomDrivePC";

  /**
   * Reference to the data_src_pk1 column of the {@code users} database table.
   */
	public static final String DATA_SOURCE_ID = "DataSourceId";

  /**
   * Reference to the educ_level column of the {@code users} database table.
   */
	public static final String EDUCATION_LEVEL = "EducationLevel";

  /**
   * Reference to the gender column of the {@code users} database table.
   */
	public static final String GENDER = "Gender";

	public static final String INSTITUTION_ROLE = "InstitutionRole";

  /**
   * Reference to the available_ind column of the {@code users} database table.
   */
	public static final String IS_AVAILABLE = "IsAvailable";

  /**
   * Reference to the public_ind column of the {@code users} database table.
   */
	public static final String IS_INFO_PUBLIC = "IsInfoPublic";

  /**
   * Reference to the last_login_date column of the {@code users} database table.
   */
	public static final String LAST_LOGIN_DATE = "LastLoginDate";

  /**
   * Reference to the locale column of the {@code users} database table.
   */
	public static final String LOCALE = "Locale";

  /**
   * Reference to the passwd column of the {@code users} database table.
   */
	public static final String PASSWORD = "Password";

	/**
	 * "PortalRole" is distinct from PORTAL_ROLE_ID; only the Id form maps to
	 * institution_roles_pk1.
	 */
	public static final String PORTAL_ROLE = "PortalRole";

  /**
   * Reference to the institution_roles_pk1 column of the {@code users} database table.
   */
	public static final String PORTAL_ROLE_ID = "PortalRoleId";

	public static final String REGISTRY = "Registry";

  /**
   * Reference to the row_status column of the {@code users} database table.
   */
	public static final String ROW_STATUS = "RowStatus";

  /**
   * Reference to the settings column of the {@code users} database table.
   */
	public static final String SETTINGS = "Settings";

  /**
   * Reference to the phone_ind column of the {@code users} database table.
   */
	public static final String SHOW_ADD_CONTACT_INFO = "ShowAddContactInfo";

  /**
   * Reference to the address_ind column of the {@code users} database table.
   */
	public static final String SHOW_ADDRESS_INFO = "ShowAddressInfo";

  /**
   * Reference to the email_ind column of the {@code users} database table.
   */
	public static final String SHOW_EMAIL_INFO = "ShowEmailInfo";

  /**
   * Reference to the work_ind column of the {@code users} database table.
   */
	public static final String SHOW_WORK_INFO = "ShowWorkInfo";

  /**
   * Reference to the student_id column of the {@code users} database table.
   */
	public static final String STUDENT_ID = "StudentId";

  /**
   * Reference to the system_role column of the {@code users} database table.
   */
	public static final String SYSTEM_ROLE = "SystemRole";

  /**
   * Reference to the user_id column of the {@code users} database table.
   */
	public static final String USER_NAME = "UserName";

  /**
   * Reference to the uuid column of the {@code users} database table.
   */
	public static final String UUID = "Uuid";
	
	/**
	 * These map to the calendar_type and week_first_day columns through UserColumnMapping.
	 * Renaming either value breaks that lookup.
	 */
	public static final String CALENDAR_TYPE = "CalendarType";
	public static final String WEEK_FIRST_DAY = "WeekFirstDay";
}
