/*
 * Defines, once at class load, how Channel objects map to the channel table, pairing each property
 * name with its column and giving each mapping its insert and update use. Queries built on MAP
 * refer to properties by these names, so a renamed name breaks them.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.plugin.PlugIn;
import blackboard.portal.data.Channel;

public class ChannelDbMap
{

    public static final DbObjectMap MAP;

    static
    {
        MAP = new DbBbObjectMap(blackboard.portal.data.Channel.class, "channel");
        // pk1 is the only mapping flagged as key; it is OUTPUT on insert and NONE on update, while
        // every other column is INPUT for both.
        MAP.addMapping(new IdMapping("id", Channel.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
        // plugins_pk1 holds an id of PlugIn's data type, tying each channel to a plug-in record.
        MAP.addMapping(new IdMapping("PlugInId", PlugIn.DATA_TYPE, "plugins_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new StringMapping("Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
        MAP.addMapping(new StringMapping("ChannelUrl", "channel_url", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new StringMapping("DataUrl", "data_url", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new StringMapping("ExtRef", "ext_ref", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        // Description uses ClobMapping rather than StringMapping, so it is read and written
        // through the large-object path.
        MAP.addMapping(new ClobMapping("Description", "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
        MAP.addMapping(new StringMapping("ImageUrl", "image_url", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        // UpdateFrequency is stored as an integer, and LastUpdated as a Calendar in the
        // update_date column, whose name differs from the property.
        MAP.addMapping(new IntegerMapping("UpdateFrequency", "update_frequency", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new CalendarMapping("LastUpdated", "update_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    }
}
