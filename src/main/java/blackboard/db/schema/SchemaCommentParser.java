package blackboard.db.schema;

import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses schema comments and generates errors for common problems.
 */
public class SchemaCommentParser {

  private static final String XML_COMMENT = "comment";

  private static final String PLACEHOLDER_COMMENT = "DEVELOPER INPUT NEEDED HERE";

  /** Comments shorter than this value are suspicious and flagged by <code>validateComment</code>. */
  private static final int MINIMUM_COMMENT_LENGTH = 6;

  /**
   * One shared instance means every caller adds to the same warning list, so warnings from one
   * parse stay visible to the next until clearWarnings is called.
   */
  private static final SchemaCommentParser INSTANCE = new SchemaCommentParser();

  /** Warnings found during parsing. */
  private List<CommentWarning> _warnings = new ArrayList<CommentWarning>();

  /** Gets a non-static instance of the parser. */
  public static SchemaCommentParser getInstance() {
    return INSTANCE;
  }

  /** Empty, private for singleton. */
  private SchemaCommentParser() {
  }

  /** Returns the list of warnings. */
  public List<CommentWarning> getWarnings() {
    // The view is read-only but live, so later parses and clearWarnings show through it.
    return Collections.unmodifiableList(_warnings);
  }

  /**
   * Gets comment warnings discovered during parse.
   *
   * @param flagMissing
   *          If <code>true</code>, warnings are generated for missing elements which are required
   *          by the schema definition. If <code>false</code>, these warnings are not generated.
   */
  public List<CommentWarning> getWarnings(boolean flagMissing) {
    List<CommentWarning> result = new ArrayList<CommentWarning>();
    for (CommentWarning w : _warnings) {
      // No default branch: a new WarningType not listed here is silently dropped from the filtered
      // result.
      switch (w.getType()) {
        case CommentAsAttributeAndElement:
        case CommentTooShort:
        case CommentWithQuestionMarks:
        case MissingName:
        case MultipleCommentElements:
        case PlaceholderComment:
        case TerseComment:
          // always interesting
          result.add(w);
          break;
        case MissingComment:
          // only when requested
          if (flagMissing) {
            result.add(w);
          }
          break;
      }
    }
    return result;
  }

  /** Flush non-persistent warnings, call after parsing a set of documents. */
  public void clearWarnings() {
    _warnings.clear();
  }

  /**
   * Parse a comment and validate it.
   * <ul>
   * <li>Comments can be defined as the text-content of a "comment" attribute.</li>
   * <li>Comments can be defined as the text-content of a "comment" element.</li>
   * <li>Only one such element can be defined in a tag.</li>
   * </ul>
   * If the schema definition mandates a comment (for example, a table), a warning will be created.
   *
   * @param e
   *          Element defining a comment-capable schema object
   * @return Comment or <code>null</code> if no usable comment was defined.
   */
  protected String parse(Element e) {
    String comment = null;

    if (e.hasAttribute(XML_COMMENT)) {
      comment = e.getAttribute(XML_COMMENT);
    }

    List<String> comments = new ArrayList<String>();
    // getElementsByTagName searches all descendants, so the parent check below keeps only direct
    // child comment elements and ignores comments of nested tables or columns.
    NodeList nodes = e.getElementsByTagName(XML_COMMENT);
    for (int j = 0; j < nodes.getLength(); j++) {
      Node n = nodes.item(j);
      if (e != n.getParentNode()) {
        continue;
      }
      if (n instanceof Element) {
        String s = n.getTextContent();
        comments.add(s);
      }
    }

    // An attribute takes precedence; with no attribute, only the first child element is used and
    // any further ones just raise a warning.
    if (null == comment) {
      if (comments.size() > 1) {
        _warnings.add(new CommentWarning(CommentWarning.WarningType.MultipleCommentElements, e));
      }

      if (!comments.isEmpty()) {
        comment = comments.get(0);
      }
    } else if (!comments.isEmpty()) {
      _warnings.add(new CommentWarning(CommentWarning.WarningType.CommentAsAttributeAndElement, e));
    }

    return validateComment(e, comment);
  }

