/*
 * Declares how CollabArchiveDescriptor properties map to columns of the collab_archive_descriptor
 * table, as one shared DbObjectMap that the archive loader uses both to build its queries and to
 * turn result rows back into objects.
 */
package blackboard.collab.persist.impl;

import blackboard.collab.data.CollabArchiveDescriptor;
import blackboard.collab.data.CollabSession;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

public class CollabArchiveDescriptorDbMap
{
    public static final DbObjectMap MAP = new DbBbObjectMap( CollabArchiveDescriptor.class,
            "collab_archive_descriptor" );

    /**
     * Runs once when the class loads, so MAP is complete before any loader reads it. The loader
     * looks mappings up by property name, such as id and CollabSessionId, so renaming these breaks
     * its queries.
     */
    static
    {
        MAP.addMapping( new IdMapping( "id", CollabArchiveDescriptor.DATA_TYPE, "pk1", Use.OUTPUT,
                Use.NONE, true ) );
        // collab_session_pk1 is the column the filtered search reads through getColumns()[0].
        MAP.addMapping( new IdMapping( "CollabSessionId", CollabSession.DATA_TYPE, "collab_session_pk1",
                Use.INPUT, Use.INPUT, false ) );
        MAP.addMapping( new CalendarMapping( "CreateDate", "create_date", Use.INPUT, Use.INPUT, false ) );
        MAP.addMapping( new CalendarMapping("EndDate", "end_date", Use.INPUT, Use.INPUT, false) );
        MAP.addMapping( new StringMapping( "Title", "title", Use.INPUT, Use.INPUT, false, true ));
        MAP.addMapping( new IntegerMapping( "FileSizeBytes", "file_size_bytes", Use.INPUT, Use.INPUT, false ));
        MAP.addMapping( new BooleanMapping( "IsAvailable", "is_available", Use.INPUT, Use.INPUT, false) );
    }
}
