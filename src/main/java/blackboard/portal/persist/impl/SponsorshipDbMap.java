/*
 * Binds Sponsorship properties to columns of the sponsorships table in one static map filled
 * during class initialization. SponsorshipDbLoaderImpl builds its selects from this map by id,
 * TabId or Area, sorts its list results by Position, and caches each result under its CACHE_NAME.
 * Position and image size are integer columns, the text sits in a CLOB column, and the sponsorship
 * type is stored as a short code.
 */
package blackboard.portal.persist.impl;

import blackboard.data.navigation.Tab;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.portal.data.Sponsorship;

/**
 * Map of Sponsorship
 * 
 *
 * @see SponsorshipDbLoaderImpl
 * @see SponsorshipDbPersisterImpl
 */

public class SponsorshipDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(Sponsorship.class, "sponsorships");


	static
	{
		// The property name "id" is what loadById filters on, and it resolves to the pk1 column.
		MAP.addMapping(new IdMapping("id", Sponsorship.DATA_TYPE, "pk1",
										Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
		// loadByTabId filters on TabId and loadByArea filters on Area, so these two mappings
		// decide which rows each list call returns.
		MAP.addMapping(new IdMapping("TabId", Tab.DATA_TYPE, "tab_pk1",
										Mapping.Use.INPUT,Mapping.Use.INPUT,false));
		MAP.addMapping(new StringMapping("Area", "area_id",
									     Mapping.Use.INPUT, Mapping.Use.INPUT, false));
		MAP.addMapping(new StringMapping("Href", "href",
										 Mapping.Use.INPUT, Mapping.Use.INPUT, false));
		MAP.addMapping(new StringMapping("ImageSrc", "img", 
										 Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
		MAP.addMapping(new ClobMapping("Text", "out_sourced_text",  
											   Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
		MAP.addMapping(new StringMapping("ScreenShot", "screen_shot", 
										  Mapping.Use.INPUT, Mapping.Use.INPUT, false));
		// Both list loads sort by Position, so sponsorships come back in position order.
		MAP.addMapping(new IntegerMapping("Position", "position", 
										   Mapping.Use.INPUT, Mapping.Use.INPUT, false));
		MAP.addMapping(new IntegerMapping("ImageHeight", "img_height",
				 						  Mapping.Use.INPUT, Mapping.Use.INPUT, false));
		MAP.addMapping(new IntegerMapping("ImageWidth", "img_width", 
										  Mapping.Use.INPUT, Mapping.Use.INPUT, false));

		// The type is stored as a code that can differ from the enum name: IMAGE is written as
		// LOCAL and TEXT as OUT, while NONE keeps its own name.
		BbEnumMapping mgtMap = new BbEnumMapping("SponsorshipType", "type",
										         Mapping.Use.INPUT, Mapping.Use.INPUT, false);
		mgtMap.bind(Sponsorship.Type.NONE, "NONE");
		mgtMap.bind(Sponsorship.Type.IMAGE, "LOCAL");
		mgtMap.bind(Sponsorship.Type.TEXT, "OUT");
		// Sponsorship.Type.DEFAULT is registered as this mapping's default.
		mgtMap.setDefault(Sponsorship.Type.DEFAULT);
		MAP.addMapping(mgtMap);
	}

}
