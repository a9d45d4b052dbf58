/*
 * Builds a reduced description of the same users table, holding only the key, the login name and
 * the name and title fields. It registers them once at class load, the same way the full map does.
 * Each mapping uses the same property name, column and use arguments as its counterpart in the
 * full map.
 */
package blackboard.persist.user.impl;

import blackboard.data.user.User;
import blackboard.data.user.UserColumnMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class UserDbMapLite
{
	public static final DbBbObjectMap MAP = new DbBbObjectMap(User.class,
			"users");

	static
	{
		// The key column is a literal here, whereas the full map uses
		// UserColumnMapping.pk1.name(). Enum name() returns the constant's name, so both yield
		// pk1, and the two must be changed together.
		MAP.addMapping(new IdMapping("id", User.DATA_TYPE, "pk1",
        Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
		MAP.addMapping(new StringMapping("UserName", UserColumnMapping.user_id
				.name(), Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("GivenName",
				UserColumnMapping.firstname.name(), Mapping.Use.INPUT,
        Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("MiddleName",
				UserColumnMapping.middlename.name(), Mapping.Use.INPUT,
				Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("FamilyName",
				UserColumnMapping.lastname.name(), Mapping.Use.INPUT,
				Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("Title", UserColumnMapping.title.name(),
        Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("OtherName", UserColumnMapping.othername
				.name(), Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("Suffix", UserColumnMapping.suffix
        .name(), Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
	}
}
