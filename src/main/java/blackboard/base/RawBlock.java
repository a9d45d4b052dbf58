package blackboard.base;

import java.io.Serializable;

/**
 * This class is used to store the raw block detail.
 */

public class RawBlock
  implements Serializable
{
  private static final long serialVersionUID = -1095416906367855620L;
  
  // Variables.
  private final int _blockId;
  private String _name = null;
  private String _type = null;
  private String _rawData = null;
  private String _displayData = null;

  // Constructors.
  /**
   * Creates a raw block with assigned blockId.
   * 
   * @param blockId
   *          int
   */
  protected RawBlock(int blockId)
  {
    // The id is fixed at construction; the constructor is protected, so blocks are normally made
    // by StructuredContent.createRawBlock().
    _blockId = blockId;
  }

  // Methods.

  /**
   * Gets the blockId of the raw block.
   * 
   * @return int.
   */
  public int getBlockId()
  {
    return _blockId;
  }

  /**
   * Gets the name of the raw block in String.
   * 
   * @return name of raw block.
   */
  public String getName()
  {
    return _name;
  }

  /**
   * Sets the name of the raw block using String.
   * 
   * @param name
   *          name of raw block.
   */
  public void setName(String name)
  {
    _name = name;
  }

  /**
   * Gets the type of the raw block.
   * 
   * @return type of raw block.
   */
  public String getType()
  {
    return _type;
  }

  /**
   * Sets the type of the raw block.
   * 
   * @param type
   *          type of raw block.
   */
  public void setType(String type)
  {
    _type = type;
  }

  /**
   * Gets the raw data detail of the raw block.
   * 
   * @return raw data detail.
   */
  public String getRawData()
  {
    return _rawData;
  }

  /**
   * Sets the raw data detail of the raw block.
   * 
   * @param rawData
   *          raw data detail of raw block.
   */
  public void setRawData(String rawData)
  {
    _rawData = rawData;
  }

  /**
   * Gets the display handler result of the raw block.
   * 
   * @return display data detail of the raw block.
   */
  public String getDisplayData()
  {
    return _displayData;
  }

  /**
   * Sets the display handler result of the raw block.
   * 
   * @param displayData
   *          display data detail
   */
  public void setDisplayData(String displayData)
  {
    _displayData = displayData;
  }
}
