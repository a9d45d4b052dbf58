/*
 * Describes how ProductInstanceActivity rows in the system_tracking table map to object fields, as
 * one shared DbObjectMap built once when the class is first loaded. The static block registers
 * fifty column mappings: forty-nine integer counters and a single calendar TIMESTAMP. Java class
 * initialization runs the whole block before any other class can read MAP, so every user sees all
 * fifty mappings. Each column name here matches an attribute name that
 * ProductInstanceActivityXmlPersisterImpl writes, so renaming a column without renaming that
 * attribute puts the two outputs out of step.
 */
package blackboard.platform.tracking.persist.impl;

import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.tracking.data.ProductInstanceActivity;

public class ProductInstanceActivityDbMap {
    /**
     * MAP is a single public instance that addMapping changes in place, so any later addMapping
     * call on it affects every loader or persister that uses it.
     */
    public static final DbObjectMap MAP = new DbBbObjectMap(
            ProductInstanceActivity.class, "system_tracking");

    static {
        // Each integer mapping passes its name twice, INPUT for both use arguments and false, so
        // the entries differ only in column name; TIMESTAMP below is the one exception.
        MAP.addMapping(new IntegerMapping("ACTIVE_COURSE_USERS",
                "ACTIVE_COURSE_USERS", Mapping.Use.INPUT, Mapping.Use.INPUT,
                false));

        MAP.addMapping(new IntegerMapping("ACTIVECOURSES", "ACTIVECOURSES",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("ACTIVEORGANIZATIONS",
                "ACTIVEORGANIZATIONS", Mapping.Use.INPUT, Mapping.Use.INPUT,
                false));

        MAP.addMapping(new IntegerMapping("ACTIVEUSERS", "ACTIVEUSERS",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("CARTRIDGES", "CARTRIDGES",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("COURSE_PAGE_VIEWS",
                "COURSE_PAGE_VIEWS", Mapping.Use.INPUT, Mapping.Use.INPUT,
                false));

        // COURSE_USERS_B through COURSE_USERS_U form a family of six columns keyed by the letters
        // B, G, P, S, T and U; each has a matching attribute and getter used by the XML persister.
        MAP.addMapping(new IntegerMapping("COURSE_USERS_B", "COURSE_USERS_B",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("COURSE_USERS_G", "COURSE_USERS_G",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("COURSE_USERS_P", "COURSE_USERS_P",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("COURSE_USERS_S", "COURSE_USERS_S",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("COURSE_USERS_T", "COURSE_USERS_T",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("COURSE_USERS_U", "COURSE_USERS_U",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("COURSES", "COURSES",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        // INST_USERS_1 through INST_USERS_20 are twenty numbered integer columns; adding a
        // twenty-first takes a new mapping here, plus a new getter and attribute if the XML output
        // is to carry it.
        MAP.addMapping(new IntegerMapping("INST_USERS_1", "INST_USERS_1",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("INST_USERS_2", "INST_USERS_2",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("INST_USERS_3", "INST_USERS_3",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("INST_USERS_4", "INST_USERS_4",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("INST_USERS_5", "INST_USERS_5",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("INST_USERS_6", "INST_USERS_6",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("INST_USERS_7", "INST_USERS_7",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("INST_USERS_8", "INST_USERS_8",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("INST_USERS_9", "INST_USERS_9",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("INST_USERS_10", "INST_USERS_10",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("INST_USERS_11", "INST_USERS_11",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("INST_USERS_12", "INST_USERS_12",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("INST_USERS_13", "INST_USERS_13",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("INST_USERS_14", "INST_USERS_14",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("INST_USERS_15", "INST_USERS_15",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("INST_USERS_16", "INST_USERS_16",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("INST_USERS_17", "INST_USERS_17",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("INST_USERS_18", "INST_USERS_18",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("INST_USERS_19", "INST_USERS_19",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("INST_USERS_20", "INST_USERS_20",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        // The two LOGIN_ATTEMPTS columns are separate counters; nothing in this map links or sums
        // them.
        MAP.addMapping(new IntegerMapping("LOGIN_ATTEMPTS_FAILURE",
                "LOGIN_ATTEMPTS_FAILURE", Mapping.Use.INPUT, Mapping.Use.INPUT,
                false));

        MAP.addMapping(new IntegerMapping("LOGIN_ATTEMPTS_SUCCESS",
                "LOGIN_ATTEMPTS_SUCCESS", Mapping.Use.INPUT, Mapping.Use.INPUT,
                false));

        MAP.addMapping(new IntegerMapping("ORGANIZATIONS", "ORGANIZATIONS",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("PAGE_VIEWS", "PAGE_VIEWS",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("SESSIONS", "SESSIONS",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("SYSTEMEXTENSIONS",
                "SYSTEMEXTENSIONS", Mapping.Use.INPUT, Mapping.Use.INPUT,
                false));

        // TIMESTAMP is the only CalendarMapping and the only entry passing Mapping.Use.NONE for
        // both use arguments, so its use settings differ from all forty-nine INPUT counters; the
        // XML persister still writes it, formatting it through ProductInstanceActivity.formatDate.
        MAP.addMapping(new CalendarMapping("TIMESTAMP", "TIMESTAMP",
                Mapping.Use.NONE, Mapping.Use.NONE, false));

        MAP.addMapping(new IntegerMapping("USERS", "USERS", Mapping.Use.INPUT,
                Mapping.Use.INPUT, false));

        // AVAILABLE_USERS and USERS are separate columns, and the persister writes them as
        // separate attributes.
        MAP.addMapping(new IntegerMapping("AVAILABLE_USERS",
                "AVAILABLE_USERS", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        // USERS_A through USERS_Z form an eight-member family keyed by the letters A, C, H, N, O,
        // R, U and Z; no mapping exists for any other letter.
        MAP.addMapping(new IntegerMapping("USERS_A", "USERS_A",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("USERS_C", "USERS_C",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("USERS_H", "USERS_H",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("USERS_N", "USERS_N",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("USERS_O", "USERS_O",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("USERS_R", "USERS_R",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        MAP.addMapping(new IntegerMapping("USERS_U", "USERS_U",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        // Last mapping in the block; a mapping added after it is still registered before MAP is
        // first read, because the static initializer finishes during class initialization.
        MAP.addMapping(new IntegerMapping("USERS_Z", "USERS_Z",
                Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    }
}
