/*
 * Stand-in for the content system's implementation
 * (blackboard.cms.platform.contentsystem.service.impl.ContentSystemServiceImpl), a separate
 * file-management server that ContentSystemServiceWrapper loads by reflection and that is not part
 * of this build. This plain replacement keeps the files on local disk under
 * <home>/content/cs, with content-system paths ("/courses/C1/file.txt") as paths below that
 * folder: a course's home folder is /courses/<course id>, its private files (attempt, blog and
 * grade feedback files) are below /internal/courses/<course id> and a session's folder is
 * /session/<session id md5>. Its managers answer the calls that save, list, read, copy, move
 * (into local recycle folders) and remove files and folders, remove the private files a BbML text
 * no longer holds, purge a session's or a removed course's folders, give a course's home folder
 * and a file's WebDAV URI, and answer the WebDAV filter's requests (OPTIONS, HEAD, PROPFIND);
 * they keep resource links (a parent id, with its course id where given, linked to a
 * content-system path) in memory for the resource link calls, and the branding calls keep theme,
 * colour palette and brand files under /internal/branding; every other manager call throws
 * UnsupportedOperationException.
 */
package blackboard.cms.platform.contentsystem.service.impl;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.ArtifactDocumentManager;
import blackboard.platform.contentsystem.manager.BookmarkManager;
import blackboard.platform.contentsystem.manager.BrandingDocumentManager;
import blackboard.platform.contentsystem.manager.DocumentManager;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.MetadataManager;
import blackboard.platform.contentsystem.manager.NavigationManager;
import blackboard.platform.contentsystem.manager.PlugInDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.manager.ResourceLinkManager;
import blackboard.platform.contentsystem.manager.SearchManager;
import blackboard.platform.contentsystem.manager.SecurityManager;
import blackboard.platform.contentsystem.manager.SecurityManagerEx;
import blackboard.platform.contentsystem.manager.SessionDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemService;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.rest.data.BbMLFilePart;
import blackboard.platform.rest.data.BbMLPart;
import blackboard.platform.rest.data.BbMLStructure;
import blackboard.platform.rest.util.RawText;
import blackboard.platform.session.BbSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

public class ContentSystemServiceImpl implements ContentSystemServiceEx
{
  /** A content-system path embedded in a text: the webdav servlet path, then the path. */
  private static final Pattern EMBEDDED = Pattern.compile(Pattern.quote(WEBDAV_SERVLET_PATH) + "(/[^\"'\\s<>?#]+)");

  private File _root;
  private final List<Link> _links = new ArrayList<Link>();

  public void serviceInit(ConfigurationService config)
  {
    _root = new File(config.getBlackboardDir(), "content/cs");
  }

  public void serviceStartup()
  {
    _root.mkdirs();
  }

  public Class<?> getServiceInterface()
  {
    return ContentSystemService.class;
  }

