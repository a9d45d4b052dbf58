/*
 * Models one cartridge row as a BbObject whose values live in the inherited _bbAttributes under
 * string keys. The constructor registers every key with a starting value, and Type tells an e-pack
 * from a cartridge.
 */
package blackboard.data.course;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * A content package (cartridge or e-pack) a course was built from (row of cartridge).
 */
public class Cartridge extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(Cartridge.class);

  public static final class Type extends BbEnum
  {
    private static final long serialVersionUID = 1L;

    public static final Type EPACK = new Type("EPACK");
    public static final Type CARTRIDGE = new Type("CARTRIDGE");
    /**
     * defineDefault marks CARTRIDGE as the default that the constructor uses, so a new object
     * counts as a cartridge until its type is set.
     */
    public static final Type DEFAULT = (Type) BbEnum.defineDefault(CARTRIDGE);

    private Type(String name)
    {
      super(name);
    }
  }

  public Cartridge()
  {
    _bbAttributes.setString("Identifier", null);
    _bbAttributes.setString("PublisherName", null);
    _bbAttributes.setString("Title", null);
    _bbAttributes.setString("Description", null);
    _bbAttributes.setString("Secret", null);
    _bbAttributes.setString("RequestUrl", null);
    _bbAttributes.setString("SerialNo", null);
    _bbAttributes.setBbEnum("Type", Type.DEFAULT);
    // Both numeric ids start at 0 and every text key starts at null. Code that reads these keys by
    // name must use exactly the spellings registered here.
    _bbAttributes.setLong("InstId", 0L);
    _bbAttributes.setLong("OrgId", 0L);
    _bbAttributes.setString("LicenseText", null);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
