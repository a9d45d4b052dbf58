/*
 * Describes how UserForumSettings objects map to the user_forum_settings table, with one column
 * mapping per stored property. All mappings are registered on the shared MAP in a static
 * initializer that runs once, when the class loads. The forum role enum mapping is also exposed on
 * its own, so queries can convert a role to its stored string.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.UserForumSettings;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class UserForumSettingsDbMap
{
  /**
   * MAP is created in its field initializer, which runs before the static block below adds
   * mappings to it.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(UserForumSettings.class, "user_forum_settings");
  public static final BbEnumMapping FORUM_ROLE_MAPPING;
  /**
   * Stored values of subscribed_ind; the loader filters subscribers on Y.
   */
  public static final String DB_FORUM_SUBSCRIBED = "Y";
  public static final String DB_FORUM_UNSUBSCRIBED = "N";
  
  static
  {
    MAP.addMapping(new IdMapping("id", UserForumSettings.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    

    // Property names such as users_pk1 and ForumId are the names that the loader's queries pass to
    // addWhere and to criteria.
    MAP.addMapping(new IdMapping("users_pk1", User.DATA_TYPE, "users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    

    MAP.addMapping(new IdMapping("ForumId", Forum.DATA_TYPE, "forummain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    

    MAP.addMapping(new StringMapping("srch_sort", "srch_sort", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    

    MAP.addMapping(new StringMapping("msg_sort", "msg_sort", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    

    MAP.addMapping(new StringMapping("alias", "alias", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    

    MAP.addMapping(new StringMapping("subscribed_ind", "subscribed_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    

    // Each ForumRole is bound to a distinct stored string. Changing one changes which existing
    // rows are read as that role and which rows the blocked-forum query matches.
    FORUM_ROLE_MAPPING = new BbEnumMapping("forum_role", "forum_role", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    

    FORUM_ROLE_MAPPING.bind(UserForumSettings.ForumRole.MANAGER, "Forum.MANAGER");
    

    FORUM_ROLE_MAPPING.bind(UserForumSettings.ForumRole.BUILDER, "Forum.BUILDER");
    

    FORUM_ROLE_MAPPING.bind(UserForumSettings.ForumRole.PARTICIPANT, "Forum.PARTICIPANT");
    

    FORUM_ROLE_MAPPING.bind(UserForumSettings.ForumRole.READER, "Forum.READER");
    

    FORUM_ROLE_MAPPING.bind(UserForumSettings.ForumRole.GRADER, "Forum.GRADER");
    

    FORUM_ROLE_MAPPING.bind(UserForumSettings.ForumRole.MODERATOR, "Forum.MODERATOR");
    

    FORUM_ROLE_MAPPING.bind(UserForumSettings.ForumRole.BLOCKED, "Forum.BLOCKED");
    

    // Registered on MAP after all roles are bound; loaders also use this same instance to
    // translate roles.
    MAP.addMapping(FORUM_ROLE_MAPPING);
    

    MAP.addMapping(new CalendarMapping("dt_last_visit", "dt_last_visit", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    

    // Created and modified dates use Use.NONE for both uses, unlike the other non-key columns,
    // which use INPUT.
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Mapping.Use.NONE, Mapping.Use.NONE, false));
    
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));
  }
}
