/*
 * Carries an entity id through REST JSON as a plain string. The id may be a well-formed external
 * id, a keyword such as "me" kept only as raw text, or a documentation sample accepted without
 * checks. The string constructor sorts its input: anything matching the keyword pattern, or
 * failing to round-trip through `Id.stringToString`, keeps only `_rawString`. The `getId` and
 * static `safeGet` helpers then either parse `_idString` into an `Id` of a given data type, or
 * hand `_rawString` to an `IdKeywordTranslator`. Equality, ordering, hashing and serialization
 * look only at `_idString`.
 */
package blackboard.platform.rest.util;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.context.ContextManagerFactory;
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
import java.util.regex.Pattern;

@JsonSerialize(using=IdTORest.RestIdSerialization.class)
@JsonDeserialize(using=IdTORest.RestIdDeSerialization.class)
public class IdTORest extends BaseSelfDocumentingType implements Comparable<IdTORest> {

  /**
   * Exact, case-sensitive marker the string constructor treats as no id at all, leaving both
   * strings null.
   */
  public static final String NULL = "NULL";
  private String _idString;
  /**
   * Holds the caller's text even when it was rejected as an id, so that a keyword translator can
   * still read it.
   */
  private String _rawString;

  // When set, the id is trusted as valid without checking (used for documentation).
  private boolean _trustMeIAmDocumenting = false;

  /**
   * A translator that translates the 'me' keyword into the context user's Id. 
   */
  public static class MeIdKeywordTranslator implements IdKeywordTranslator {
    @Override
    public Id translatedKeywordToId(String keyword) {
      if("me".equals(keyword)) {
        // Resolves "me" to the user id of the current request context; every other keyword yields
        // null.
        return ContextManagerFactory.getInstance().getContext().getUserId();
      } else {
        return null;
      }
    }
  }

  // Constructors

  // Sample id for self-documenting types.
  public IdTORest() {
    // Fixed sample id used when a default instance is built for documentation.
    _idString = "_123_1";
  }

  /**
   * Matches letters only (e.g. "me", "activated") or letters, a colon, then any text without a
   * slash (e.g. "activated:SIS"). An id like "_123_1" starts with an underscore, so it does not
   * match and goes on to id parsing.
   */
  private static final Pattern KEYWORD_PATTERN = Pattern.compile("([a-zA-Z]+|[a-zA-Z]+:[^/]+)");
  public IdTORest(String id) {
    if(!NULL.equals(id)) {
      _rawString = id;

      // Ignore anything that looks like a life cycle state or keyword like activated,activated:SIS, etc..
      if(!StringUtil.isEmpty(id) && !KEYWORD_PATTERN.matcher(id).matches()) {
        // The text is kept only if normalizing it returns the identical string. Any change, or an
        // empty result, marks it as not an id, so only `_rawString` remains.
        _idString = Id.stringToString(id);
        if(StringUtil.isEmpty(_idString)) {
          _idString = null;
        } else if(!_idString.equals(id)) {
          _idString = null;
        }
      } else {
        _idString = null;
      }
    }
  }

  // Dynamic id documentation strings.
  public IdTORest(String id, boolean trustMe) {
    // No parsing or checks; the text is stored as the id and the flag makes `isValid` and
    // `safeGetTextId` accept it.
    _idString = id;
    _trustMeIAmDocumenting = trustMe;
  }

  public IdTORest(Id id) {
    // An invalid `Id` leaves both strings null, giving an empty instance.
    if(Id.isValid(id))
      _idString = id.toExternalString();
  }

  @JsonIgnore
  public String getTextId() {
    return _idString;
  }

  public static String safeGetTextId(IdTORest idTORest) {
    // Returns the text only for documentation instances or ones whose id parses as valid;
    // otherwise null.
    if(idTORest != null &&
        (idTORest._trustMeIAmDocumenting || isValid(idTORest)))
      return idTORest.getTextId();
    return null;
  }

  @JsonIgnore
  public Id getId(DataType dataType) {
    return getId(dataType, null);
  }

  @JsonIgnore
  public Id getId(DataType dataType, IdKeywordTranslator translator) {
    // The translator is consulted only when there is no parsed id string. A parsed id always wins,
    // even if a translator is supplied.
    if(_idString == null && translator != null) {
      return translator.translatedKeywordToId(_rawString);
    }
    return Id.toId(dataType, _idString);
  }

  @JsonIgnore
  String getRawString() {
    return _rawString;
  }

  // Quick utility for determining the validity of an ID...
  @JsonIgnore
  public static boolean isValid(IdTORest id) {
    // Validity is tested with the null data type, so it checks the id's form, not which entity
    // type it belongs to.
    return id != null && (
      id._trustMeIAmDocumenting || Id.isValid(id.getId(DataType.NULL_DATA_TYPE))
    );
  }

