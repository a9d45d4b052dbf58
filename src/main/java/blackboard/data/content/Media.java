/*
 * Reads and writes media display settings for a Content item, keeping each setting as a string in
 * the inherited extended data under a fixed key. Setters turn typed values into strings and
 * getters parse them back, with fallbacks for absent values. Text setters store an empty string
 * for null, and height and width map null to an empty string and back. Flags read as false unless
 * the stored text is "true", and quality falls back to Best.
 */
package blackboard.data.content;

import blackboard.persist.DataType;
import blackboard.util.StringUtil;

public class Media extends Content {
  
  private static final long serialVersionUID = -4627847089491332554L;

 
  public Media(){}
  
  public static final DataType DATA_TYPE = new DataType(Media.class);
  
  /**
   * Keys under which each setting is kept in the extended data; renaming one means values stored
   * under the old key are no longer found by the getters.
   */
  private static final String ALT_TEXT = "altText";
	private static final String LONG_DESCRIPTION = "longDescription";
	private static final String BORDER = "border";
	private static final String TARGET_URL = "targetUrl";
	private static final String NEW_WINDOW = "newWindow";
	private static final String WIDTH = "width";
  private static final String HEIGHT = "height";
	private static final String AUTO_START = "autoStart";
	private static final String LOOP = "loop";
	private static final String QUALITY = "quality";
	private static final String TRANSCRIPT_NAME = "transcriptName";
  
  public String getAltText() {
    return this.getExtendedData().getValue(ALT_TEXT);
  }
  
  public void setAltText(String altText) {
    this.getExtendedData().setValue(ALT_TEXT, (altText != null ? altText : ""));
  }
  
  public String getLongDescription() {
    return this.getExtendedData().getValue(LONG_DESCRIPTION);
  }
  
  public void setLongDescription(String longDescription) {
    this.getExtendedData().setValue(LONG_DESCRIPTION, (longDescription != null ? longDescription : ""));
  }
  
  public int getBorder() {
    String border = this.getExtendedData().getValue(BORDER);
    // A missing border reads as 0; otherwise the stored text is parsed, so setBorder(3) stores "3"
    // and reads back as 3.
    return (border != null ? Integer.parseInt(border) : 0);
  }
  
  public void setBorder(int border) {
    this.getExtendedData().setValue(BORDER, String.valueOf(border));
  }
  
  public String getTargetUrl() {
    return this.getExtendedData().getValue(TARGET_URL);
  }
  
  public void setTargetUrl(String targetUrl) {
    this.getExtendedData().setValue(TARGET_URL, (targetUrl != null ? targetUrl : ""));
  }
  
  public Integer getHeight() {
    String height = this.getExtendedData().getValue(HEIGHT);
    // Only text that passes StringUtil.notEmpty is parsed, so "240" reads back as 240; otherwise
    // null is returned, which pairs with setHeight(null) storing an empty string.
    return (StringUtil.notEmpty(height) ? Integer.valueOf(height) : null);
  }
  
  public void setHeight(Integer height) {
    this.getExtendedData().setValue(HEIGHT, (height != null ? String.valueOf(height) : ""));
  }
  
  public Integer getWidth() {
    String width = this.getExtendedData().getValue(WIDTH);
    return (StringUtil.notEmpty(width) ? Integer.valueOf(width) : null);
  }
  
  public void setWidth(Integer width) {
    this.getExtendedData().setValue(WIDTH, (width != null ? String.valueOf(width) : ""));
  }
  
  public boolean isNewWindow() {
    String newWindow = this.getExtendedData().getValue(NEW_WINDOW);
    // Boolean.valueOf gives true only for "true" in any letter case, so a missing value (null) or
    // any other text reads as false.
    return Boolean.valueOf(newWindow);
  }
  
  public void setNewWindow(boolean newWindow) {
    this.getExtendedData().setValue(NEW_WINDOW, String.valueOf(newWindow));
  }
  
  public boolean isAutoStart() {
    String autoStart = this.getExtendedData().getValue(AUTO_START);
    return Boolean.valueOf(autoStart);
  }

  public void setAutoStart(boolean autoStart) {
    this.getExtendedData().setValue(AUTO_START, String.valueOf(autoStart));
  }
  
  public boolean isLoop() {
    String loop = this.getExtendedData().getValue(LOOP);
    return Boolean.valueOf(loop);
  }
  
  public void setLoop(boolean loop) {
    this.getExtendedData().setValue(LOOP, String.valueOf(loop));
  }
  
  public Quality getQuality() {
    String quality = this.getExtendedData().getValue(QUALITY);
    Quality q = null;
    try { 
      // A missing value gives Best. Text that names no constant, such as "high" in lower case,
      // makes valueOf throw, and the catch below also returns Best.
      q = (quality != null ? Quality.valueOf(quality) : Quality.Best);
    }
    catch (Exception exception) {
      q = Quality.Best;
    }
    return q;
  }
  
  public void setQuality(Quality quality) {
    // A null quality is stored as "Best", so it reads back the same as the getter's fallback.
    this.getExtendedData().setValue(QUALITY, (quality != null ? quality.name() : Quality.Best.name()));
  }
  
  public String getTranscriptName() {
    return this.getExtendedData().getValue(TRANSCRIPT_NAME);
  }
  
  public void setTranscriptName(String transcriptName) {
    this.getExtendedData().setValue(TRANSCRIPT_NAME, (transcriptName != null ? transcriptName : ""));
  }
  
  /**
   * Constants are stored by name, so renaming or removing one makes values stored under the old
   * name read back as Best.
   */
  public enum Quality {
    Low,
    Medium,
    High,
    Best
  };
  
}
