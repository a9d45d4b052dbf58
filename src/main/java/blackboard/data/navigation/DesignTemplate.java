/*
 * Holds the settings of a course design template in the inherited _bbAttributes map, keyed by
 * fixed attribute names, with the constructor seeding a default for each key. Each getter and
 * setter reads or writes one of those keys, so a key string must match exactly between the
 * constructor and its accessors. Nested BbEnum types hold the choices for navigation, enrollment,
 * copying, duration, pace, content view and course view, and most can convert themselves to the
 * matching Course enum. getCourseFromTemplate reads values back through the getters and those
 * conversions to fill in a new Course, and it asks the Ultra UI manager which course view option
 * applies.
 */
package blackboard.data.navigation;

import blackboard.base.BbEnum;
import blackboard.data.BbFile;
import blackboard.data.BbObject;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.ultra.UltraUiManager;

import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * Adds no fields of its own: all template state goes through _bbAttributes, so adding a setting
 * means seeding its key in the constructor and writing accessors that use the same key string.
 */
public class DesignTemplate extends BbObject
{
	private static final long serialVersionUID = 856008704010134757L;

  @Override
	public DataType getDataType() { return DATA_TYPE; }
	/**
	 * Shared DataType for this class, built from the class object and returned by getDataType for
	 * every instance.
	 */
	public static final DataType DATA_TYPE = new DataType(DesignTemplate.class);


	/**
	 * Seeds every key used by the accessors below, so a fresh template already has a value, such
	 * as a BbEnum DEFAULT constant, null, zero or a flag, before any setter runs.
	 */
	public DesignTemplate()
	{
		// Default values for every template attribute
    _bbAttributes.setId("ButtonStyleId", Id.UNSET_ID);
    _bbAttributes.setString("TemplateName", null);
    _bbAttributes.setString("TemplateDescription", null);
    _bbAttributes.setString("TemplateUid", null);
    _bbAttributes.setString("PropertyType", null);
    _bbAttributes.setBoolean("IsLocaleEnforced", false);
    _bbAttributes.setString("Locale", null);
    _bbAttributes.setBbEnum("EnrollmentType", Enrollment.DEFAULT);
    _bbAttributes.setBbEnum("DurationType", Duration.DEFAULT);
    _bbAttributes.setBbEnum("PaceType", Pace.DEFAULT);
    _bbAttributes.setLong("AbsoluteLimit", 0L);
    _bbAttributes.setLong("SoftLimit", 0L);
    _bbAttributes.setLong("UploadLimit", 0L);
    _bbAttributes.setCalendar("StartDate", null);
    _bbAttributes.setCalendar("EndDate", null);
    _bbAttributes.setCalendar("EnrollmentStartDate", null);
    _bbAttributes.setCalendar("EnrollmentEndDate", null);
    _bbAttributes.setInteger("NumDaysOfUse", 0);
    // MaxContentAreas and MaxTocAreas are the only integer settings seeded with non-zero values, 5
    // and 15; NumDaysOfUse starts at 0.
    _bbAttributes.setInteger("MaxContentAreas", 5);
    _bbAttributes.setInteger("MaxTocAreas", 15);
    _bbAttributes.setFloat("Fee", 0.0f);
    _bbAttributes.setString("EnrollmentAccessCode", null);
    // The banner starts as BbFile.UNSET_FILE rather than null, and getBannerImageFile returns that
    // object until setBannerImageFile replaces it.
    _bbAttributes.setObject("BannerImageFile", BbFile.UNSET_FILE);
    _bbAttributes.setBbEnum("NavStyle", NavStyle.DEFAULT);
    _bbAttributes.setString("NavColorFg", null);
    _bbAttributes.setString("NavColorBg", null);
    _bbAttributes.setBoolean("IsNavCollapsible", true);
    _bbAttributes.setBoolean("AllowGuests", false);
    _bbAttributes.setBoolean("ShowInCatalog", true);
    _bbAttributes.setBoolean("AllowExternalLinks", true);
    _bbAttributes.setBoolean("AllowInternalLinks", true);
    _bbAttributes.setBoolean("IsLockedOut", false);
    _bbAttributes.setBoolean("HasDescriptionPage", false);
    _bbAttributes.setBoolean("IsAvailable", true);
    _bbAttributes.setBoolean("AllowObservers", false);
    _bbAttributes.setBbEnum("DefaultFCopyOption", CopyOption.DEFAULT);
    _bbAttributes.setBoolean("DefaultFArchiveOption", false);
    // The key name DefaultContentView differs from the accessor pair getDefaultViewContent and
    // setDefaultViewContent that use it.
    _bbAttributes.setBbEnum("DefaultContentView", DesignTemplate.ContentView.DEFAULT);
    _bbAttributes.setBbEnum("DefaultCourseViewOption", CourseViewOption.DEFAULT);
	}
	
