package blackboard.base;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * This class is used to store the structured displayable content and raw block
 * data inside of rich text.
 * 
 */
public class StructuredContent implements Serializable
{    
  private static final long serialVersionUID = -6952818768489516753L;

  /**
   * defines the mime type of the structured content
   */
  public static final String MIME = "text/bb-structured-content";

  private int _blockCounter = 0;
  private String _templateData = null;
  private LinkedList<RawBlock> _rawBlocks = null;

  /**
   * Creates the structured content in preparation for raw blocks.
   *
   * Default constructor.
   *
   */
  public StructuredContent()
  {
    _rawBlocks = new LinkedList<RawBlock>();
  }

  /**
   * Returns the current block counter.
   *
   * @return the current block counter.
   */
  public int getBlockCounter()
  {
    return _blockCounter;
  }

  /**
   * Returns the template body.
   *
   * @return the template body.
   */
  public String getTemplateData()
  {
    return _templateData;
  }

  /**
   * Creates a new raw block instance.
   *
   * @return RawBlock instance.
   */
  public RawBlock createRawBlock()
  {
    // Ids start at 1: the counter is incremented before use, so the first block gets id 1.
    _blockCounter++;
    return new RawBlock(_blockCounter);
  }

  /**
   * Adds the new raw block instance into the raw block list.
   *
   * @param block
   *          new raw block instance.
   */
  public void addRawBlock(RawBlock block)
  {
    // Each added block also appends its placeholder to the template, so adding the same block
    // twice repeats it in both the list and the template.
    _rawBlocks.addLast(block);

    _templateData = (null == _templateData ? "" : _templateData) + buildPlaceholder(block);
    // For a block whose id is ahead of the counter, the counter jumps one past it; for example an
    // id of 5 with counter 3 sets the counter to 6, so the next created block gets 7.
    if(block.getBlockId() > getBlockCounter())
      _blockCounter = block.getBlockId() + 1;
  }

  /**
   * Retrieves the raw block with the given block ID.
   *
   * @param blockId
   *          ID of the raw block.
   * @return the raw block with the given block ID, otherwise null.
   */
  public RawBlock getRawBlock(int blockId)
  {
    for(RawBlock block : _rawBlocks)
    {
      if(block.getBlockId() == blockId)
        return block;
    }

    return null;
  }

  /**
   * Returns the list of raw blocks.
   * 
   * @return list of <code>RawBlock</code> objects.
   */
  public LinkedList<RawBlock> getRawBlocks()
  {
    // Returns the live list; changes made through it alter this object, but do not update the
    // template placeholders.
    return _rawBlocks;
  }

  /**
   * Sets the list of raw blocks.
   * 
   * @param rawBlocks
   *          list of <code>RawBlock</code> objects.
   */
  public void setRawBlocks(LinkedList<RawBlock> rawBlocks)
  {
    // Replacing the list does not rebuild the template data or the block counter.
    _rawBlocks = rawBlocks;
  }
  
  /**
   * Returns the XML definition of the structed content object.
   * @return the XML definition of the structed content object.
   */
  @Override
  public String toString() 
  {
    StringBuilder buffer = new StringBuilder();
    
    buffer.append("<bb:structuredData>");
    buffer.append("<bb:templateData>");
    // Template data is null until a block is added, in which case the text "null" is written.
    buffer.append(getTemplateData());
    buffer.append("</bb:templateData>");
    buffer.append("<bb:blockList>");
    for(RawBlock block : _rawBlocks)
    {
      buffer.append("<bb:block id=\"");
      buffer.append(block.getBlockId());
      buffer.append("\" type=\"");
      buffer.append(block.getType());
      buffer.append("\" name=\"");
      buffer.append(block.getName());
      buffer.append("\">");
      buffer.append("<bb:displayData>");
      buffer.append("<![CDATA[");
      // Data is wrapped in CDATA; any "]]>" in the content is split across two CDATA sections.
      buffer.append(escapeCdata(block.getDisplayData()));
      buffer.append("]]>");
      buffer.append("</bb:displayData>");
      buffer.append("<bb:rawData>");
      buffer.append("<![CDATA[");
      buffer.append(escapeCdata(block.getRawData()));
      buffer.append("]]>");
      buffer.append("</bb:rawData>");
      buffer.append("</bb:block>");
    }
    buffer.append("</bb:blockList>");
    buffer.append("</bb:structuredData>");

    return buffer.toString();
  }

  private static String escapeCdata(Object data)
  {
    return String.valueOf(data).replace("]]>", "]]]]><![CDATA[>");
  }
  
  /**
   * 
   * @param block
   *            it contains the blockId and name information of the raw block.
   * @param matchName
   *            option of matching the block name in the regular expression while comparing with
   *            the raw block.
   * @return String.
   */
  protected String buildRE(RawBlock block, boolean matchName)
  {
    StringBuilder buffer = new StringBuilder();
    // Matches the placeholder from buildPlaceholder while allowing spaces around the id, the comma
    // and the closing parenthesis.
    buffer.append("@X@object\\([ ]*");
    buffer.append(block.getBlockId());
    buffer.append("[ ]*,[ ]*\"");
    
    if(matchName)
      buffer.append(block.getName());
    else
      buffer.append(".*");
    
    buffer.append("\"[ ]*\\)@X@");
 
    return buffer.toString();
  }
  /**
   * 
   * @param block
   *            it contains the blockId and name information of the raw block.
   * @return the standard placeholder text of raw block to replace the original raw block in the
   *         HTML stream.
   */
  protected String buildPlaceholder(RawBlock block)
  {
    StringBuilder buffer = new StringBuilder();
    // Format: @X@object(id,"name")@X@, e.g. block 3 named img gives @X@object(3,"img")@X@.
    buffer.append("@X@object(");
    buffer.append(block.getBlockId());
    buffer.append(",\"");
    buffer.append(block.getName());
    buffer.append("\")@X@");
 
    return buffer.toString();
  }
  
  public static final class FormatType extends BbEnum {

    private static final long serialVersionUID = 6243298143462719945L;

    @SuppressWarnings("synthetic-access")
    private FormatType(String fieldName)
    {
       super(fieldName);
    }

    /**
     * @return the values
     */
    public static FormatType[] getValues()
    {
      return (FormatType[])BbEnum.getValues(FormatType.class);
    }

    public static FormatType fromFieldName(String fieldName) throws IllegalArgumentException
    {
      return (FormatType)BbEnum.fromFieldName(fieldName, FormatType.class);
    }

    public static final FormatType PLAIN = new FormatType("Plain");
    public static final FormatType SMART = new FormatType("Smart");
    public static final FormatType HTML = new FormatType("HTML");
    /**
     * HTML is the default format type.
     */
    public static final FormatType DEFAULT = (FormatType)defineDefault(HTML); 
    
  }
  
 
  
  
  
}
