/*
 * Reads a style sheet from a stream and parses it with the CSS3 grammar into a DOM style sheet.
 */
package blackboard.util;

import com.steadystate.css.parser.CSSOMParser;
import com.steadystate.css.parser.SACParserCSS3;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.w3c.css.sac.InputSource;
import org.w3c.dom.css.CSSStyleSheet;

/**
 * Parses a CSS file (UTF-8) into its style sheet object model.
 */
public class CSSParser
{
  public CSSStyleSheet parse( InputStream stream ) throws IOException
  {
    // Always decodes as UTF-8. The stream is not closed here, so the caller keeps ownership of it.
    InputSource source = new InputSource( new InputStreamReader( stream, StandardCharsets.UTF_8 ) );
    return new CSSOMParser( new SACParserCSS3() ).parseStyleSheet( source, null, null );
  }
}