	/**
	 * Fixed identifiers for template kinds, each carrying a string equal to its own constant name.
	 * The template's TemplateUid attribute is a plain String, so compare it with getTemplateUid()
	 * of a constant rather than with the constant itself.
	 */
	public static enum TemplateUid
	{
		COURSE_DEFAULT("COURSE_DEFAULT"),
		COURSE_OVERRIDE("COURSE_OVERRIDE"),
		MIGRATION_DEFAULT("MIGRATION_DEFAULT"),
		ORGANIZATION_DEFAULT("ORGANIZATION_DEFAULT"),
		ORGANIZATION_OVERRIDE("ORGANIZATION_OVERRIDE"),
		SYSTEM_DEFAULT("SYSTEM_DEFAULT"),
		;
		
		String _templateUid;
		
		TemplateUid(String templateUid)
		{
			_templateUid = templateUid;
		}
		
		public String getTemplateUid() { return _templateUid; }
	}
	
	/**
	 * Navigation style choice stored under NavStyle; TEXT is the default the constructor stores.
	 */
	public static final class NavStyle extends BbEnum
	{
		/** Button style */
		public static final NavStyle BUTTON = new NavStyle("BUTTON");
		/** Text style */
		public static final NavStyle TEXT	= new NavStyle("TEXT");
		/**
		 * defineDefault registers TEXT as this type's default, and the result is cast back so
		 * DEFAULT can be used as a NavStyle.
		 */
		public static final NavStyle DEFAULT = (NavStyle)NavStyle.defineDefault(NavStyle.TEXT);

		private NavStyle(String eNavStyle)
		{
			super(eNavStyle);
		}
		
		public static NavStyle[] getValues()
			{ return (NavStyle[])BbEnum.getValues(NavStyle.class); }

		/**
		 * Looks up a constant by its external string through BbEnum and declares
		 * IllegalArgumentException for text that names no constant.
		 */
		public static NavStyle fromExternalString(String externalString)
			throws IllegalArgumentException
			{ return (NavStyle)BbEnum.fromExternalString(externalString, NavStyle.class); }
		
		/**
		 * Matches on the field name rather than identity, and any name other than BUTTON, TEXT
		 * included, yields Course.NavStyle.TEXT.
		 */
		public Course.NavStyle getCourseNavStyle()
		{
			if (this.toFieldName().equals("BUTTON")) return Course.NavStyle.BUTTON;
			if (this.toFieldName().equals("TEXT")) return Course.NavStyle.TEXT;
			return Course.NavStyle.TEXT;
		}
	}
	
	/**
	 * Enrollment method choice; getCourseFromTemplate converts it through getCourseEnrollment.
	 */
	public static final class Enrollment extends BbEnum
	{
		/** Instructor-led style */
		public static final Enrollment INSTRUCTOR_LED = new Enrollment("INSTRUCTOR_LED");
		/** Self-enrollment style */
		public static final Enrollment SELF_ENROLLMENT = new Enrollment("SELF_ENROLLMENT");
		/** Email-enrollment style */
		public static final Enrollment EMAIL_ENROLLMENT = new Enrollment("EMAIL_ENROLLMENT");
		
		public static final Enrollment DEFAULT = (Enrollment)defineDefault(INSTRUCTOR_LED);
		
		private Enrollment(String eEnrollmentType)
		{
			super(eEnrollmentType);
		}

		public static Enrollment[] getValues()
			{ return (Enrollment[])BbEnum.getValues(Enrollment.class); }

