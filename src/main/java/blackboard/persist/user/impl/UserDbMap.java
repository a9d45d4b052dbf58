/*
 * Builds, once at class load, the single description that ties properties of User to columns of
 * the users table. A static block registers one mapping per property on MAP, in a fixed order;
 * each mapping carries a property name, a column name, an insert use, an update use and a
 * primary-key flag. Plain values use id, string, integer, calendar, boolean and clob mappings.
 * Enumerated values use BbEnumMapping objects, each bound to its stored codes before it is added.
 * GenderMapping instead overrides both conversion directions with fixed rules.
 */
package blackboard.persist.user.impl;

import blackboard.base.BbEnum;
import blackboard.data.datasource.BbDataSource;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.data.user.UserColumnMapping;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.calendar.BbCalendarType;

/**
 * Holds only static state. The JVM finishes the static block before other code can use the class,
 * so readers of MAP or of the enum mappings always see every registration below.
 */
public class UserDbMap
{
	/**
	 * Must stay above the static block, which reads it through its simple name; static
	 * initialisers run in textual order.
	 */
	public static final DbObjectMap MAP = new DbBbObjectMap(User.class,
			"users");

	/**
	 * These are blank finals, so the static block must assign each exactly once. They are public
	 * so that callers can convert between enum constants and stored codes with the same objects
	 * that MAP uses.
	 */
	public static final BbEnumMapping GENDER_MAPPING;
  public static final BbEnumMapping EDUCATION_LEVEL_MAPPING;
  public static final BbEnumMapping CALENDAR_TYPE_MAPPING;
  public static final BbEnumMapping WEEK_FIRST_DAY;
  public static final BbEnumMapping INFO_PUBLIC_INDICATOR_MAPPING;

