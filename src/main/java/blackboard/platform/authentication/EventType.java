package blackboard.platform.authentication;

import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;

/**
 * This is a database enum; each value is stored as its integer mapping.
 */
@EnumValueMapping(integer=true, values={ "0", "1", "2", "3", "4", "5", "6", "7",  "8",  "9",  "10"})
@PublicAPI
public enum EventType
{
  // The mapping assigns stored integers 0 to 10 by position, so constants must not be reordered or
  // removed. New ones go at the end with a matching value added.
  Login, FailedLogin_Username, FailedLogin_Password, Logout, SessionExpire, Error, Info, LoginCreated, LegacyLogin, LegacyLogout, LegacySessionExpire;

	/**
	 * Helper method to tell if an event was a successful outcome or not.
	 * @param type Event to look at
	 * @return TRUE if this is a successful event
	 */
	static public boolean getIsOutcomeSuccess(EventType type)
	{

    // Only the two failed-login kinds and Error count as failures. Info, LoginCreated and every
    // logout kind count as success.
    return type != FailedLogin_Username && type != FailedLogin_Password && type != Error;
	}

	/**
	 * Helper method to tell if an event was a logout event or not.
	 * @param type Event to look at
	 * @return TRUE if this is a logout event
	 */
	static public boolean getIsLogout(EventType type)
	{
		return type == Logout || type == SessionExpire || type == LegacyLogout || type == LegacySessionExpire;
	}

	/**
	 * Get the global type display name (ex: Login) for the given event type
	 * @param type Event to look at
	 * @return global type display name
	 */
	static public String getDisplayName(EventType type)
	{
		// The bundle is looked up on every call, and each key below must exist in the
		// auth_provider bundle.
		BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("auth_provider");

		String displayName = null;

		// A null type throws NullPointerException here.
		switch(type)
		{
			case Login:
			case LegacyLogin:
				displayName = bundle.getString("search.filter.event.type.login");
				break;
			case FailedLogin_Username:
			case FailedLogin_Password:
				displayName = bundle.getString("search.filter.event.type.login.attempt");
				break;
			case Logout:
			case SessionExpire:
			case LegacyLogout:
			case LegacySessionExpire:
				displayName = bundle.getString("search.filter.event.type.logout");
				break;
			case Error:
				displayName = bundle.getString("search.filter.event.type.error");
				break;
			// Info, LoginCreated and any constant added later fall through to the generic message
			// name.
			default:
				displayName = bundle.getString("search.filter.event.type.message");
				break;
		}

		return displayName;
	}

	/**
	 * Get the specific subtype display name (ex: Logout User) for the given event type
	 * @param type Event to look at
	 * @return in-depth subtype display name, or null if the type has no subtype
	 */
	static public String getSubTypeDisplayName(EventType type)
	{
		BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("auth_provider");

		String subTypeDisplayName = null;

		switch(type)
		{
			case FailedLogin_Username:
				subTypeDisplayName = bundle.getString("search.filter.event.subtype.fail.username");
				break;
			case FailedLogin_Password:
				subTypeDisplayName = bundle.getString("search.filter.event.subtype.fail.password");
				break;
			case Logout:
			case LegacyLogout:
				subTypeDisplayName = bundle.getString("search.filter.event.subtype.logout");
				break;
			case SessionExpire:
			case LegacySessionExpire:
				subTypeDisplayName = bundle.getString("search.filter.event.subtype.session");
				break;
			// Logins, Error, Info and LoginCreated have no subtype and return null.
			default:
				break;
		}

		return subTypeDisplayName;
	}
}