		public static Enrollment fromExternalString(String externalString)
			throws IllegalArgumentException
			{ return (Enrollment)BbEnum.fromExternalString(externalString, Enrollment.class); }
		
		/**
		 * Each of the three field names maps to the Course constant of the same name, and any
		 * other name falls back to INSTRUCTOR_LED, the same as DEFAULT.
		 */
		public Course.Enrollment getCourseEnrollment()
		{
			if (this.toFieldName().equals("INSTRUCTOR_LED")) return Course.Enrollment.INSTRUCTOR_LED;
			if (this.toFieldName().equals("SELF_ENROLLMENT")) return Course.Enrollment.SELF_ENROLLMENT;
			if (this.toFieldName().equals("EMAIL_ENROLLMENT")) return Course.Enrollment.EMAIL_ENROLLMENT;
			return Course.Enrollment.INSTRUCTOR_LED;
		}
	}
	
	/**
	 * Copy choices whose field names are the digits "0", "1" and "2"; this type resolves only by
	 * field name and has no Course conversion.
	 */
	public static final class CopyOption extends BbEnum
	{
		public static final CopyOption LINKS_ONLY = new CopyOption("0");
		public static final CopyOption LINKS_AND_REGISTERED = new CopyOption("1");
		public static final CopyOption LINKS_AND_COURSEFILES = new CopyOption("2");

		/**
		 * The default is LINKS_AND_REGISTERED, the constant with field name "1".
		 */
		public static final CopyOption DEFAULT = (CopyOption)defineDefault(LINKS_AND_REGISTERED);
		
		private CopyOption(String eCopyOptions)
		{
			super(eCopyOptions);
		}

		public static CopyOption[] getValues()
			{ return (CopyOption[])BbEnum.getValues(CopyOption.class); }

		/**
		 * Resolves a digit field name such as "2" to LINKS_AND_COURSEFILES through
		 * BbEnum.fromFieldName.
		 */
		public static CopyOption fromFieldName(String fieldName)
			throws IllegalArgumentException
			{ return (CopyOption)BbEnum.fromFieldName(fieldName, CopyOption.class); }
	}

	/**
	 * Course duration choice; getCourseFromTemplate converts it through getCourseDuration together
	 * with the start, end and day-count values.
	 */
	public static final class Duration extends BbEnum
	{
		/** Continuous style */
		public static final Duration CONTINUOUS = new Duration("CONTINUOUS");
		/** Date range */
		public static final Duration DATE_RANGE = new Duration("DATE_RANGE");
		/** Fixed Number days of use style */
		public static final Duration FIXED_NUM_DAYS = new Duration("FIXED_NUM_DAYS");
		
		public static final Duration DEFAULT = (Duration)defineDefault(CONTINUOUS);
		
		private Duration(String eDurationType)
		{
			super(eDurationType);
		}
		
		public static Duration[] getValues()
			{ return (Duration[])BbEnum.getValues(Duration.class); }

		public static Duration fromExternalString(String externalString)
			throws IllegalArgumentException
			{ return (Duration)BbEnum.fromExternalString(externalString, Duration.class); }
	
		/**
		 * Maps by field name to the Course duration of the same name, falling back to CONTINUOUS
		 * for any unmatched name.
		 */
		public Course.Duration getCourseDuration()
		{
			if (this.toFieldName().equals("CONTINUOUS")) return Course.Duration.CONTINUOUS;
			if (this.toFieldName().equals("DATE_RANGE")) return Course.Duration.DATE_RANGE;
			if (this.toFieldName().equals("FIXED_NUM_DAYS")) return Course.Duration.FIXED_NUM_DAYS;
			if (this.toFieldName().equals("USE_TERM")) return Course.Duration.USE_TERM;
			return Course.Duration.CONTINUOUS;
		}
	}
	
	/**
	 * Pacing choice stored under PaceType; getCourseFromTemplate does not copy it to the course.
	 */
	public static final class Pace extends BbEnum
	{
		/** Instructor-led style */
		public static final Pace INSTRUCTOR_LED = new Pace("INSTRUCTOR_LED");
		/** Self-paced style */
		public static final Pace SELF_PACED = new Pace("SELF_PACED");

