/*
 * Maps Cartridge objects onto the cartridge table through one DbObjectMap built in a static
 * initializer. The map holds an id keyed on pk1, two timestamp columns, string and clob text
 * columns, an enum type stored as a one-letter code and two numeric ids. Callers reach the columns
 * through MAP and the type codes through TYPE_MAPPING.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.Cartridge;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class CartridgeDbMap {
  public static final DbObjectMap MAP;
  public static final BbEnumMapping TYPE_MAPPING;

  static {
    MAP = new DbBbObjectMap(Cartridge.class, "cartridge");
    MAP.addMapping(new IdMapping("id", Cartridge.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    
    // Both timestamp columns pass Mapping.Use.NONE for both use arguments, while every other
    // non-key column passes Mapping.Use.INPUT.
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));
      
    MAP.addMapping(new StringMapping("Identifier", "cartridge_id", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // From here on, each string and clob column passes a sixth argument of true, which Identifier,
    // the type and the two long columns leave out.
    MAP.addMapping(new StringMapping("PublisherName", "publisher_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new ClobMapping("Description", "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Secret", "secret", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("RequestUrl", "requesturl", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("SerialNo", "serialno", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    TYPE_MAPPING = new BbEnumMapping("Type", "type", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    // Type is stored as a single letter: E for EPACK and C for CARTRIDGE.
    TYPE_MAPPING.bind(Cartridge.Type.EPACK, "E");
    TYPE_MAPPING.bind(Cartridge.Type.CARTRIDGE, "C");
    TYPE_MAPPING.setDefault(Cartridge.Type.DEFAULT);
    MAP.addMapping(TYPE_MAPPING);

    MAP.addMapping(new LongMapping("InstId", "instid", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new LongMapping("OrgId", "orgid", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    MAP.addMapping(new ClobMapping("LicenseText", "license_text", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
  }
}