  /** Validate the supplied comment and generate warnings as required. */
  private String validateComment(Element e, String comment) {
    // This check runs for every element passed in, whatever its comment, so a nameless schema is
    // flagged even when its comment is fine.
    if (isElement("schema", e) && !e.hasAttribute("name")) {
      _warnings.add(new CommentWarning(CommentWarning.WarningType.MissingName, e));
    }

    // The checks form one else-if chain, so at most one comment-quality warning is recorded per
    // element, in this order of precedence.
    if (StringUtil.isEmpty(comment) && isCommentRequired(e)) {
      _warnings.add(new CommentWarning(CommentWarning.WarningType.MissingComment, e));
      // An empty comment is returned as null only on required elements; on other elements an empty
      // string passes through unchanged.
      comment = null;
    } else if (StringUtil.isEqual(comment, PLACEHOLDER_COMMENT)) {
      _warnings.add(new CommentWarning(CommentWarning.WarningType.PlaceholderComment, e));
      // A placeholder counts as no comment, so null is returned even though the text was present.
      comment = null;
    }

    else if (null != comment && comment.length() < MINIMUM_COMMENT_LENGTH && !allowShortComments(e)) {
      _warnings.add(new CommentWarning(CommentWarning.WarningType.CommentTooShort, e));
    }

    else if (null != comment && comment.contains("???")) {
      _warnings.add(new CommentWarning(CommentWarning.WarningType.CommentWithQuestionMarks, e));
    }

    else if (null != comment && !comment.contains(" ") && !allowShortComments(e)) {
      _warnings.add(new CommentWarning(CommentWarning.WarningType.TerseComment, e));
    }

    return comment;
  }

  /** True if this element requires a comment. */
  private boolean isCommentRequired(Element e) {
    return isElement("schema", e) || isElement("table", e) || isElement("column", e);
  }

  /** Schema elements may have short comments. */
  private boolean allowShortComments(Element e) {
    return isElement("schema", e);
  }

  /** True if <code>e</code> is named <code>name</code>. */
  private boolean isElement(String name, Element e) {
    return name.equals(e.getNodeName());
  }

  /**
   * Describes a comment warning for a schema element.
   */
  public static class CommentWarning {

    private String _element;
    private String _fullElement;
    private WarningType _type;

    /** Comment problem. */
    public static enum WarningType {

      CommentAsAttributeAndElement("has comment defined as both an attribute and a sub-element"),

      CommentTooShort("has a comment that is too short to be descriptive"),

      CommentWithQuestionMarks("has a comment containing \"???\" -- may be incomplete"),

      MissingComment("does not have any comments defined"),

      MissingName("does not have a schema name defined"),

      MultipleCommentElements("contains more than one <comment> sub-element"),

      PlaceholderComment("is using a placeholder comment"),

      TerseComment("has a comment without any spaces -- may not be descriptive enough");

      private String _message;

      private WarningType(String message) {
        _message = message;
      }

      /** Message describing the error. */
      public String getMessage() {
        return _message;
      }

    }

    /** Creates an instance. */
    public CommentWarning(WarningType type, Element e) {
      _element = e.getNodeName();
      // The element text is captured at construction, so later changes to the element do not alter
      // the message.
      _fullElement = toString(e);
      _type = type;
    }

    /** Returns the element name. */
    public String getElement() {
      return _element;
    }

    /** Returns the element text, for messaging. */
    public String getFullElement() {
      return _fullElement;
    }

    /** Returns the warning type. */
    public WarningType getType() {
      return _type;
    }

    /** Straight forward toString, excludes end-tag. */
    private static String toString(Element e) {
      StringBuilder sb = new StringBuilder();
      sb.append("<").append(e.getNodeName());
      NamedNodeMap atts = e.getAttributes();
      for (int i = 0; i < atts.getLength(); i++) {
        Node attribute = atts.item(i);
        sb.append(" ").append(attribute.getNodeName());
        sb.append("=\"").append(attribute.getNodeValue());
        sb.append("\"");
      }
      sb.append(">");
      return sb.toString();
    }

  }

}