		public static final Pace DEFAULT = (Pace)defineDefault(INSTRUCTOR_LED);

		private Pace(String ePaceType)
		{
			super(ePaceType);
		}
		
		public static Pace[] getValues()
			{ return (Pace[])BbEnum.getValues(Pace.class); }

		public static Pace fromExternalString(String externalString)
			throws IllegalArgumentException
			{ return (Pace)BbEnum.fromExternalString(externalString, Pace.class); }
		
		/**
		 * INSTRUCTOR_LED and SELF_PACED map by field name, and anything else becomes
		 * Course.Pace.INSTRUCTOR_LED.
		 */
		public Course.Pace getCoursePace()
		{
			if (this.toFieldName().equals("INSTRUCTOR_LED")) return Course.Pace.INSTRUCTOR_LED;
			if (this.toFieldName().equals("SELF_PACED")) return Course.Pace.SELF_PACED;
			return Course.Pace.INSTRUCTOR_LED;
		}
	}

	/**
	 * Whether courses from this template open in the classic view, the Ultra view or the
	 * instructor's choice; the value actually used depends on getDefaultCourseViewOption.
	 */
	public static final class CourseViewOption extends BbEnum
	{
		private static final long serialVersionUID = 8764540531498663859L;

		public static final CourseViewOption INSTRUCTOR_CHOICE = new CourseViewOption(
				"INSTRUCTOR_CHOICE");
		public static final CourseViewOption CHOOSE_ULTRA = new CourseViewOption(
				"CHOOSE_ULTRA");
		public static final CourseViewOption CHOOSE_CLASSIC = new CourseViewOption(
				"CHOOSE_CLASSIC");
		
		/**
		 * CHOOSE_CLASSIC is both this type's default and the value getDefaultCourseViewOption
		 * returns when Ultra UI is off.
		 */
		public static final CourseViewOption DEFAULT = (CourseViewOption) defineDefault(CHOOSE_CLASSIC);
		
		protected CourseViewOption(String enumFieldName) 
		{
		  super(enumFieldName);
		}

		public static CourseViewOption[] getValues()
		{ return (CourseViewOption[])BbEnum.getValues(CourseViewOption.class); }

		public static CourseViewOption fromExternalString(String externalString)
			throws IllegalArgumentException
		{ return (CourseViewOption)BbEnum.fromExternalString(externalString, CourseViewOption.class); }
		
		/**
		 * Resolves the field name, turns that constant into its external string, and resolves that
		 * string again, so the result is the same constant reached through both lookups.
		 */
		public static CourseViewOption fromFieldName(String fieldName)
		{
			String externalString = 
				CourseViewOption.fromFieldName(fieldName, CourseViewOption.class).toExternalString();
			return CourseViewOption.fromExternalString(externalString);
		}
		
		/**
		 * Compares by identity with the three constants rather than by field name; any other
		 * instance falls back to CHOOSE_CLASSIC.
		 */
		public Course.CourseViewOption getCourseViewOption()
		{
			if(this == CourseViewOption.INSTRUCTOR_CHOICE)
				return Course.CourseViewOption.INSTRUCTOR_CHOICE;
			if(this == CourseViewOption.CHOOSE_ULTRA)
				return Course.CourseViewOption.CHOOSE_ULTRA;
			if(this == CourseViewOption.CHOOSE_CLASSIC)
				return Course.CourseViewOption.CHOOSE_CLASSIC;
			return Course.CourseViewOption.CHOOSE_CLASSIC;
		}
		
		
	}
	
	
	/**
	 * Returns CHOOSE_CLASSIC whenever Ultra UI is disabled, whatever is stored. When it is
	 * enabled, the stored value is returned, or DEFAULT if it is null. For example, a stored
	 * CHOOSE_ULTRA yields CHOOSE_ULTRA with Ultra on and CHOOSE_CLASSIC with Ultra off.
	 */
	public CourseViewOption getDefaultCourseViewOption()
	{
		CourseViewOption viewOption = (CourseViewOption) _bbAttributes
				.getBbEnum("DefaultCourseViewOption");
		if ( UltraUiManager.Factory.getInstance().isUltraUiEnabled())
		{
			// If not set, fall back to the default option
			if( viewOption == null)
			{
				return CourseViewOption.DEFAULT;
			}
			return viewOption;
		}
		return CourseViewOption.CHOOSE_CLASSIC;
	}
	
