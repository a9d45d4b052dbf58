/*
 * Maps ContentStatus objects to rows of the course_contents_reviewed table, tying the pk1,
 * users_pk1, course_contents_pk1 and review_date columns and an AvailGroup flag to attributes,
 * plus a PassesRule attribute computed by the content_is_available database function. The static
 * block builds that function mapping first and then creates the one MAP instance, which the
 * private constructor keeps from being made anywhere else.
 */
package blackboard.persist.content.impl;

import blackboard.data.BbAttribute;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.FunctionMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;

public final class ContentStatusDbMap extends DbBbObjectMap
{
    static ContentStatusDbMap MAP;

    static FunctionMapping FN_MAP;

    private ContentStatusDbMap()
    {
        super(blackboard.data.content.ContentStatus.class, "course_contents_reviewed");

        addMapping(FN_MAP);

        addMapping(new IdMapping("id", blackboard.data.content.ContentStatus.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
        addMapping(new IdMapping("UserId", blackboard.data.user.User.DATA_TYPE, "users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        addMapping(new IdMapping("ContentId", blackboard.data.content.Content.DATA_TYPE, "course_contents_pk1",
                                 Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        addMapping(new BooleanMapping("AvailGroup", "AvailGroup", Mapping.Use.NONE, Mapping.Use.NONE, false));

        addMapping(new CalendarMapping("ReviewedDate", "review_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    }

    static
    {
        // Runs before MAP is created below, because the constructor adds FN_MAP by reference; with
        // the order swapped, addMapping would get a null mapping.
        FN_MAP = new FunctionMapping("PassesRule", "content_is_available", Mapping.Use.NONE, Mapping.Use.NONE);
        FN_MAP.addLiteralParameter("pk1");
        // The only bound parameter is the user id, given as an ID value; the rest are passed as
        // written, such as the pk1 column and the JDBC {fn now()} escape for the current time.
        FN_MAP.addBoundParameter("users_pk1", BbAttribute.Type.ID);
        FN_MAP.addLiteralParameter("available_ind");
        FN_MAP.addLiteralParameter("partially_visible_ind");
        FN_MAP.addLiteralParameter("cnthndlr_handle");
        FN_MAP.addLiteralParameter("web_url_host");
        FN_MAP.addLiteralParameter("start_date");
        FN_MAP.addLiteralParameter("end_date");
        FN_MAP.addLiteralParameter("{fn now()}");

        FN_MAP.setResultType(BbAttribute.Type.BOOLEAN);

        MAP = new ContentStatusDbMap();
    }
}