	static
	{
		// The key mapping: the last argument true marks it as the primary key, and its insert use
		// OUTPUT and update use NONE differ from the INPUT pairs used by most property mappings.
		MAP.addMapping(new IdMapping("id", User.DATA_TYPE, UserColumnMapping.pk1
				.name(), Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
		// Both timestamp mappings pass NONE for insert and update use, so neither column is set
		// through those uses of this map.
		MAP.addMapping(new CalendarMapping("createdDate",
				UserColumnMapping.dtcreated.name(), Mapping.Use.NONE,
				Mapping.Use.NONE, false));
		MAP.addMapping(new CalendarMapping("modifiedDate",
				UserColumnMapping.dtmodified.name(), Mapping.Use.NONE,
				Mapping.Use.NONE, false));
		MAP.addMapping(new IdMapping("PortalRoleId", PortalRole.DATA_TYPE,
				UserColumnMapping.institution_roles_pk1.name(),
				Mapping.Use.INPUT, Mapping.Use.INPUT, false));
		// The column is named by a literal rather than through UserColumnMapping, so a rename
		// there does not reach this mapping.
		MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE,
        "data_src_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
		MAP.addMapping(new StringMapping("SystemRole",
        UserColumnMapping.system_role.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
		MAP.addMapping(new IntegerMapping("RowStatus",
        UserColumnMapping.row_status.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
		MAP.addMapping(new StringMapping("BatchUid",
        UserColumnMapping.batch_uid.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("UserName",
        UserColumnMapping.user_id.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("Password",
        UserColumnMapping.passwd.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
		MAP.addMapping(new StringMapping("GivenName",
        UserColumnMapping.firstname.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("MiddleName",
        UserColumnMapping.middlename.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("FamilyName",
        UserColumnMapping.lastname.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("OtherName",
        UserColumnMapping.othername.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("Suffix", UserColumnMapping.suffix
        .name(), Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

		// Gender codes come from GenderMapping's overridden conversions, so no bind calls are made
		// on this mapping.
		GENDER_MAPPING = new GenderMapping("Gender",
        UserColumnMapping.gender.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false);
    MAP.addMapping(GENDER_MAPPING);

    EDUCATION_LEVEL_MAPPING = new BbEnumMapping(
    	"EducationLevel",
      UserColumnMapping.educ_level.name(),
      Mapping.Use.INPUT,
      Mapping.Use.INPUT,
      false,
      true);

    // The bound values are stored in an integer column. A column value with no binding here is left to
    // the default set below.
    EDUCATION_LEVEL_MAPPING
        .bind(User.EducationLevel.K_8, "8");
    EDUCATION_LEVEL_MAPPING.bind(
    	User.EducationLevel.HIGH_SCHOOL,
      "12");
    EDUCATION_LEVEL_MAPPING.bind(
    	User.EducationLevel.FRESHMAN,
      "13");
    EDUCATION_LEVEL_MAPPING.bind(
        User.EducationLevel.SOPHOMORE,
      "14");
    EDUCATION_LEVEL_MAPPING.bind(
        User.EducationLevel.JUNIOR,
        "15");
    EDUCATION_LEVEL_MAPPING.bind(
        User.EducationLevel.SENIOR,
      "16");
    EDUCATION_LEVEL_MAPPING.bind(
        User.EducationLevel.GRADUATE_SCHOOL,
      "18");
    EDUCATION_LEVEL_MAPPING.bind(
        User.EducationLevel.POST_GRADUATE_SCHOOL,
      "20");
    EDUCATION_LEVEL_MAPPING
        .bind(
            User.EducationLevel.UNKNOWN,
          "0");
    // Example: a stored 16 reads as SENIOR, while 17 has no binding and falls to this default.
    // Each bound code must stay distinct so it maps back to exactly one constant.
    EDUCATION_LEVEL_MAPPING.setDefault(User.EducationLevel.DEFAULT);

    MAP.addMapping(EDUCATION_LEVEL_MAPPING);

    MAP.addMapping(new CalendarMapping("BirthDate",
        UserColumnMapping.birthdate.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
		MAP.addMapping(new CalendarMapping("LastLoginDate",
        UserColumnMapping.last_login_date.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
		MAP.addMapping(new StringMapping("Title", UserColumnMapping.title.name(),
        Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("StudentId",
        UserColumnMapping.student_id.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("Email", UserColumnMapping.email.name(),
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
		MAP.addMapping(new StringMapping("JobTitle",
        UserColumnMapping.job_title.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("Department",
        UserColumnMapping.department.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("Company",
        UserColumnMapping.company.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("Street1",
        UserColumnMapping.street_1.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("Street2",
        UserColumnMapping.street_2.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("City", UserColumnMapping.city.name(),
        Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("State",
        UserColumnMapping.state.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("ZipCode",
        UserColumnMapping.zip_code.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("Country",
        UserColumnMapping.country.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("BusinessPhone1",
        UserColumnMapping.b_phone_1.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("BusinessPhone2",
        UserColumnMapping.b_phone_2.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("HomePhone1",
        UserColumnMapping.h_phone_1.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("HomePhone2",
        UserColumnMapping.h_phone_2.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("MobilePhone",
        UserColumnMapping.m_phone.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("BusinessFax",
        UserColumnMapping.b_fax.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("HomeFax", UserColumnMapping.h_fax.name(),
        Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("WebPage",
        UserColumnMapping.webpage.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
		MAP.addMapping(new ClobMapping("Settings",
        UserColumnMapping.settings.name(), Mapping.Use.INPUT, Mapping.Use.INPUT,
        false, true));
		MAP.addMapping(new StringMapping("Locale",
        UserColumnMapping.locale.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));

		MAP.addMapping(new StringMapping("CDRomDriveMac",
        UserColumnMapping.cdromdrive_mac.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("CDRomDrivePC",
        UserColumnMapping.cdromdrive_pc.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
		// The public-information setting has three states, stored as one letter each, so it needs
		// an enum mapping rather than the BooleanMapping used for the show flags below. Unlike
		// education level, no default is set on it.
		INFO_PUBLIC_INDICATOR_MAPPING = new BbEnumMapping(
    	"IsInfoPublic",
      UserColumnMapping.public_ind.name(),
      Mapping.Use.INPUT,
      Mapping.Use.INPUT,
      false,
      false);
		UserDbMap.INFO_PUBLIC_INDICATOR_MAPPING
      .bind(User.InfoPublicIndicator.EVERYONE, "Y");
    UserDbMap.INFO_PUBLIC_INDICATOR_MAPPING
      .bind(User.InfoPublicIndicator.NOBODY, "N");
    UserDbMap.INFO_PUBLIC_INDICATOR_MAPPING
      .bind(User.InfoPublicIndicator.CLASSMATES, "C");
    // The mapping is added to MAP only after all three bindings are in place, the same order used
    // for the other enum mappings.
    MAP.addMapping(UserDbMap.INFO_PUBLIC_INDICATOR_MAPPING);

		// Each of these five visibility and availability flags is a plain two-state column, so it
		// uses BooleanMapping.
		MAP.addMapping(new BooleanMapping("ShowAddressInfo",
        UserColumnMapping.address_ind.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
		MAP.addMapping(new BooleanMapping("ShowAddContactInfo",
        UserColumnMapping.phone_ind.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
		MAP.addMapping(new BooleanMapping("ShowWorkInfo",
        UserColumnMapping.work_ind.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
		MAP.addMapping(new BooleanMapping("ShowEmailInfo",
        UserColumnMapping.email_ind.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
		MAP.addMapping(new BooleanMapping("IsAvailable",
        UserColumnMapping.available_ind.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
		MAP.addMapping(new StringMapping("CloudId", UserColumnMapping.cld_id
        .name(), Mapping.Use.INPUT, Mapping.Use.INPUT, false));
		MAP.addMapping(new StringMapping("CloudAvatarURL",
        UserColumnMapping.cld_avatar_url.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
		// Unlike its neighbours, Uuid has update use NONE, so an update through this map leaves
		// the column out while an insert still supplies it.
		MAP.addMapping(new StringMapping("Uuid", UserColumnMapping.uuid.name(),
        Mapping.Use.INPUT, Mapping.Use.NONE, false, false));

		// Calendar types are stored as two-letter codes. Mixed calendars get codes distinct from
		// the single ones, so reading a code always yields exactly one constant.
		CALENDAR_TYPE_MAPPING = new BbEnumMapping("CalendarType",
      UserColumnMapping.calendar_type.name(), Mapping.Use.INPUT,
      Mapping.Use.INPUT, false, false);
		UserDbMap.CALENDAR_TYPE_MAPPING.bind(BbCalendarType.GREGORIAN,
      "GG");
		UserDbMap.CALENDAR_TYPE_MAPPING.bind(BbCalendarType.HIJRI,
      "HH");
		UserDbMap.CALENDAR_TYPE_MAPPING.bind(
    	BbCalendarType.GREGORIAN_HIJRI,
      "GH");
		UserDbMap.CALENDAR_TYPE_MAPPING.bind(
    	BbCalendarType.HIJRI_GREGORIAN,
      "HG");
		MAP.addMapping(UserDbMap.CALENDAR_TYPE_MAPPING);

		// Stored day numbers count from Sunday as 0, so Monday is 1 and Saturday is 6. Only these
		// three days are bound.
		WEEK_FIRST_DAY = new BbEnumMapping("WeekFirstDay",
      UserColumnMapping.week_first_day.name(), Mapping.Use.INPUT,
      Mapping.Use.INPUT, false, false);
    WEEK_FIRST_DAY.bind(User.WeekFirstDay.MONDAY, "1");
    WEEK_FIRST_DAY.bind(User.WeekFirstDay.SATURDAY, "6");
		WEEK_FIRST_DAY.bind(User.WeekFirstDay.SUNDAY, "0");
    MAP.addMapping(WEEK_FIRST_DAY);
	}

	/**
	 * Overrides both conversions instead of using bind, so reading accepts any case and any
	 * unrecognised code, while writing accepts only four values.
	 */
	public static class GenderMapping extends BbEnumMapping
	{
		private static final String FEMALE = "F";
		private static final String MALE = "M";

		public GenderMapping(String strName, String strColumnName,
				Mapping.Use eInsertUse, Mapping.Use eUpdateUse,
				boolean bPrimaryKey)
		{
			super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
		}

		/**
		 * Reading: null gives UNKNOWN; "f" or "F" gives FEMALE; "m" or "M" gives MALE; any other
		 * text, such as "X", gives DEFAULT rather than failing.
		 */
		@Override
		public BbEnum stringToEnum(String text)
		{
			if (text == null)
			{
				return User.Gender.UNKNOWN;
			}
			if (text.equalsIgnoreCase(FEMALE))
			{
				return User.Gender.FEMALE;
			}
			if (text.equalsIgnoreCase(MALE))
			{
				return User.Gender.MALE;
			}
			return User.Gender.DEFAULT;
		}

		/**
		 * Writing: FEMALE and MALE become "F" and "M", and UNKNOWN and null both become null, so a
		 * null column read as UNKNOWN writes back as null. Any other value throws. The identity
		 * checks run before the null test, and == on null cannot fail.
		 */
		@Override
		public String enumToString(BbEnum value)
		{
			if (value == User.Gender.FEMALE)
			{
				return FEMALE;
			}
			if (value == User.Gender.MALE)
			{
				return MALE;
			}
			if ((value == User.Gender.UNKNOWN) || (value == null))
			{
				return null;
			}
			throw new RuntimeException(
					"Unknown enumeration value provided: " + value);
		}
	}
}