	/**
	 * Stores the value as given, null included; getDefaultCourseViewOption turns a stored null
	 * into DEFAULT when Ultra UI is on.
	 */
	public void setDefaultCourseViewOption(CourseViewOption defaultCourseViewOption)
	{
		_bbAttributes.setBbEnum("DefaultCourseViewOption", defaultCourseViewOption);
	}
	
	/**
	 * How content items are shown: icons, text, or both; the constructor stores TEXT_ICON_ONLY.
	 */
	public static final class ContentView extends BbEnum 
	{
		public static final ContentView ICON_ONLY = new ContentView("ICON_ONLY");
		public static final ContentView TEXT_ONLY = new ContentView("TEXT_ONLY");
		public static final ContentView TEXT_ICON_ONLY = new ContentView("TEXT_ICON_ONLY");
		
		public static final ContentView DEFAULT = (ContentView)defineDefault(TEXT_ICON_ONLY);
		
		private ContentView(String enumContentView)
		{
			super(enumContentView);
		}

		public static ContentView[] getValues()
		{ return (ContentView[])BbEnum.getValues(ContentView.class); }

		public static ContentView fromExternalString(String externalString)
			throws IllegalArgumentException
		{ return (ContentView)BbEnum.fromExternalString(externalString, ContentView.class); }
		
		
		/**
		 * Maps by field name to the Course constant of the same name, with TEXT_ICON_ONLY as the
		 * fallback.
		 */
		public Course.ContentView getCourseContentView(){
			
			if (this.toFieldName().equals("ICON_ONLY")) return Course.ContentView.ICON_ONLY;
			if (this.toFieldName().equals("TEXT_ONLY")) return Course.ContentView.TEXT_ONLY;
			if (this.toFieldName().equals("TEXT_ICON_ONLY")) return Course.ContentView.TEXT_ICON_ONLY;
			
			return Course.ContentView.TEXT_ICON_ONLY;
		}

	}
	
	
	/**
	 * Reads the DefaultContentView key and casts it to ContentView.
	 */
	public ContentView getDefaultViewContent()
	{
		return (ContentView)_bbAttributes.getBbEnum("DefaultContentView");
	}

	
	public void setDefaultViewContent(ContentView eViewContent)
	{
		_bbAttributes.setBbEnum("DefaultContentView", eViewContent);
	}


	
	public long getAbsoluteLimit()
	{
		return _bbAttributes.getSafeLong("AbsoluteLimit");
	}

	public boolean getAllowGuests()
	{
		return _bbAttributes.getSafeBoolean("AllowGuests");
	}
	
	public boolean getAllowObservers()
	{
		return _bbAttributes.getSafeBoolean("AllowObservers");
	}

	/**
	 * Reads the stored copy choice; the constructor seeds LINKS_AND_REGISTERED.
	 */
	public CopyOption getDefaultFCopyOption()
	{
		return (CopyOption)_bbAttributes.getBbEnum("DefaultFCopyOption");
	}
	
	public boolean getDefaultFArchiveOption()
	{
		return _bbAttributes.getSafeBoolean("DefaultFArchiveOption");
	}
	
	public BbFile getBannerImageFile()
	{
		return (BbFile)_bbAttributes.getObject("BannerImageFile");
	}
	
	public Id getButtonStyleId()
	{
		return _bbAttributes.getSafeId("ButtonStyleId");
	}

	/**
	 * The description lives under the TemplateDescription key.
	 */
	public String getDescription()
	{
		return _bbAttributes.getSafeString("TemplateDescription");
	}

	public Duration getDurationType()
	{
		return (Duration)_bbAttributes.getBbEnum("DurationType");
	}
	
	public Calendar getEndDate()
	{
		return _bbAttributes.getCalendar("EndDate");
	}
	
