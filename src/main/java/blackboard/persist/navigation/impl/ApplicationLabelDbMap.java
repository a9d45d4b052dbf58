/*
 * Maps ApplicationLabel objects onto the application_label table for the persistence layer. The
 * static block runs once at class load and registers the primary key pk1 as output-only, plus the
 * application and label string columns, which are used as input both on insert and on update.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.ApplicationLabel;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * @see blackboard.data.navigation.ApplicationLabel
 */
public class ApplicationLabelDbMap
{
    public static final DbObjectMap MAP =
        new DbBbObjectMap(ApplicationLabel.class, "application_label");

    static
    {
        MAP.addMapping(new IdMapping("id", ApplicationLabel.DATA_TYPE,
                                     "pk1", Use.OUTPUT, Use.NONE, true));
        MAP.addMapping(new StringMapping("Application", "application",
                                         Use.INPUT, Use.INPUT, false));
        MAP.addMapping(new StringMapping("Label", "label",
                                         Use.INPUT, Use.INPUT, false, true));
    }
}
