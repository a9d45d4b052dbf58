/*
 * Sanitizes HTML in three regex passes. First, applet, object and embed elements are dropped
 * unless their archive URL matches a pattern built from the registered interceptors. Next, script
 * elements are removed. Last, every remaining start tag is rebuilt without its unsafe attributes.
 * reloadConfiguration, which the constructor calls, reads the interceptors from the extension
 * registry and replaces the interceptor list and the archive pattern as whole objects rather than
 * changing them in place. Any interceptor can also let an entire input through unchanged.
 */
package blackboard.platform.security.impl;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.security.XssFilter;
import blackboard.platform.security.XssFilterInterceptor;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The XSS filter registered on "blackboard.platform.xssFilter". It removes script elements,
 * event-handler attributes (on...=), javascript: and vbscript: URLs, and applet, object and embed
 * elements whose archive no registered {@link XssFilterInterceptor} allows. All other text and
 * markup is kept exactly as given.
 */
public class RegexXssFilter implements XssFilter
{
  private static final String INTERCEPTOR_POINT = "blackboard.platform.xssFilterInterceptor";

  /** A tag's attributes: quoted values may hold a '>', a quote left open counts as a character. */
  private static final String ATTRIBUTES = "((?:(?>\"[^\"]*\"|'[^']*')|[^>])*+)";

