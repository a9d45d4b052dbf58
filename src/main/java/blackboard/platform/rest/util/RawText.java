/*
 * Wraps a text value that travels through REST JSON as a plain string. Construction can undo
 * escaping, while `getHtmlEscapedText` escapes for HTML only when the text is read. The nested
 * serializer writes the stored text as is, and the deserializer stores incoming JSON text without
 * unescaping. Static null-tolerant helpers test and read instances. Equality and hashing use the
 * exact text, while ordering delegates to `LocalizationUtil.compareStringsIgnoreCase`.
 */
package blackboard.platform.rest.util;

import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.rest.documentation.BaseSelfDocumentingType;
import blackboard.platform.security.EscapeUtility;
import blackboard.util.StringUtil;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;

/**
 * Transfer object
 *
 */
@JsonSerialize(using=RawText.RawTextSerialization.class)
@JsonDeserialize(using=RawText.RawTextDeSerialization.class)
public class RawText extends BaseSelfDocumentingType implements Comparable<RawText>  {

  /**
   * May be null; every static helper and comparison handles that case.
   */
  private String _text;

  // Default constructor
  public RawText() {
    // Fixed sample text used when a default instance is built for documentation.
    _text = "Raw Text";
  }

  // Wrap text as-is (not unescaped)
  public RawText(String rawText) {
    // Stores the text without unescaping it.
    this(rawText, false);
  }

  // Unescape the text if it is marked as escaped
  public RawText(String text, boolean isEscaped) {
    // Unescapes only when the caller marks the text as escaped and it is non-empty; null and ""
    // are stored as given.
    if(isEscaped && text != null && !text.equals(""))
      _text = EscapeUtility.unescape(text, false, false);
    else
      _text = text;
  }

  @JsonIgnore
  public String getRawText() {
    return _text;
  }

  public static String safeGetRawText(RawText rawText) {
    if(null != rawText) {
      // A null wrapper and a wrapper around null text both give null.
      return rawText.getRawText();
    } else {
      return null;
    }
  }

  @JsonIgnore
  public String getHtmlEscapedText() {
    // Escapes on every call; the stored text is left unchanged.
    return(EscapeUtility.escapeForHTML(_text));
  }

  @Override
  public RawText getSampleObject(String selector, Integer templateType) {
    if("full".equals(selector))
      return this;
    return null;
  }

  public static boolean notEmpty(RawText rawText) {
    // Non-empty according to `StringUtil`, applied to the stored text after any unescaping done at
    // construction.
    return rawText != null && StringUtil.notEmpty(rawText.getRawText());
  }

  public static boolean isEmpty(RawText text) {
    return text == null || StringUtil.isEmpty(text.getRawText());
  }

  public static class RawTextSerialization extends JsonSerializer<RawText> {

    @Override
    public void serialize(RawText value, JsonGenerator jgen, SerializerProvider provider)
        throws IOException, JsonProcessingException {
      // Writes the stored text with no HTML escaping applied.
      jgen.writeString(value.getRawText());
    }

    @Override
    public boolean isEmpty(SerializerProvider provider, RawText value) {
      // Lets Jackson leave out properties whose text is null or empty.
      return RawText.isEmpty(value);
    }

  }
  public static class RawTextDeSerialization extends JsonDeserializer<RawText> {

    @Override
    public RawText deserialize(JsonParser jp, DeserializationContext ctxt)
        throws IOException, JsonProcessingException {
      // Passing false means JSON input is stored verbatim; no unescaping is applied to request
      // text.
      return new RawText(jp.getText(), false);
    }

  }

  public RawText trim() {
    // Returns a new instance and leaves this one unchanged; null text stays null.
    String trimmedText = (_text == null ? null : _text.trim());
    // The one-argument constructor is used so the trimmed text is not unescaped a second time.
    return new RawText(trimmedText);
  }

  ////////
  // Compare and hashcode/equals
  ///////

  @Override
  public int compareTo(RawText o) {
    // Orders a null argument or null text before any text, then delegates to
    // `LocalizationUtil.compareStringsIgnoreCase`.
    String other = (null == o ? null : o.getRawText());
    if(null == other && null == _text)
      return 0;
    if(null == other)
      return 1;
    if(null == _text)
      return -1;
    return LocalizationUtil.compareStringsIgnoreCase(_text, other, null);
  }

  @Override
  public String toString() {
    // Returns the stored text itself, which may be null.
    return(_text);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Hashes the exact text, consistent with the case-sensitive `equals`.
    result = prime * result + ((_text == null) ? 0 : _text.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      if(null == _text) {
        return true;
      } else {
        return false;
      }
    }

    if (getClass() != obj.getClass()) {
      return false;
    }
    RawText other = (RawText) obj;
    if (_text == null) {
      if (other._text != null) {
        return false;
      }
    } else if (!_text.equals(other._text)) {
      return false;
    }
    return true;
  }
}
