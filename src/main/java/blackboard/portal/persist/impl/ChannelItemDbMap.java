/*
 * Defines, once at class load, how ChannelItem objects map to the channel_item table, one mapping
 * per property with its column and its insert and update use.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.portal.data.Channel;
import blackboard.portal.data.ChannelItem;

public class ChannelItemDbMap
{

    public static final DbObjectMap MAP;

    static
    {
        MAP = new DbBbObjectMap(blackboard.portal.data.ChannelItem.class, "channel_item");
        MAP.addMapping(new IdMapping("id", ChannelItem.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
        // channel_pk1 holds an id of Channel's data type, the same type ChannelDbMap uses for
        // channel.pk1, linking each item to its channel.
        MAP.addMapping(new IdMapping("ChannelId", Channel.DATA_TYPE, "channel_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new StringMapping("Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
        MAP.addMapping(new StringMapping("Url", "url", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        MAP.addMapping(new StringMapping("SearchField", "search_field", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
        // Description is mapped through ClobMapping, as in ChannelDbMap.
        MAP.addMapping(new ClobMapping("Description", "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    }
}