  @JsonIgnore
  public static boolean isEmpty(IdTORest id) {
    // Empty means no parsed id text. A keyword-only instance is empty here even though
    // `_rawString` is set.
    return (id == null || StringUtil.isEmpty(id.getTextId()));
  }

  public static Id safeGetId(DataType dataType, IdTORest idTORest, String invalidErrorFieldName) {
    Id safeId = safeGetId(dataType, idTORest);
    // Turns a missing or invalid id into an `IllegalArgumentException` naming the caller's field.
    if(null == safeId)
      throw new IllegalArgumentException(invalidErrorFieldName + " is invalid for an id.");
    return safeId;
  }

  public static Id safeGetId(DataType dataType, IdTORest idTORest) {
    return safeGetIdWithKeyword(dataType, idTORest, null);
  }

  public static Id safeGetIdWithKeyword(DataType dataType, IdTORest idTORest, IdKeywordTranslator translator, String invalidErrorFieldName) {
    Id safeId = safeGetIdWithKeyword(dataType, idTORest, translator);
    if(null == safeId)
      throw new IllegalArgumentException(invalidErrorFieldName + " is either not valid for an id or not a valid keyword to be translated by the provided keyword translator.");
    return safeId;
  }

  public static Id safeGetIdWithKeyword(DataType dataType, IdTORest idTORest, IdKeywordTranslator translator) {
    // With a translator, any non-null instance is passed on even if invalid, so keyword-only ids
    // reach the translator. The result may still be null if the translator does not know the
    // keyword.
    if(isValid(idTORest) || (idTORest != null && translator != null)) {
      return idTORest.getId(dataType, translator);
    } else {
      return null;
    }
  }

  @Override
  public int compareTo(IdTORest o) {
    // Orders a missing id string before any present one, then compares the strings
    // lexicographically; raw keyword text plays no part.
    String other = (null == o ? null : o._idString);
    if(null == other && null == _idString)
      return 0;
    if(null == other)
      return 1;
    if(null == _idString)
      return -1;
    return _idString.compareTo(other);
  }

  @Override
  public IdTORest getSampleObject(String selector, Integer templateType) {
    if("full".equals(selector))
      return this;
    return null;
  }


  public static class RestIdSerialization extends JsonSerializer<IdTORest> {

    @Override
    public void serialize(IdTORest value, JsonGenerator jgen, SerializerProvider provider)
        throws IOException, JsonProcessingException {
      // Writes only the parsed id text, so keyword-only instances carry no raw text in their JSON
      // output.
      jgen.writeString(value.getTextId());
    }

    @Override
    public boolean isEmpty(SerializerProvider provider, IdTORest value) {
      // Lets Jackson leave out properties whose id did not parse, including keyword-only
      // instances.
      return (value == null || value._idString == null);
    }

  }

  public static class RestIdDeSerialization extends JsonDeserializer<IdTORest> {

    @Override
    public IdTORest deserialize(JsonParser jp, DeserializationContext ctxt)
        throws IOException, JsonProcessingException {
      // Goes through the string constructor, so JSON text is checked against the keyword pattern
      // and id form exactly as caller input is.
      return new IdTORest(jp.getText());
    }

  }

  public static class RestIdKeySerialization extends JsonSerializer<IdTORest> {

    @Override
    public void serialize(IdTORest value, JsonGenerator jgen, SerializerProvider provider)
        throws IOException, JsonProcessingException {
      // Writes the id as a JSON object field name, for use where `IdTORest` values are map keys.
      jgen.writeFieldName(value.getTextId());
    }

  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Hashes `_idString` alone, consistent with `equals`.
    result = prime * result + ((_idString == null) ? 0 : _idString.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      if(null == _idString) {
        return true;
      } else {
        return false;
      }
    }

    if (getClass() != obj.getClass()) {
      return false;
    }
    IdTORest other = (IdTORest) obj;
    if (_idString == null) {
      if (other._idString != null) {
        return false;
      }
    } else if (!_idString.equals(other._idString)) {
      return false;
    }
    return true;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Prefers the parsed id, falls back to the raw text, and gives an empty string when neither is
    // set.
    StringBuilder builder = new StringBuilder();
    if(_idString != null) {
      builder.append(_idString);
    } else if(_rawString != null) {
      builder.append(_rawString);
    }
    return builder.toString();
  }

  /**
   * A translator used to translate keywords into an ID.
   */
  public interface IdKeywordTranslator {
    /**
     * Returns the `Id` for a keyword, or null when the keyword is not recognized.
     */
    Id translatedKeywordToId(String keyword);
  }
}