	public String getEnrollmentAccessCode()
	{
		return _bbAttributes.getSafeString("EnrollmentAccessCode");
	}
	
	public Calendar getEnrollmentEndDate()
	{
		return _bbAttributes.getCalendar("EnrollmentEndDate");
	}
	
	public Calendar getEnrollmentStartDate()
	{
		return _bbAttributes.getCalendar("EnrollmentStartDate");
	}

	
	public Enrollment getEnrollmentType()
	{
		return (Enrollment)_bbAttributes.getBbEnum("EnrollmentType");
	}

	public float getFee()
	{
		return _bbAttributes.getSafeFloat("Fee");
	}
	
	public boolean getHasDescriptionPage()
	{
		return _bbAttributes.getSafeBoolean("HasDescriptionPage");
	}

	public boolean getIsAvailable()
	{
		return _bbAttributes.getSafeBoolean("IsAvailable");
	}
	
	public boolean getIsLocaleEnforced()
	{
		return _bbAttributes.getSafeBoolean("IsLocaleEnforced");
	}
	
	public boolean getIsLockedOut()
	{
		return _bbAttributes.getSafeBoolean("IsLockedOut");
	}
	
	public boolean getIsNavCollapsible()
	{
		return _bbAttributes.getSafeBoolean("IsNavCollapsible");
	}
	
	/**
	 * Returns the string as setLocale stored it, with any lang_country pair already
	 * case-normalized; unlike most string getters here it uses getString instead of getSafeString.
	 */
	public String getLocale()
	{
		return _bbAttributes.getString("Locale");
	}
	
	public String getNavColorBg()
	{
		return _bbAttributes.getSafeString("NavColorBg");
	}
	
	public String getNavColorFg()
	{
		return _bbAttributes.getSafeString("NavColorFg");
	}
	
	public NavStyle getNavStyle()
	{
		return (NavStyle)_bbAttributes.getBbEnum("NavStyle");
	}
	
	public int getNumDaysOfUse()
	{
		return _bbAttributes.getSafeInteger("NumDaysOfUse");
	}
	
	public Pace getPaceType()
	{
		return (Pace)_bbAttributes.getBbEnum("PaceType");
	}
	
	public long getSoftLimit()
	{
		return _bbAttributes.getSafeLong("SoftLimit");
	}
	
	public Calendar getStartDate()
	{
		return _bbAttributes.getCalendar("StartDate");
	}
	
	/**
	 * The title lives under the TemplateName key, not under a key named Title.
	 */
	public String getTitle()
	{
		return _bbAttributes.getSafeString("TemplateName");
	}
	
	/**
	 * Reads UploadLimit with getLong, unlike the other two limits, which use getSafeLong; the
	 * constructor seeds 0L.
	 */
	public long getUploadLimit()
	{
		return _bbAttributes.getLong("UploadLimit");
	}
	
	public void setAbsoluteLimit(long lAbsoluteLimit)
	{
		_bbAttributes.setLong("AbsoluteLimit", lAbsoluteLimit);
	}
	
	public void setAllowGuests(boolean bAllowGuests)
	{
		_bbAttributes.setBoolean("AllowGuests", bAllowGuests);
	}
	
	public void setAllowObservers(boolean bAllowObservers)
	{
		_bbAttributes.setBoolean("AllowObservers", bAllowObservers);
	}

	public void setDefaultFCopyOption(CopyOption bCopyOption)
	{
		_bbAttributes.setBbEnum("DefaultFCopyOption", bCopyOption);
	}
	
	public void setDefaultFArchiveOption(boolean bCopyOption)
	{
		_bbAttributes.setBoolean("DefaultFArchiveOption", bCopyOption);
	}
	
	public void setBannerImageFile(BbFile bannerImageFile)
	{
		_bbAttributes.setObject("BannerImageFile", bannerImageFile);
	}
	
	public void setButtonStyleId( Id iButtonStyleId )
	{
		_bbAttributes.setId("ButtonStyleId", iButtonStyleId);
	}
	
	public void setDescription( String strDescription )
	{
		_bbAttributes.setString("TemplateDescription", strDescription);
	}
	
	public void setDurationType( Duration eDurationType )
	{
		_bbAttributes.setBbEnum("DurationType", eDurationType);
	}
	