  private <T> T manager(Class<T> type)
  {
    return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, new Files_()));
  }

  public DocumentManager getDocumentManager()
  {
    return manager(DocumentManagerEx.class);
  }

  public DocumentManagerEx getDocumentManagerEx()
  {
    return manager(DocumentManagerEx.class);
  }

  public PrivateDocumentManager getPrivateDocumentManager()
  {
    return manager(PrivateDocumentManager.class);
  }

  public SessionDocumentManager getSessionDocumentManager()
  {
    return manager(SessionDocumentManager.class);
  }

  public PlugInDocumentManager getPlugInDocumentManager()
  {
    return manager(PlugInDocumentManager.class);
  }

  public BrandingDocumentManager getBrandingDocumentManager()
  {
    return manager(BrandingDocumentManager.class);
  }

  public ArtifactDocumentManager getArtifactDocumentManager()
  {
    return manager(ArtifactDocumentManager.class);
  }

  public BookmarkManager getBookmarkManager()
  {
    return manager(BookmarkManager.class);
  }

  public ResourceLinkManager getResourceLinkManager()
  {
    return manager(ResourceLinkManager.class);
  }

  public SecurityManager getSecurityManager()
  {
    return manager(SecurityManagerEx.class);
  }

  public SecurityManagerEx getSecurityManagerEx()
  {
    return manager(SecurityManagerEx.class);
  }

  public SearchManager getSearchManager()
  {
    return manager(SearchManager.class);
  }

  public MetadataManager getMetadataManager()
  {
    return manager(MetadataManager.class);
  }

  public NavigationManager getNavigationManager()
  {
    return manager(NavigationManager.class);
  }

  public boolean isContentSystemEnabled()
  {
    return true;
  }

  public boolean isContentCollectionViewEnabled()
  {
    return false;
  }

  public boolean isFileManagerAvailableToUser()
  {
    return false;
  }

  public boolean canSaveArtifactFiles()
  {
    return true;
  }

  public void commitTransaction()
  {
  }

  public void rollbackTransaction()
  {
  }

  public void setContentSystemEnabled(boolean enabled)
  {
  }

  public boolean isContentSystemPath(String path)
  {
    return null != path && path.startsWith(WEBDAV_SERVLET_PATH + CS_FILE_SEPARATOR);
  }

  public String getMimeType(String fileName)
  {
    String type = URLConnection.guessContentTypeFromName(fileName);
    return null == type ? "application/octet-stream" : type;
  }

  File toFile(String path)
  {
    File file = new File(_root, null == path ? "" : path);
    try
    {
      if (!file.getCanonicalPath().startsWith(_root.getCanonicalPath()))
      {
        throw new IllegalArgumentException("Path outside the content system: " + path);
      }
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException(path, e);
    }
    return file;
  }

  String toPath(File file)
  {
    String rel = _root.toURI().relativize(file.toURI()).getPath();
    rel = rel.endsWith("/") ? rel.substring(0, rel.length() - 1) : rel;
    return CS_FILE_SEPARATOR + rel;
  }

  Resource resource(File file) throws KeyNotFoundException
  {
    if (!file.exists())
    {
      throw new KeyNotFoundException("No content system resource: " + toPath(file));
    }
    return entry(file);
  }

  /** The file or folder as a resource, whether it exists or not (isValidEntry tells). */
  Resource entry(File file)
  {
    return (Resource) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { ResourceFile.class, ResourceFolder.class }, new Entry(file));
  }

  /**
   * The document manager calls, by name, on the files under the root.
   */
  private class Files_ implements InvocationHandler
  {
    public Object invoke(Object proxy, Method m, Object[] a) throws Throwable
    {
      try
      {
        return call(m.getName(), null == a ? new Object[0] : a);
      }
      catch (IOException e)
      {
        // as it is where the call declares it (the WebDAV answer), else as a persistence failure
        if (Arrays.asList(m.getExceptionTypes()).contains(IOException.class))
        {
          throw e;
        }
        throw new PersistenceException(e);
      }
    }

    private Object call(String name, Object[] a) throws Exception
    {
      if (isBrandingCall(name, a))
      {
        return branding(name, a);
      }
      if (a.length == 2 && a[0] instanceof Course && ("createFolder".equals(name) || "loadFolder".equals(name)
                                                  || "loadResource".equals(name)))
      {
        // a course's private folders are kept under /internal/courses/<course id>
        a = new Object[] { privateFolder(((Course) a[0]).getCourseId()), a[1] };
      }
      if (a.length > 1 && a[0] instanceof Course && ("createFile".equals(name) || "removeResource".equals(name)
                                                   || "loadFile".equals(name) || "resourceExists".equals(name)))
      {
        // createFile(course, folder, name, stream, duplicates, modified by), removeResource(course, path),
        // loadFile(course, path) and resourceExists(course, path) work below the same private folder
        String path = privatePath((Course) a[0], (String) a[1]);
        a = "createFile".equals(name) ? new Object[] { path, a[2], a[3], a[4] } : new Object[] { path };
        name = "removeResource".equals(name) ? "remove" : name;
      }
      switch (name)
      {
        case "createFolder":
          File dir = a.length == 2 && a[1] instanceof String ? new File(toFile((String) a[0]), (String) a[1]) : null;
          if (null == dir)
          {
            break;
          }
          dir.mkdirs();
          return resource(dir);
        case "loadFolder":
        case "loadFile":
        case "loadResource":
        case "getDocument":
          if (a[0] instanceof String)
          {
            File found = a.length == 2 ? new File(toFile((String) a[0]), (String) a[1]) : toFile((String) a[0]);
            // getDocument declares no failure: for a path that holds nothing it gives an entry that is not
            // valid (isValidEntry), which its callers test
            return "getDocument".equals(name) ? entry(found) : resource(found);
          }
          break;
        case "findOrCreateFolder":
          if (a.length == 1 && a[0] instanceof String)
          {
            toFile((String) a[0]).mkdirs();
            return resource(toFile((String) a[0]));
          }
          break;
        case "copyToLocalResources":
          if (a.length == 2 && a[1] instanceof File)
          {
            copyTree(toFile((String) a[0]), (File) a[1]);
            return null;
          }
          break;
        case "assertCourseCSHomeExists":
          return toFile(homeFolder((String) a[0])).exists();
        case "resourceExists":
          if (a.length == 1)
          {
            return toFile((String) a[0]).exists();
          }
          break;
        case "createFile":
          if (a.length == 4 && a[2] instanceof InputStream)
          {
            File target = target(new File(toFile((String) a[0]), (String) a[1]), (IDocumentManager.DuplicateFileHandling) a[3]);
            target.getParentFile().mkdirs();
            Files.copy((InputStream) a[2], target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return resource(target);
          }
          break;
        case "writeToContentSystem":
          if (a.length == 4 && a[0] instanceof File && a[3] instanceof IDocumentManager.DuplicateFileHandling)
          {
            File target = target(new File(toFile((String) a[1]), (String) a[2]), (IDocumentManager.DuplicateFileHandling) a[3]);
            copyTree((File) a[0], target);
            List<String> written = new ArrayList<String>();
            written.add(toPath(target));
            return written;
          }
          if (a.length == 3 && a[1] instanceof InputStream)
          {
            File target = toFile((String) a[0]);
            target.getParentFile().mkdirs();
            Files.copy((InputStream) a[1], target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return toPath(target);
          }
          break;
        case "writeToLocalOutputStream":
          Files.copy(toFile((String) a[0]).toPath(), (OutputStream) a[1]);
          return null;
        case "writeToLocalFileSystem":
          Files.copy(toFile((String) a[0]).toPath(), ((File) a[1]).toPath(), StandardCopyOption.REPLACE_EXISTING);
          return null;
        case "getDocumentListing":
          if (a[0] instanceof String)
          {
            List<Resource> list = new ArrayList<Resource>();
            File[] files = toFile((String) a[0]).listFiles();
            for (File f : null == files ? new File[0] : files)
            {
              list.add(resource(f));
            }
            return list;
          }
          break;
        case "copy":
          if (a.length == 3 && a[2] instanceof IDocumentManager.DuplicateFileHandling)
          {
            File src = toFile((String) a[0]);
            File target = target(new File(toFile((String) a[1]), src.getName()), (IDocumentManager.DuplicateFileHandling) a[2]);
            Files.copy(src.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return toPath(target);
          }
          break;
        case "remove":
          if (a.length == 1 && a[0] instanceof String)
          {
            File file = toFile((String) a[0]);
            if (!file.exists())
            {
              throw new KeyNotFoundException("No content system resource: " + a[0]);
            }
            delete(file);
            return null;
          }
          break;
        case "purgeCourseResources":
          // (course, archive folder): the course's home folder /courses/<course id> and its private folder
          // /internal/courses/<course id> are copied into the archive folder, then removed
          if (a.length == 2 && a[0] instanceof Course)
          {
            for (String top : new String[] { "courses", "internal" + CS_FILE_SEPARATOR + "courses" })
            {
              String path = top + CS_FILE_SEPARATOR + ((Course) a[0]).getCourseId();
              File folder = toFile(CS_FILE_SEPARATOR + path);
              if (folder.exists())
              {
                if (null != a[1])
                {
                  copyTree(folder, new File((File) a[1], path));
                }
                delete(folder);
              }
            }
            return null;
          }
          break;
        case "copyResources":
          // (source path, target folder, duplicates): the file or folder is copied into the target folder
          if (a.length == 3 && a[0] instanceof String && a[2] instanceof IDocumentManager.DuplicateFileHandling)
          {
            File src = toFile((String) a[0]);
            copyTree(src, target(new File(toFile((String) a[1]), src.getName()), (IDocumentManager.DuplicateFileHandling) a[2]));
            return null;
          }
          break;
        case "moveResources":
          // (course, path in its private folder, local folder): the file or folder moves into the local
          // folder; a path that holds nothing leaves nothing to move
          if (a.length == 3 && a[0] instanceof Course && a[2] instanceof File)
          {
            File src = toFile(privatePath((Course) a[0], (String) a[1]));
            if (src.exists())
            {
              copyTree(src, new File((File) a[2], src.getName()));
              delete(src);
            }
            return null;
          }
          break;
        case "removeUnreferencedPrivateFilesInBbML":
          // (old text, new text or null, course): the files of the old text's file parts that the new text
          // no longer has are removed from the course's private folder (a part's link is its path there),
          // and those parts are returned
          List<String> referenced = new ArrayList<String>();
          for (BbMLFilePart part : fileParts((String) a[1]))
          {
            referenced.add(RawText.safeGetRawText(part.getHref()));
          }
          List<BbMLFilePart> removed = new ArrayList<BbMLFilePart>();
          for (BbMLFilePart part : fileParts((String) a[0]))
          {
            String href = RawText.safeGetRawText(part.getHref());
            File file = toFile(privatePath((Course) a[2], href));
            if (!referenced.contains(href) && file.isFile())
            {
              delete(file);
              removed.add(part);
            }
          }
          return removed;
        case "purgeSessionFolder":
          // a session's folder is /session/<session id md5>
          delete(toFile(CS_FILE_SEPARATOR + "session" + CS_FILE_SEPARATOR + ((BbSession) a[0]).getBbSessionIdMd5()));
          return null;
        case "getHomeDirectory":
          return homeFolder(((Course) a[0]).getCourseId());
        case "removeCourseContent":
          // (course batch uids...): each course's home folder and private folder are removed
          for (String batchUid : (String[]) a[0])
          {
            String courseId = CourseDbLoader.Default.getInstance().loadByBatchUid(batchUid).getCourseId();
            delete(toFile(homeFolder(courseId)));
            delete(toFile(privateFolder(courseId)));
          }
          return null;
        case "getRelativeWebDAVURI":
          // the URL without its scheme and host, below the webdav servlet path
          String uri = ((String) a[0]).replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]*", "");
          uri = uri.startsWith(CS_FILE_SEPARATOR) ? uri : CS_FILE_SEPARATOR + uri;
          return uri.startsWith(WEBDAV_SERVLET_PATH + CS_FILE_SEPARATOR) ? uri : WEBDAV_SERVLET_PATH + uri;
        case "dispatchWebDAVOptions":
          webDAV((HttpServletRequest) a[0], (HttpServletResponse) a[1], (ServletContext) a[2]);
          return null;
        case "setOrphanedCourseByLocationProperty":
        case "setOrphanedOrgByLocationProperty":
          // the stand-in keeps no metadata, so there is none to mark
          return null;
        case "registerResourceLink":
          // (course id, parent id, path[, storage type]); the storage type is not kept
          link((Id) a[0], (Id) a[1], (String) a[2]);
          return null;
        case "registerEmbeddedResourceLinks":
        case "registerParentOfEmbeddedHtmlResourceLinksWithoutAltProp":
          // (course id, parent id, text): links the parent to each path embedded in the text
          List<String> embedded = embeddedPaths((FormattedText) a[2]);
          for (String path : embedded)
          {
            link((Id) a[0], (Id) a[1], path);
          }
          return embedded;
        case "unregisterResourceLink":
          unlink(null, (Id) a[0], (String) a[1]);
          return null;
        case "unregisterResourceLinks":
          // the callers pass the course id, then the parent id; an unset id matches any
          unlink((Id) a[0], (Id) a[1], null);
          return null;
        case "updateParentIdOfResourceLink":
          // the links of parent a[0] move to parent a[1]
          relink(null, (Id) a[0], (Id) a[1]);
          return null;
        case "updateParentIdOfResourceLinks":
          // the callers pass the course id, the old parent id, then the new parent id
          relink((Id) a[0], (Id) a[1], (Id) a[2]);
          return null;
        case "isLinked":
        case "isResourceLinked":
          return isLinked((String) a[0]);
        case "removeOldResourceLinks":
          // drops the parent's links to paths in the old text that the new text no longer has
          List<String> kept = embeddedPaths((FormattedText) a[1]);
          for (String path : embeddedPaths((FormattedText) a[0]))
          {
            if (!kept.contains(path))
            {
              unlink(null, (Id) a[2], path);
            }
          }
          return null;
        case "removeFileIfNoLinkExists":
          if (!isLinked((String) a[0]))
          {
            File file = toFile((String) a[0]);
            if (!file.exists())
            {
              throw new KeyNotFoundException("No content system resource: " + a[0]);
            }
            delete(file);
          }
          return null;
        case "toString":
          return "ContentSystem stand-in manager";
        case "hashCode":
          return System.identityHashCode(this);
        case "equals":
          // A manager from this stub is never equal to anything, not even itself. An object with
          // the default Object.equals is equal to itself. Each getter also hands out a new proxy,
          // so two managers are never equal either.
          return false;
        default:
          break;
      }
      throw new UnsupportedOperationException("Not served by the content system stand-in: " + name);
    }

    /**
     * The branding manager's calls (theme, colour palette and brand files), which name a folder by a
     * target name ("themes", "colorpalettes" or "" for a brand's own files) and a context id (the
     * theme's or palette's ext ref, or the brand id): /internal/branding/[target name/]context id.
     */
    private boolean isBrandingCall(String name, Object[] a)
    {
      switch (name)
      {
        case "removeResource":
          return a.length == 4 && a[0] instanceof String;
        case "folderExists":
          return a.length == 2 && a[0] instanceof String && a[1] instanceof String;
        case "purgeFolder":
          return a.length == 3 && a[0] instanceof String;
        case "copyToPrivateResources":
          return a.length == 5 && a[3] instanceof File;
        case "copyToLocalResources":
          return a.length == 4 && a[2] instanceof File;
        default:
          return false;
      }
    }

    private Object branding(String name, Object[] a) throws IOException
    {
      File folder = new File(toFile(CS_FILE_SEPARATOR + "internal" + CS_FILE_SEPARATOR + "branding"
                                    + CS_FILE_SEPARATOR + a[0]), (String) a[1]);
      switch (name)
      {
        case "removeResource":
          // (target name, context id, path in the folder or null for the whole folder, id)
          File file = null == a[2] ? folder : new File(folder, (String) a[2]);
          delete(file);
          return null;
        case "folderExists":
          return folder.isDirectory();
        case "purgeFolder":
          delete(folder);
          return null;
        case "copyToPrivateResources":
          // (target name, context id, instance image, modified file, id): the modified file, or the
          // files of the modified folder, go into the folder
          File src = (File) a[3];
          if (src.isDirectory())
          {
            copyInto(src, folder, true);
          }
          else
          {
            copyTree(src, new File(folder, src.getName()));
          }
          return null;
        case "copyToLocalResources":
          // (target name, context id, local folder, overwrite): the folder's files into the local one
          copyInto(folder, (File) a[2], (Boolean) a[3]);
          return null;
        default:
          throw new UnsupportedOperationException(name);
      }
    }

    /**
     * Answers a WebDAV request (OPTIONS, PROPFIND, HEAD and the like) for its path: OPTIONS with the methods served;
     * for a path below the webdav servlet path, HEAD with a file's headers and PROPFIND with the properties of the
     * resource and of those in it. A HEAD request for any other path goes on to the web application's own handling
     * of that path.
     */
    private void webDAV(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException
    {
      String uri = request.getRequestURI().substring(request.getContextPath().length());
      String method = request.getMethod();
      boolean cs = uri.startsWith(WEBDAV_SERVLET_PATH + CS_FILE_SEPARATOR);
      if (!cs && "HEAD".equals(method))
      {
        try
        {
          context.getRequestDispatcher(uri).forward(request, response);
        }
        catch (ServletException e)
        {
          throw new IOException(e);
        }
        return;
      }
      response.setHeader("DAV", "1");
      response.setHeader("Allow", "OPTIONS, GET, HEAD, PROPFIND");
      if ("OPTIONS".equals(method))
      {
        return;
      }
      // the path is URL-encoded; a '+' in a path is a plus, not a space
      File file = cs ? toFile(URLDecoder.decode(uri.substring(WEBDAV_SERVLET_PATH.length()).replace("+", "%2B"), "UTF-8"))
                     : null;
      if (null == file || !file.exists())
      {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
      if ("HEAD".equals(method))
      {
        if (file.isFile())
        {
          response.setContentType(getMimeType(file.getName()));
          response.setContentLengthLong(file.length());
        }
        response.setDateHeader("Last-Modified", file.lastModified());
        return;
      }
      if (!method.endsWith("PROPFIND"))
      {
        // the stand-in keeps no properties of its own and no locks
        response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        return;
      }
      // the resource, then, unless the depth is 0, the resources in it
      List<File> files = new ArrayList<File>();
      files.add(file);
      File[] children = "0".equals(request.getHeader("Depth")) ? null : file.listFiles();
      for (File child : null == children ? new File[0] : children)
      {
        files.add(child);
      }
      SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
      date.setTimeZone(TimeZone.getTimeZone("GMT"));
      StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">");
      for (File f : files)
      {
        String href;
        try
        {
          href = new URI(null, null, request.getContextPath() + WEBDAV_SERVLET_PATH + toPath(f), null).getRawPath();
        }
        catch (URISyntaxException e)
        {
          throw new IOException(e);
        }
        xml.append("<D:response><D:href>").append(StringEscapeUtils.escapeXml(href)).append("</D:href><D:propstat><D:prop>");
        xml.append("<D:displayname>").append(StringEscapeUtils.escapeXml(f.getName())).append("</D:displayname>");
        xml.append(f.isDirectory() ? "<D:resourcetype><D:collection/></D:resourcetype>" : "<D:resourcetype/>");
        if (f.isFile())
        {
          xml.append("<D:getcontentlength>").append(f.length()).append("</D:getcontentlength>");
          xml.append("<D:getcontenttype>").append(getMimeType(f.getName())).append("</D:getcontenttype>");
        }
        xml.append("<D:getlastmodified>").append(date.format(new Date(f.lastModified()))).append("</D:getlastmodified>");
        xml.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
      }
      xml.append("</D:multistatus>");
      byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
      response.setStatus(207);
      response.setContentType("application/xml; charset=utf-8");
      response.setContentLength(body.length);
      response.getOutputStream().write(body);
    }

    /** A course's home folder, /courses/<course id>. */
    private String homeFolder(String courseId)
    {
      return CS_FILE_SEPARATOR + "courses" + CS_FILE_SEPARATOR + courseId;
    }

    /** A course's private folder, /internal/courses/<course id>. */
    private String privateFolder(String courseId)
    {
      return CS_FILE_SEPARATOR + "internal" + CS_FILE_SEPARATOR + "courses" + CS_FILE_SEPARATOR + courseId;
    }

    /** The content-system path of a path in a course's private folder. */
    private String privatePath(Course course, String path)
    {
      return privateFolder(course.getCourseId()) + CS_FILE_SEPARATOR + path;
    }

    /** The file parts of a BbML text; none for no text. */
    private List<BbMLFilePart> fileParts(String text)
    {
      List<BbMLFilePart> parts = new ArrayList<BbMLFilePart>();
      for (BbMLPart part : null == text ? new ArrayList<BbMLPart>() : new BbMLStructure(text).getParts())
      {
        if (part instanceof BbMLFilePart)
        {
          parts.add((BbMLFilePart) part);
        }
      }
      return parts;
    }

    /** Copies the files of a folder into the target folder, keeping files there unless overwriting. */
    private void copyInto(File src, File target, boolean overwrite) throws IOException
    {
      File[] children = src.listFiles();
      for (File child : null == children ? new File[0] : children)
      {
        copyTree(child, new File(target, child.getName()), overwrite);
      }
    }

    /** The file to write, given what to do when one of that name exists. */
    private File target(File file, IDocumentManager.DuplicateFileHandling handling) throws PersistenceException
    {
      if (!file.exists() || handling == IDocumentManager.DuplicateFileHandling.Replace)
      {
        return file;
      }
      if (handling == IDocumentManager.DuplicateFileHandling.ThrowError)
      {
        throw new PersistenceException("File exists: " + toPath(file));
      }
      String name = file.getName();
      int dot = name.lastIndexOf('.');
      String base = dot > 0 ? name.substring(0, dot) : name;
      String ext = dot > 0 ? name.substring(dot) : "";
      File renamed = file;
      for (int i = 1; renamed.exists(); i++)
      {
        renamed = new File(file.getParentFile(), base + "(" + i + ")" + ext);
      }
      return renamed;
    }

    /** Copies a file, or a folder with everything in it, to the target. */
    private void copyTree(File src, File target) throws IOException
    {
      copyTree(src, target, true);
    }

    /** Copies a file or a folder with all below it; a file already at the target stays unless overwriting. */
    private void copyTree(File src, File target, boolean overwrite) throws IOException
    {
      if (src.isDirectory())
      {
        target.mkdirs();
        copyInto(src, target, overwrite);
        return;
      }
      if (overwrite || !target.exists())
      {
        target.getParentFile().mkdirs();
        Files.copy(src.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }

    private void delete(File file)
    {
      File[] children = file.listFiles();
      for (File child : null == children ? new File[0] : children)
      {
        delete(child);
      }
      file.delete();
    }

    /** The content-system paths embedded in a text, each once. */
    private List<String> embeddedPaths(FormattedText text) throws IOException
    {
      List<String> paths = new ArrayList<String>();
      Matcher m = EMBEDDED.matcher(null == text || null == text.getText() ? "" : text.getText());
      while (m.find())
      {
        // links are URL-encoded; a '+' in a path is a plus, not a space
        String path = URLDecoder.decode(m.group(1).replace("+", "%2B"), "UTF-8");
        if (!paths.contains(path))
        {
          paths.add(path);
        }
      }
      return paths;
    }

    private void link(Id courseId, Id parentId, String path)
    {
      synchronized (_links)
      {
        for (Link l : _links)
        {
          if (l.matches(courseId, parentId, path))
          {
            return;
          }
        }
        _links.add(new Link(courseId, parentId, path));
      }
    }

    /** Drops the links that match; a null or unset criterion matches any. */
    private void unlink(Id courseId, Id parentId, String path)
    {
      synchronized (_links)
      {
        _links.removeIf(l -> l.matches(courseId, parentId, path));
      }
    }

    private void relink(Id courseId, Id parentId, Id newParentId)
    {
      synchronized (_links)
      {
        for (Link l : _links)
        {
          if (l.matches(courseId, parentId, null))
          {
            l._parentId = newParentId;
          }
        }
      }
    }

    private boolean isLinked(String path)
    {
      synchronized (_links)
      {
        return _links.stream().anyMatch(l -> l.matches(null, null, path));
      }
    }
  }

  /**
   * A resource link: a parent id, with its course id where given, linked to a content-system path.
   */
  private static class Link
  {
    private final Id _courseId;
    private Id _parentId;
    private final String _path;

    Link(Id courseId, Id parentId, String path)
    {
      _courseId = courseId;
      _parentId = parentId;
      _path = path;
    }

    /** A null or unset id, or a null path, matches any. */
    boolean matches(Id courseId, Id parentId, String path)
    {
      return same(courseId, _courseId) && same(parentId, _parentId) && (null == path || path.equals(_path));
    }

    private static boolean same(Id wanted, Id id)
    {
      return !Id.isValid(wanted) || wanted.equals(id);
    }
  }

  /**
   * A file or folder as a content system resource.
   */
  private class Entry implements InvocationHandler
  {
    private final File _file;

    Entry(File file)
    {
      _file = file;
    }

    public Object invoke(Object proxy, Method m, Object[] a) throws Throwable
    {
      Calendar modified = Calendar.getInstance();
      modified.setTimeInMillis(_file.lastModified());
      switch (m.getName())
      {
        case "getBaseName":
          return _file.getName();
        case "getLocation":
        case "getPermanentId":
          return toPath(_file);
        case "getParentPath":
          return toPath(_file.getParentFile());
        case "getType":
          return _file.isDirectory() ? Resource.Type.FOLDER : Resource.Type.FILE;
        case "getFileSize":
          // a folder's size is that of the files below it
          try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(_file.toPath()))
          {
            return paths.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
          }
        case "getCreatedDate":
        case "getModifiedDate":
          return modified;
        case "getMimeType":
          return getMimeType(_file.getName());
        case "getContents":
          return new FileInputStream(_file);
        case "getDirectoryQuota":
          // the stand-in sets no folder a quota
          return -1L;
        case "isValidEntry":
          return _file.exists();
        case "getVersion":
          return ResourceFile.NOT_VERSIONED;
        case "getDirectoryListing":
          // each child by its content-system path, which the callers pass on to copyResources
          List<String> names = new ArrayList<String>();
          File[] list = _file.listFiles();
          for (File child : null == list ? new File[0] : list)
          {
            names.add(toPath(child));
          }
          return names;
        case "toString":
          return toPath(_file);
        case "hashCode":
          return _file.hashCode();
        case "equals":
          return proxy == a[0];
        default:
          throw new UnsupportedOperationException("Not served by the content system stand-in: " + m.getName());
      }
    }
  }
}
