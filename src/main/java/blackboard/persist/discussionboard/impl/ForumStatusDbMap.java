/*
 * Declares how ForumStatus fields line up with columns: per-forum counts, bulk post statistics and
 * bulk display counts. Each mapping uses the same string as both column and field name. The static
 * block fills MAP once, when the class loads, so the map is complete before any code can read it.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.ForumStatus;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class ForumStatusDbMap {

    public static final DbObjectMap MAP = new DbBbObjectMap(ForumStatus.class, "");

     static {
        MAP.addMapping((new IntegerMapping("TotalCount",              "TotalCount",              Mapping.Use.INPUT, Mapping.Use.INPUT, false)));
        MAP.addMapping((new IntegerMapping("TotalParticipant",        "TotalParticipant",        Mapping.Use.INPUT, Mapping.Use.INPUT, false)));
        MAP.addMapping((new IntegerMapping("ReadCount",               "ReadCount",               Mapping.Use.INPUT, Mapping.Use.INPUT, false)));
        MAP.addMapping((new IntegerMapping("UnreadRepliesToMeCount",  "UnreadRepliesToMeCount",  Mapping.Use.INPUT, Mapping.Use.INPUT, false)));
        // IsEnabled is mapped as a string, not as an integer like the counts above it.
        MAP.addMapping((new StringMapping("IsEnabled",                "IsEnabled",               Mapping.Use.INPUT, Mapping.Use.INPUT, false)));

        // forum bulk statistics
        MAP.addMapping((new StringMapping("avg_post_position",         "avg_post_position",         Mapping.Use.INPUT, Mapping.Use.INPUT, false)));
        // The size and position statistics are mapped as strings, so turning them into numbers is
        // left to whoever reads the ForumStatus.
        MAP.addMapping((new StringMapping("avg_post_size",             "avg_post_size",             Mapping.Use.INPUT, Mapping.Use.INPUT, false)));
        MAP.addMapping((new StringMapping("min_post_size",             "min_post_size",             Mapping.Use.INPUT, Mapping.Use.INPUT, false)));
        MAP.addMapping((new StringMapping("max_post_size",             "max_post_size",             Mapping.Use.INPUT, Mapping.Use.INPUT, false)));
        // most_recent_post is the only one of the twelve entries with Use.NONE in both use slots;
        // the other eleven use INPUT.
        MAP.addMapping((new CalendarMapping("most_recent_post",       "most_recent_post",          Mapping.Use.NONE, Mapping.Use.NONE, false)));

        // forum bulk display statistics
        MAP.addMapping((new IntegerMapping("forum_count",         "forum_count",          Mapping.Use.INPUT, Mapping.Use.INPUT, false)));
        MAP.addMapping((new IntegerMapping("msg_count",           "msg_count",            Mapping.Use.INPUT, Mapping.Use.INPUT, false)));
    }
}