	public void setEndDate( Calendar cEndDate )
	{
		_bbAttributes.setCalendar("EndDate", cEndDate);
	}
	
	public void setEnrollmentAccessCode( String strEnrollmentAccessCode )
	{
		_bbAttributes.setString("EnrollmentAccessCode", strEnrollmentAccessCode);
	}
	
	public void setEnrollmentEndDate( Calendar cEnrollmentEndDate )
	{
		_bbAttributes.setCalendar("EnrollmentEndDate", cEnrollmentEndDate);
	}
	
	public void setEnrollmentStartDate( Calendar cEnrollmentStartDate )
	{
		_bbAttributes.setCalendar("EnrollmentStartDate", cEnrollmentStartDate);
	}
	
	public void setEnrollmentType( Enrollment eEnrollmentType )
	{
		_bbAttributes.setBbEnum("EnrollmentType", eEnrollmentType);
	}

	public void setFee( float fFee )
	{
		_bbAttributes.setFloat("Fee", fFee);
	}
	
	public void setHasDescriptionPage( boolean bHasDescriptionPage )
	{
		_bbAttributes.setBoolean("HasDescriptionPage", bHasDescriptionPage);
	}
	
	public void setIsAvailable( boolean bIsAvailable )
	{
		_bbAttributes.setBoolean("IsAvailable", bIsAvailable);
	}
	
	public void setIsLocaleEnforced(boolean bIsEnforced)
	{
		_bbAttributes.setBoolean("IsLocaleEnforced", bIsEnforced);
	}
	
	public void setIsLockedOut( boolean bIsLockedOut)
	{
		_bbAttributes.setBoolean("IsLockedOut", bIsLockedOut);
	}
	
	public void setIsNavCollapsible( boolean bIsNavCollapsible)
	{
		_bbAttributes.setBoolean("IsNavCollapsible", bIsNavCollapsible);
	}
	
	/**
	 * Null and strings without an underscore are stored unchanged, so "en" stays "en". With an
	 * underscore, only the first two tokens are kept: "EN_us" becomes "en_US" and "en_us_x"
	 * becomes "en_US". Input with fewer than two non-empty tokens, such as "en_" or "_", makes the
	 * second nextToken call throw NoSuchElementException before anything is stored.
	 */
	public void setLocale(String strLocale)
	{
		// if an underscore-delimited lang_country pair has been
		// passed in, then reformat the string to make sure the lang is lowercase and the
		// country is all capitals.
		if (strLocale != null && strLocale.contains("_"))
		{
			// StringTokenizer skips empty tokens, so repeated or leading underscores collapse:
			// "en__us" gives tokens "en" and "us" and is stored as "en_US".
			StringTokenizer tkn = new StringTokenizer(strLocale, "_");
			String lang = tkn.nextToken().toLowerCase();
			String country = tkn.nextToken().toUpperCase();
			strLocale = lang + "_" + country;
		}

		_bbAttributes.setString("Locale", strLocale);
	}
	
	public void setNavColorBg( String strNavColorBg)
	{
		_bbAttributes.setString("NavColorBg", strNavColorBg);
	}
	
	public void setNavColorFg( String strNavColorFg)
	{
		_bbAttributes.setString("NavColorFg", strNavColorFg);
	}
	
	public void setNavStyle( NavStyle eNavStyle)
	{
		_bbAttributes.setBbEnum("NavStyle", eNavStyle);
	}
	
	public void setNumDaysOfUse( int nNumDaysOfUse)
	{
		_bbAttributes.setInteger("NumDaysOfUse", nNumDaysOfUse);
	}
	
	public void setPaceType( Pace ePaceType)
	{
		_bbAttributes.setBbEnum("PaceType", ePaceType);
	}
	
	public void setSoftLimit( long lSoftLimit)
	{
		_bbAttributes.setLong("SoftLimit", lSoftLimit);
	}
	
	public void setStartDate( Calendar cStartDate )
	{
		_bbAttributes.setCalendar("StartDate", cStartDate);
	}
	
	public void setTitle( String strTitle )
	{
		_bbAttributes.setString("TemplateName", strTitle);
	}
	