  /**
   * Group 1 is the tag name, reused by the backreference for the end tag, and group 2 holds the
   * attributes given to isAllowedArchive. The body and end tag are optional and matched lazily, so
   * a start tag with no end tag is matched on its own.
   */
  private static final Pattern EMBEDDED_ELEMENT = Pattern.compile( "<(applet|object|embed)\\b" + ATTRIBUTES
                                                                   + ">(.*?</\\1\\s*>)?", Pattern.CASE_INSENSITIVE
                                                                                          | Pattern.DOTALL );
  /**
   * Groups 1, 2 and 3 hold a double-quoted, single-quoted or bare value; only one of them is set
   * in each match.
   */
  private static final Pattern ARCHIVE = Pattern.compile( "\\barchive\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
                                                          Pattern.CASE_INSENSITIVE );
  /** An unclosed script element runs to the end of the text. */
  private static final Pattern SCRIPT_ELEMENT = Pattern.compile( "<script\\b.*?(?:</script\\s*>|$)",
                                                                 Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
  /**
   * Matches only start tags; the name must begin with a letter, so end tags, comments and a bare
   * "<" in text are left alone.
   */
  private static final Pattern TAG = Pattern.compile( "<([a-zA-Z][a-zA-Z0-9:-]*)" + ATTRIBUTES + ">" );
  /**
   * Each match takes the whitespace before the attribute, so dropping an unsafe attribute also
   * drops its separator; an attribute with no value leaves group 2 null.
   */
  private static final Pattern ATTRIBUTE = Pattern.compile( "\\s+([^\\s\"'>/=]+)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"'>]*))?" );
  private static final Pattern EVENT_HANDLER_NAME = Pattern.compile( "on[a-z]+", Pattern.CASE_INSENSITIVE );
  /**
   * Anchored at the start of the value, with an optional opening quote and spaces allowed, so "\"
   * javascript:x\"" counts as a script URL.
   */
  private static final Pattern SCRIPT_URL = Pattern.compile( "^[\"']?\\s*(?:java|vb)script\\s*:", Pattern.CASE_INSENSITIVE );

  private volatile List<XssFilterInterceptor> _interceptors;
  private volatile Pattern _archivePattern;

  public RegexXssFilter()
  {
    reloadConfiguration();
  }

  @Override
  public String sanitize( String input )
  {
    // Text with no "<" cannot hold a tag, so it is returned without running any pattern.
    if ( StringUtil.isEmpty( input ) || input.indexOf( '<' ) < 0 )
    {
      return input;
    }
    // Checked before any filtering; the first interceptor that allows the input stops the loop.
    for ( XssFilterInterceptor interceptor : _interceptors )
    {
      if ( interceptor.isUnsafeHtmlAllowed( input ) )
      {
        return input;
      }
    }

    StringBuffer output = new StringBuffer();
    Matcher element = EMBEDDED_ELEMENT.matcher( input );
    while ( element.find() )
    {
      // quoteReplacement keeps any "$" or "\" in the kept element literal, so appendReplacement
      // does not read them as group references.
      element.appendReplacement( output, Matcher.quoteReplacement( isAllowedArchive( element.group( 2 ) ) ? element.group() : "" ) );
    }
    element.appendTail( output );

    // Script removal runs after the embedded-element pass, so a script inside a kept applet body
    // is still removed.
    String text = SCRIPT_ELEMENT.matcher( output ).replaceAll( "" );

    output = new StringBuffer();
    Matcher tag = TAG.matcher( text );
    while ( tag.find() )
    {
      // The tag is rebuilt from its name and filtered attributes; any attribute text that
      // ATTRIBUTE does not match, such as a trailing "/", is kept by appendTail in
      // filterAttributes.
      String tagText = "<" + tag.group( 1 ) + filterAttributes( tag.group( 2 ) ) + ">";
      tag.appendReplacement( output, Matcher.quoteReplacement( tagText ) );
    }
    tag.appendTail( output );
    return output.toString();
  }

  /**
   * Rebuilds the allowed archive pattern and the interceptor list from the registered interceptors.
   */
  @Override
  public void reloadConfiguration()
  {
    Collection<XssFilterInterceptor> registered = ExtensionRegistryFactory.getInstance().getExtensions( INTERCEPTOR_POINT );
    StringBuilder archives = new StringBuilder();
    for ( XssFilterInterceptor interceptor : registered )
    {
      String archive = interceptor.getArchiveUrlPattern();
      if ( StringUtil.notEmpty( archive ) )
      {
        // Each pattern is wrapped in a non-capturing group before being joined with "|", so an
        // alternation inside one pattern cannot spread into its neighbours; "a|b" and "c" become
        // (?:a|b)|(?:c).
        archives.append( archives.length() == 0 ? "" : "|" ).append( "(?:" ).append( archive ).append( ')' );
      }
    }
    // With no archive patterns the field is null, which makes isAllowedArchive reject every
    // embedded element.
    _archivePattern = archives.length() == 0 ? null : Pattern.compile( archives.toString() );
    // The registry's collection is copied into a new list, so later registry changes do not affect
    // iteration in sanitize.
    _interceptors = new ArrayList<XssFilterInterceptor>( registered );
  }

  private boolean isAllowedArchive( String attributes )
  {
    Matcher archive = ARCHIVE.matcher( attributes );
    if ( _archivePattern == null || !archive.find() )
    {
      // An embedded element with no archive attribute is never allowed.
      return false;
    }
    String url = archive.group( 1 ) != null ? archive.group( 1 ) : archive.group( 2 ) != null ? archive.group( 2 )
                                                                                               : archive.group( 3 );
    // find(), not matches(), so a pattern only has to occur somewhere in the URL.
    return _archivePattern.matcher( url ).find();
  }

  /**
   * Drops event-handler attributes and attributes whose value is a javascript: or vbscript: URL.
   */
  private static String filterAttributes( String attributes )
  {
    StringBuffer output = new StringBuffer();
    Matcher attribute = ATTRIBUTE.matcher( attributes );
    while ( attribute.find() )
    {
      // Names such as onclick or ONLOAD are unsafe whatever their value; other attributes are
      // unsafe only if their value starts as a script URL.
      boolean unsafe = EVENT_HANDLER_NAME.matcher( attribute.group( 1 ) ).matches()
                       || ( attribute.group( 2 ) != null && SCRIPT_URL.matcher( attribute.group( 2 ) ).find() );
      attribute.appendReplacement( output, Matcher.quoteReplacement( unsafe ? "" : attribute.group() ) );
    }
    attribute.appendTail( output );
    return output.toString();
  }
}
