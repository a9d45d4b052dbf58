/*
 * Wraps a content resource id as a value type that Jackson writes and reads as a bare JSON string.
 * Incoming text goes through getIdString, which accepts only values that ResourceUtil recognises
 * as permanent ids. It stores the derived resource id with a leading underscore and throws
 * IllegalArgumentException for anything else. The stored string alone drives equals, hashCode,
 * compareTo and toString.
 */
package blackboard.platform.rest.util;

import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.rest.documentation.BaseSelfDocumentingType;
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

@JsonSerialize(using=XythosIdTORest.XythosRestIdSerialization.class)
@JsonDeserialize(using=XythosIdTORest.XythosRestIdDeSerialization.class)
public class XythosIdTORest extends BaseSelfDocumentingType
    implements Comparable<XythosIdTORest>
{
  public static final String NULL = "NULL";

  /**
   * Set once, in a constructor; the String and Resource constructors both pass through
   * getIdString, while the no-argument one stores its value directly.
   */
  private final String _idString;

  public XythosIdTORest()
  {
    super();

    _idString = "_123_1";
  }

  public XythosIdTORest(String xid)
  {
    super();

    this._idString = getIdString(xid);
  }

  /**
   * Delegates to the String constructor, so a resource whose permanent id fails the check makes
   * construction throw.
   */
  public XythosIdTORest(final Resource resource)
  {
    this(resource.getPermanentId());
  }

  @JsonIgnore
  public String getTextId()
  {
    return _idString;
  }

  /**
   * Returns null for a null wrapper instead of throwing.
   */
  public static String safeGetTextId(final XythosIdTORest xidTORest)
  {
    if(xidTORest != null)
    {
      return xidTORest.getTextId();
    }

    return null;
  }

  @Override
  public int compareTo(XythosIdTORest o)
  {
    final String other = o == null ? null : o._idString;

    if(other == null && _idString == null)
    {
      return 0;
    }

    if(other == null)
    {
      return 1;
    }

    if(_idString == null)
    {
      return -1;
    }

    return _idString.compareTo(other);
  }

  @Override
  public XythosIdTORest getSampleObject(final String sampleType, final Integer intention)
  {
    if("full".equals(sampleType))
    {
      return this;
    }

    return null;
  }

  public static class XythosRestIdSerialization extends JsonSerializer<XythosIdTORest>
  {
    @Override
    public void serialize(final XythosIdTORest value,
                          final JsonGenerator jgen,
                          final SerializerProvider provider)
        throws IOException, JsonProcessingException
    {
      // Writes the id as a plain JSON string rather than as an object with fields.
      jgen.writeString(value.getTextId());
    }

    @Override
    public boolean isEmpty(final SerializerProvider provider, final XythosIdTORest value)
    {
      // Reports a wrapper with no id as empty, so Jackson inclusion rules that drop empty values
      // can leave it out.
      return value == null || value._idString == null;
    }
  }

  public static class XythosRestIdDeSerialization extends JsonDeserializer<XythosIdTORest>
  {
    @Override
    public XythosIdTORest deserialize(final JsonParser jp,
                                                       final DeserializationContext ctxt)
        throws IOException, JsonProcessingException
    {
      // Rebuilds the wrapper from the token text, so JSON input gets the same permanent-id check
      // and can throw IllegalArgumentException.
      return new XythosIdTORest(jp.getText());
    }
  }

  public static class XythosRestIdKeySerialization extends JsonSerializer<XythosIdTORest>
  {
    @Override
    public void serialize(final XythosIdTORest value,
                          final JsonGenerator jgen,
                          final SerializerProvider provider)
        throws IOException, JsonProcessingException
    {
      // Writes the id as a field name, so the wrapper can act as a JSON object key.
      jgen.writeFieldName(value.getTextId());
    }
  }

  @Override
  public int hashCode()
  {
    final int prime = 37;

    int result = 1;
    // Hashes only the id string, to match equals; a null id gives 37 * 1 + 0 = 37.
    result = prime * result + ((_idString == null) ? 0 : _idString.hashCode());

    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }

    if (obj == null)
    {
      if(_idString == null)
      {
        return true;
      }

      return false;
    }

    if (getClass() != obj.getClass())
    {
      return false;
    }

    XythosIdTORest other = (XythosIdTORest) obj;
    if (_idString == null)
    {
      if (other._idString != null)
      {
        return false;
      }
    }
    else
    {
      if (!_idString.equals(other._idString))
      {
        return false;
      }
    }

    return true;
  }

  @Override
  public String toString()
  {
    final StringBuilder builder = new StringBuilder();

    if(_idString != null)
    {
      builder.append(_idString);
    }

    return builder.toString();
  }

  private String getIdString(final String xid)
  {
    if(StringUtil.notEmpty(xid))
    {
      // The leading underscore is removed only for the isPermanentId check. The original string is
      // what gets converted, and the result gains an underscore if it lacks one.
      final String premId = (xid.startsWith("_") ? xid.substring(1) : xid);

      if((StringUtil.notEmpty(xid)) && (ResourceUtil.isPermanentId(premId)))
      {
        return ResourceUtil.prefixWithUnderscoreIfNotAlreadyTheCase(
            ResourceUtil.getResourceIdFromPermanentId(xid));
      }
    }

    // Null, empty and non-permanent-id input all end here.
    throw new IllegalArgumentException("Invalid value for xid: " + xid);
  }
}