	public void setUploadLimit( long lUploadLimit)
	{
		_bbAttributes.setLong("UploadLimit", lUploadLimit);
	}
	
	public boolean getAllowExternalLinks()
	{
		return _bbAttributes.getSafeBoolean("AllowExternalLinks");
	}
	
	public void setAllowExternalLinks( boolean allowExternalLinks )
	{
		_bbAttributes.setBoolean("AllowExternalLinks", allowExternalLinks);
	}
	
	public boolean getAllowInternalLinks()
	{
		return _bbAttributes.getSafeBoolean("AllowInternalLinks");
	}
	
	public void setAllowInternalLinks( boolean allowInternalLinks)
	{
		_bbAttributes.setBoolean("AllowInternalLinks", allowInternalLinks);
	}
	
	/**
	 * The constructor seeds 5 for this setting.
	 */
	public int getMaxContentAreas()
	{
		return _bbAttributes.getSafeInteger("MaxContentAreas");
	}
	
	public void setMaxContentAreas( int maxContentAreas)
	{
		_bbAttributes.setInteger("MaxContentAreas", maxContentAreas);
	}
	
	/**
	 * The constructor seeds 15 for this setting.
	 */
	public int getMaxTocAreas()
	{
		return _bbAttributes.getSafeInteger("MaxTocAreas");
	}
	
	public void setMaxTocAreas( int maxTocAreas)
	{
		_bbAttributes.setInteger("MaxTocAreas", maxTocAreas);
	}
	
	public String getPropertyType()
	{
		return _bbAttributes.getSafeString("PropertyType");
	}
	
	public void setPropertyType(String propertyType)
	{
		_bbAttributes.setString("PropertyType", propertyType);
	}
	
	/**
	 * Stored as a free string; the TemplateUid enum's getTemplateUid() supplies the known values.
	 */
	public String getTemplateUid()
	{
		return _bbAttributes.getSafeString("TemplateUid");
	}
	
	public void setTemplateUid(String templateUid)
	{
		_bbAttributes.setString("TemplateUid", templateUid);
	}
	
	/**
	 * Builds a new Course and copies availability, guest and observer access, enrollment settings,
	 * duration settings and the course view option onto it. Settings such as navigation style,
	 * content view, fee, size limits and the banner are not copied. Enrollment and duration are
	 * dereferenced to call their conversion methods, so this depends on those attributes holding
	 * values, which the constructor seeds.
	 */
	public Course getCourseFromTemplate()
	{
		Course c = new Course();
		
		c.setIsAvailable(this.getIsAvailable());
		
		c.setAllowGuests(this.getAllowGuests());
		c.setAllowObservers(this.getAllowObservers());
		// The enrollment type is converted with Enrollment.getCourseEnrollment before it is set;
		// for example, SELF_ENROLLMENT becomes Course.Enrollment.SELF_ENROLLMENT.
		c.setEnrollmentType(this.getEnrollmentType().getCourseEnrollment());
		c.setEnrollmentAccessCode(this.getEnrollmentAccessCode());
		c.setEnrollmentStartDate(this.getEnrollmentStartDate());
		c.setEnrollmentEndDate(this.getEnrollmentEndDate());
		// The duration type is converted to its Course counterpart, and the start date, end date
		// and day count that go with it are copied just after.
		c.setDurationType(this.getDurationType().getCourseDuration());
		c.setStartDate(this.getStartDate());
		c.setEndDate(this.getEndDate());
		c.setNumDaysOfUse(this.getNumDaysOfUse());
		// getDefaultCourseViewOption consults the Ultra UI flag, so with Ultra off the course
		// always gets Course.CourseViewOption.CHOOSE_CLASSIC here.
		c.setCourseViewOption(getDefaultCourseViewOption().getCourseViewOption());
		// Calls getDefaultCourseViewOption again and derives the course's Ultra status from the
		// converted view option through getDefaultUltraStatus, so this value follows the same
		// Ultra check as the line above.
		c.setUltraStatus(getDefaultCourseViewOption().getCourseViewOption().getDefaultUltraStatus());

		return c;
	}		
}
