/*
 * Builds a fake multipart request out of dynamic proxies and an in-memory stream, passes it to
 * processUpload, and reads back the file saved for the "upload" field. The last check asks the
 * file filter configuration whether an HTML extension is filtered.
 */
package blackboard.platform.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.platform.TestProgram;
import blackboard.platform.security.FileFilterConfigurationService;
import blackboard.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * A multipart upload goes through the registered file filter configuration: HTML pages go through
 * the XSS filter, an ordinary file is kept as sent.
 */
public class UploadTest
{
  @Test
  public void uploadedFilesPassTheRegisteredFileFilter() throws Exception
  {
    TestProgram.start();
    // The boundary "sep" must match the one named in the content type the request proxy returns.
    String body = "--sep\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"notes.txt\"\r\n\r\n"
                  + "plain notes\r\n--sep--\r\n";
    final ByteArrayInputStream in = new ByteArrayInputStream( body.getBytes( StandardCharsets.UTF_8 ) );
    final ServletInputStream sin = new ServletInputStream()
    {
      public int read() { return in.read(); }
      // Finished once every in-memory byte has been read.
      public boolean isFinished() { return in.available() == 0; }
      public boolean isReady() { return true; }
      public void setReadListener( ReadListener l ) { }
    };
    // The context proxy answers only getMimeType, guessing the type from the file name; every
    // other method returns null.
    final ServletContext ctx = (ServletContext) Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { ServletContext.class },
        ( p, m, a ) -> m.getName().equals( "getMimeType" ) ? URLConnection.guessContentTypeFromName( (String) a[0] ) : null );
    final Map<String, Object> attrs = new HashMap<String, Object>();
    // The request proxy answers five methods; setAttribute and getAttribute go to the attrs map,
    // so attributes set while the upload is parsed can be read back. Every other method returns
    // null.
    HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
        ( p, m, a ) -> m.getName().equals( "getContentType" ) ? "multipart/form-data; boundary=sep"
            : m.getName().equals( "getInputStream" ) ? sin : m.getName().equals( "getServletContext" ) ? ctx
            : m.getName().equals( "setAttribute" ) ? attrs.put( (String) a[0], a[1] )
            : m.getName().equals( "getAttribute" ) ? attrs.get( a[0] ) : null );

    File file = FileSystemServiceFactory.getInstance().processUpload( req ).getFileFromParameterName( "upload" );
    // trim drops whitespace at the end of the file, so the check does not depend on whether a line
    // ending before the boundary was kept.
    assertEquals( "plain notes", new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 ).trim() );
    // The extension is given in upper case, so the check covers how getFileExtension and the
    // filter handle case.
    assertTrue( FileFilterConfigurationService.getInstance().isFilteredFileType( FileUtil.getFileExtension( "page.HTML" ) ) );
  }
}
