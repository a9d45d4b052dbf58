package blackboard.platform.servlet;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.Constants;
import blackboard.util.FileUtil;
import blackboard.util.filter.JarFileFilter;
import blackboard.util.memory.ClassLoaderReferenceCleaner;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Sets;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nullable;

/**
 * The class loader manager for jar files in /WEB-INF/lib-ext directories. An
 * extended library classloader may not be added to every Bb web application. In
 * the LSDK, empty directories are not even checked into source control.
 *
 * A classloader will exist for every <tt>/WEB-INF/lib-ext</tt> directory
 * determined to be located within a Bb web application. Most web applications
 * will not have extended lib jar files, which has no practical impact on
 * runtime behavior. Classes will be searched for in the extended library
 * classloader iff the class is in the whitelist of provided packages.
 *
 * The class, resource, and stream retrieval is separate from the traditional
 * {@link java.net.URLClassLoader} model. An extended classloader is a wrapper
 * around a standard {@link java.net.URLClassLoader}. This API returns the
 * extended library classloader for a context path, rather than following the
 * standard Java API for retrieving the classloader directly. Requiring an
 * api call is not a great design, but this is the best way to guarantee the
 * whole modules/plug-ins model is functioning as designed.
 *
 * The extended library classloader is not used to locate the web
 * application context from within a plug-in.
 *
 * It is expected that clients know what context path they expect classes
 * from, since in malformed contexts, there may be multiple collisions of
 * classes defined in different contexts. It is illegal for a web application
 * context to modify the classloading behavior of another web application. The
 * only time that classes are searched for from all known contexts is when the
 * class is a provided class, and we know it has only been defined in one place.
 * Traditional classloading is still preferred over using this extended library
 * class loader model.
 *
 */
public class ExtendedLibraryClassLoaderManager
{
  /**
   * Built lazily on first getInstance() call; Suppliers.memoize makes the single construction
   * thread-safe, so every caller shares one manager and one lock.
   */
  private static final Supplier<ExtendedLibraryClassLoaderManager> INSTANCE = Suppliers.memoize( new Supplier<ExtendedLibraryClassLoaderManager>()
  {
    @Override
    public ExtendedLibraryClassLoaderManager get()
    {
      return new ExtendedLibraryClassLoaderManager();
    }
  } );

  public static ExtendedLibraryClassLoaderManager getInstance()
  {
    return INSTANCE.get();
  }

  private static final FileFilter JAR_FILE_FILTER = new JarFileFilter();

  /**
   * The lock controls access to the _contextPathMap and _classloaders. A write
   * lock should be acquired for creating new classloaders and removing them.
   *
   * Retrieving the classloader for a context path should be done using the
   * read lock.
   */
  private final ReentrantReadWriteLock _lock;

  /**
   * Newly registered context paths are added here. This allows us to quickly
   * lookup old registrations. This will be kept in sync with _classloaders. NO
   * OPERATION should be supported that will result in the two getting out of
   * synch.
   */
  private final Map<String, File> _contextPathMap;

  /**
   * The classloaders are mapped here based on the extended library directory
   * underneath a web application context. This will be kept in synch with
   * _contextPathMap.
   */
  private final Map<File, LibClassLoader> _classloaders;

  /**
   * Cache of packages known to be provided by the classloaders, for use when the
   * actual loadability of a class or resource is a question. Synchronized using
   * {@link #_lock}.
   */
  private Set<String> _allKnownPackages;

  private final LibClassLoaderOperation<Class> _classOperation;
  private final LibClassLoaderOperation<URL> _resourceOperation;
  private final LibClassLoaderOperation<Enumeration<URL>> _resourcesOperation;
  private final LibClassLoaderOperation<InputStream> _resourceAsStreamOperation;

  private ExtendedLibraryClassLoaderManager()
  {
    // Both maps are only changed under the write lock, so a concurrency level of 1 is enough; the
    // lock, not the map, gives the consistency between them.
    this( new ReentrantReadWriteLock(), //
        new MapMaker().concurrencyLevel( 1 ).makeMap(), //
        new MapMaker().concurrencyLevel( 1 ).makeMap() //
    );
  }

  /**
   * Package-visible so tests can inject the lock and maps; all three must be non-null and the two
   * maps must start in sync.
   */
  ExtendedLibraryClassLoaderManager( ReentrantReadWriteLock lock, Map<String, File> contextPathMap, Map<File, LibClassLoader> classloaders )
  {
    _lock = Preconditions.checkNotNull( lock );
    _contextPathMap = Preconditions.checkNotNull( contextPathMap );
    _classloaders = Preconditions.checkNotNull( classloaders );
    _allKnownPackages = new HashSet<>();
    // A ClassNotFoundException from one loader is turned into absent so the search moves on to the
    // next loader; only failures caused by I/O or privileged-action errors are logged, plain
    // misses are not.
    _classOperation = new LibClassLoaderOperation<Class>()
    {
      @Override
      public Optional<Class> operation( final String name, final boolean resolve, final LibClassLoader cl ) throws ClassNotFoundException, IOException
      {
        try
        {
          Class aClass = cl.loadExtendedClass( name, resolve );
          return Optional.fromNullable( aClass );
        }
        catch( ClassNotFoundException e )
        {
          Throwable cause = e.getCause();
          if( cause instanceof PrivilegedActionException || cause instanceof IOException )
          {
            LogServiceFactory.getInstance().logError( "Failed loading class " + name, e );
          }
          return Optional.absent();
        }
      }
    };
    _resourceOperation = new LibClassLoaderOperation<URL>()
    {
      @Override
      public Optional<URL> operation( final String name, final boolean resolve, final LibClassLoader cl ) throws ClassNotFoundException, IOException
      {
        URL url = cl.getExtendedResource( name );
        return Optional.fromNullable( url );
      }
    };
    _resourcesOperation = new LibClassLoaderOperation<Enumeration<URL>>()
    {
      @Override
      public Optional<Enumeration<URL>> operation( final String name, final boolean resolve, final LibClassLoader cl ) throws IOException
      {
        Enumeration<URL> urls = cl.getExtendedResources( name );
        // An empty enumeration counts as absent so that another loader's non-empty result can win
        // instead of the first empty one.
        if( urls == null || !urls.hasMoreElements() )
        {
          return Optional.absent();
        }

        return Optional.of( urls );
      }
    };
    _resourceAsStreamOperation = new LibClassLoaderOperation<InputStream>()
    {
      @Override
      public Optional<InputStream> operation( final String name, final boolean resolve, final LibClassLoader cl ) throws ClassNotFoundException, IOException
      {
        InputStream is = cl.getExtendedResourceAsStream( name );
        return Optional.fromNullable( is );
      }
    };
  }

  /**
   * Returns null if the /WEB-INF/lib-ext folder does not exist in the
   * target web application, or the contents of the lib-ext folder are empty.
   *
   * @param contextPath
   *          String the context path target web application, not null
   * @param rootDir
   *          File the root directory of the web application
   * @param parentClassLoader
   *          ClassLoader the parent classloader, not null normally, but can be
   *          accepted
   * @return ClassLoader the classloader iff a library extended folder exists,
   *         and contains at least one jar file, else null.
   * @throws MalformedURLException
   *           when one of the jar files can't be resolved to a URL
   */
  public ClassLoader register( String contextPath, File rootDir, @Nullable ClassLoader parentClassLoader ) throws MalformedURLException
  {
    return register( contextPath, rootDir, parentClassLoader, Collections.<String> emptyList() );
  }

  /**
   * Create a new classloader for the target context and return it. How the
   * classloader is created is dependent upon whether or not the {@code rootDir}
   * is a plug-in context or not. This logic is provided within
   * {@link #isPlugInContext(File)}. Plugin web application paths have copies of
   * their lib-ext jar files cached, whereas WAR jar files are never copied.<br/>
   * <br/>
   * If an up-to-date classloader already exists, it will be returned instead of
   * creating a new classloader.
   *
   * @param contextPath
   *          String the context path target web application, not null
   * @param rootDir
   *          File the root directory of the web application
   * @param parentClassLoader
   *          ClassLoader the parent classloader, not null normally, but can be
   *          accepted
   * @param providedPackages
   *          Collection packages that can be loaded from this classloader, not null
   * @return ClassLoader the classloader iff a library extended folder exists,
   *         and contains at least one jar file, else null.
   * @throws MalformedURLException
   *           when one of the jar files can't be resolved to a URL
   */
  public ClassLoader register( String contextPath, File rootDir, @Nullable ClassLoader parentClassLoader, Collection<String> providedPackages )
      throws MalformedURLException
  {
    Preconditions.checkNotNull( contextPath );
    Preconditions.checkNotNull( rootDir );
    Preconditions.checkNotNull( providedPackages );

    // The lib-ext directory is computed before locking; it may not exist, which is checked after
    // the fast path.
    File extendedDir = getExtendedDir( rootDir );

    boolean isPluginContext = isPlugInContext( rootDir );

    /*
     * Check to see if a new extended library classloader is needed. Return the
     * existing one if not needed.
     */

    // Only a read lock is needed when the existing classloader is still up to date.
    _lock.readLock().lock();
    // Fast path: a WAR context's loader is reused as long as it exists, while a plugin's loader is
    // reused only if its cached jars still match lib-ext by name and SHA-1.
    try
    {
      LibClassLoader cl = _classloaders.get( rootDir );
      if( null != cl && ( !isPluginContext || !cachedJarsStale( rootDir ) ) )
      {
        return cl;
      }
    }
    finally
    {
      _lock.readLock().unlock();
    }

    // Missing or unreadable lib-ext drops any old registration and returns null; the read lock was
    // released above, so unregister can take the write lock without a lock upgrade.
    if( !extendedDir.canRead() )
    {
      unregister( contextPath );
      if( isPluginContext )
      {
        // This is here to ensure that the cache is removed if the lib-ext dir gets removed
        deleteExtendedCacheDir( rootDir );
      }
      return null;
    }

    File[] extendedJarFiles = getExtendedJarFiles( rootDir );
    // listFiles returns null on an I/O error and an empty array when no jar matches; both are
    // treated as "no extended library".
    if( null == extendedJarFiles || extendedJarFiles.length == 0 )
    {
      unregister( contextPath );
      if( isPluginContext )
      {
        // This is here to ensure that the cache is removed if the content of the lib-ext directory gets completely emptied
        // but the directory also hangs around.
        deleteExtendedCacheDir( rootDir );
      }
      return null;
    }

    /*
     * Only one thread can update the state of this object at any given time.
     */

    _lock.writeLock().lock();
    // Another thread may have registered between releasing the read lock and taking the write
    // lock; for WAR contexts the loader is then simply replaced in the maps.
    try
    {
      // The write lock is reentrant, so unregister here runs inside the same critical section and
      // the old loader is closed before the new one is stored.
      if( isPluginContext )
      {
        /*
         * We always force an unregister of the plug-in context. This is so we
         * dont have to rebuild the _allKnownPackages cached unless a plugin
         * changes. ClassLoaders for WAR file deployments are only created once.
         *
         * This can never cause inatomicity by unregistering a context path here
         * unless there is an error in the code.
         */
        unregister( contextPath );

        /*
         * A plug-in is the only thing that will have a lib-ext/ dir that is
         * immediately shifted to the cached directory.
         */
        extendedJarFiles = getCachedJarFiles( rootDir );
      }

      // Plugin loaders point at the copied jars in libextcache, so the jars in lib-ext are not the
      // ones opened by the class loader.
      LibClassLoader cl = createClassLoader( extendedJarFiles, parentClassLoader, providedPackages );

      /*
       * These are updated while holding the write lock.
       */
      _contextPathMap.put( contextPath, rootDir );
      _classloaders.put( rootDir, cl );
      // Must run after both puts so the package cache reflects the new loader;
      // classIsInProvidedPackages reads it without locking.
      rebuildKnownPackages();

      return cl;
    }
    finally
    {
      _lock.writeLock().unlock();
    }
  }

  /**
   * This determines if the contents of the original lib-ext dir cached lib-ext
   * dir match.
   *
   * @param rootDir
   *          File
   * @return boolean true iff the cached jars are out of sync with the jars that
   *         are in the original lib-ext dir
   */
  @VisibleForTesting
  boolean cachedJarsStale( File rootDir )
  {
    // Returns true whenever the cache cannot be trusted, e.g. 3 jars in lib-ext vs 2 in the cache,
    // a name missing from the cache, or any content hash differing.
    File[] extendedJarFiles = getExtendedJarFiles( rootDir );
    File[] cachedExtendedJarFiles = getExtendedCacheDir( rootDir ).listFiles( JAR_FILE_FILTER );

    if( null == extendedJarFiles || null == cachedExtendedJarFiles )
    {
      // One of the directories does not exist, so the cache definitely
      // can not be used.
      return true;
    }

    // Equal counts plus every lib-ext name found in the cache means the two sets of names are
    // identical, so extra cached files cannot slip through.
    if( extendedJarFiles.length != cachedExtendedJarFiles.length )
    {
      return true;
    }

    // Build a map of the cached files for easy fetching
    Map<String, File> cachedFiles = new HashMap<>();
    for( File f : cachedExtendedJarFiles )
    {
      cachedFiles.put( f.getName(), f );

    }

    for( int i = 0; i < extendedJarFiles.length; i++ )
    {
      File file = extendedJarFiles[i];
      String fName = file.getName();
      File cachedFile = cachedFiles.get( fName );

      if( cachedFile == null )
      {
        // We have a file that isn't included in the jars in the cached dir
        return true;
      }
      else
      {
        // The file exists, so we can hash it
        HashFunction hashFunction = Hashing.sha1();
        try
        {
          // Both files are fully read and hashed on each check, so cost grows with total jar size;
          // an I/O error is rethrown unchecked.
          HashCode fileHash = Files.hash( file, hashFunction );
          HashCode cachedHash = Files.hash( cachedFile, hashFunction );

          if( !fileHash.equals( cachedHash ) )
          {
            return true;
          }
        }
        catch( IOException e )
        {
          throw Throwables.propagate( e );
        }
      }
    }

    // Everything checked out. The cache is still valid for this root dir

    return false;
  }

  private File[] getExtendedJarFiles( File rootDir )
  {
    return getExtendedDir( rootDir ).listFiles( JAR_FILE_FILTER );
  }

  private File[] getCachedJarFiles( File rootDir )
  {
    File cachedExtendedDir = getExtendedCacheDir( rootDir );

    // A stale cache is deleted as a whole and recopied, so no outdated jar survives alongside the
    // new ones.
    if( cachedJarsStale( rootDir ) )
    {
      // This will remove the entire directory tree for the cached root dir
      FileUtil.delete( cachedExtendedDir );

      // Now copy in the relevant lib-ext directory
      try
      {
        File extendedDir = getExtendedDir( rootDir );
        FileUtil.copyDirectory( extendedDir, cachedExtendedDir );
      }
      catch( IOException e )
      {
        throw Throwables.propagate( e );
      }
    }

     // May be null if the cache directory could not be listed.
     return cachedExtendedDir.listFiles( JAR_FILE_FILTER );
  }

  /**
   * Delete the extended cache dir for the provided root.
   *
   * @param rootDir
   *          File
   */
  private void deleteExtendedCacheDir( File rootDir )
  {
    File cachedExtendedDir = getExtendedCacheDir( rootDir );
    if( cachedExtendedDir.exists() )
    {
      FileUtil.delete( cachedExtendedDir );
    }
  }

  /**
   * Get the lib-ext directory within the root.
   *
   * @param rootDir
   *          File
   * @return File
   */
  @VisibleForTesting
  File getExtendedDir( File rootDir )
  {
    Preconditions.checkNotNull( rootDir );
    return new File( rootDir, Constants.LIBEXT_DIR_NAME );
  }

  /**
   * This will return the file directory that contains cached extended jars. The
   * {@code rootdir} must be from a plugin context.
   *
   * The cache is the libextcache directory that is at the same level as the
   * webapp directory of the plugin.
   *
   * @param rootDir
   * @return File - the cached dir
   */
  @VisibleForTesting
  File getExtendedCacheDir( File rootDir )
  {
    // Only called by a plugin, so the root is expected to resolve into /[blackboard]/plugins/[PluginId]/webapp/
    Preconditions.checkState( isPlugInContext( rootDir ), "This method may only be called on a plugin context" );

    File pluginDir = rootDir.getParentFile();
    File cachedExtendedDir = new File( pluginDir, "libextcache" );

    return cachedExtendedDir;
  }

  private boolean isPlugInContext( File rootDir )
  {
    // TODO use something without magic strings - just check if we're WEB-INF is referenced from /webapps/ or /webapp/

    // TODO do we even need to check this? it will be the same for every context, and it won't be stable
    // between modules api.

    // TODO This will be harder to hook into - Modules do not have a distinction between releases and local debug
    // as far as files are concerned. Bb may be able to get around this using the context path? That's
    // a lot harder - people can put whatever they want at the context path

    Preconditions.checkNotNull( rootDir );
    // Matches a layout of plugins/<id>/webapp; a rootDir with fewer than two parent levels makes
    // getParentFile return null and this throws NullPointerException.
    return rootDir.getName().equals( "webapp" ) && //
        rootDir.getParentFile().getParentFile().getName().equals( "plugins" );
  }

  /**
   * Exposed to the package for unit testing only.
   *
   * @param files
   *          File[] the extended jar files
   * @param parentClassLoader
   *          ClassLoader the parent class loader
   * @param providedPackages
   *          Collection packages provided
   * @return LibClassLoader the new class loader
   * @throws MalformedURLException
   */
  @VisibleForTesting
  LibClassLoader createClassLoader( File[] files, @Nullable ClassLoader parentClassLoader, Collection<String> providedPackages )
      throws MalformedURLException
  {
    Preconditions.checkNotNull( files );
    URL[] urls = new URL[files.length];

    for( int i = 0; i < files.length; i++ )
    {
      // Order of URLs follows the order of files, which is the search order inside the new
      // URLClassLoader.
      urls[i] = files[i].toURI().toURL();
    }

    return new LibClassLoader( urls, parentClassLoader, providedPackages );
  }

  public void unregister( String contextPath )
  {
    Preconditions.checkNotNull( contextPath );

    /*
     * Take a write lock. We don't bother locking on plugin context here.
     *
     * Not locking on plugin context
     * 1) Opens us up to a small window of time where locking may not be
     * effective in that we might start a class load, but another method could
     * proceed while the first class load is in progress.
     * 2) Sets us up for potentially implementing for more finely grained class
     * load handling, which may be needed if classloading takes a long time
     */
    _lock.writeLock().lock();
    try
    {
      // Several context paths may map to the same root; the shared loader is kept until the last
      // of them is removed.
      File rootDir = _contextPathMap.remove( contextPath );

      if( null != rootDir )
      {
        if( _contextPathMap.containsValue( rootDir ) )
        {
          /*
           * Multiple context paths have the same classloader, so an unregister
           * here does nothing. A single plugin can only have a single
           * context_path, but a single extended classloader can be shared by
           * multiple web application contexts, in upgrade scenarios where a
           * customer has deployed the wrong applications..
           */
          return;
        }

        LibClassLoader removed = _classloaders.remove( rootDir );
        if( null != removed )
        {
          // The packages cache is rebuilt before the loader is closed so lookups under the lock no
          // longer see its packages.
          rebuildKnownPackages();

          // This is required as the code container might reference the
          // classloader past the scope of the method invocations
          ClassLoaderReferenceCleaner.clearReferences( removed );
          // close() releases the open jar files; an IOException here is only logged, and the map
          // entries are already gone.
          removed.close();
        }
      }
    }
    catch( IOException e )
    {
      LogServiceFactory.getInstance().logError( "Failed removing classloaders for " + contextPath, e );
    }
    finally
    {
      _lock.writeLock().unlock();
    }
  }

  /**
   * Reset the known packages set from the contents of the currently known
   * class loader. May only be invoked while holding the write lock.
   */
  private void rebuildKnownPackages()
  {
    final Set<String> newKnown = new HashSet<>();
    // A fresh set is built and then swapped in, so unlocked readers of _allKnownPackages see
    // either the old or the new set, never a half-filled one.
    _classloaders.values().forEach( loader -> newKnown.addAll( loader.getProvidedPackages() ) );
    _allKnownPackages = newKnown;
  }

  public Optional<ClassLoader> getLoader( String contextPath )
  {
    Collection<LibClassLoader> classLoaders = getLoaders( Arrays.asList( contextPath ) );
    // A single context path maps to one root and each root to one loader, so more than one result
    // means the maps are out of sync.
    Preconditions.checkState( classLoaders.size() < 2, "No more than one classloader should have been returned: %s", classLoaders );
    return classLoaders.isEmpty() ? Optional.<ClassLoader>absent() : Optional.<ClassLoader>of( classLoaders.iterator().next() );
  }

  /**
   * Get the classloaders that are associated with a context path.
   *
   * @param contextNames
   *          <tt>Collection</tt> the context paths to search for classloaders,
   *          ignored if it matches nothing
   * @return <tt>Collection</tt> of LibClassLoader, matching {@code contextNames},
   *         never null, possibly empty
   */
  private Collection<LibClassLoader> getLoaders( Collection<String> contextNames )
  {
    // The read lock is reentrant, so callers already holding it can call this again.
    _lock.readLock().lock();
    try
    {
      Preconditions.checkNotNull( contextNames );

      List<LibClassLoader> loaders = new ArrayList<>();
      for( String contextName : contextNames )
      {
        File path = _contextPathMap.get( contextName );
        if( null != path )
        {
          LibClassLoader cl = _classloaders.get( path );
          if( null != cl )
          {
            loaders.add( cl );
          }
        }
      }

      return loaders;
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  /**
   * Return a snapshot of all of the currently registered lib ext paths. The
   * snapshot may be older than the current state, since the instance may be
   * updated immediately after a copy.
   *
   * @return List, possibly empty, never null. The list is filled with URIs for
   *         jars and their paths, NOT directories.
   */
  public List<URL> getExtendedURLs()
  {
    _lock.readLock().lock();
    try
    {
      return getExtendedURLs( _contextPathMap.keySet() );
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }
    /**
    * Return a snapshot of all of the currently registered lib ext paths, which
    * match one of the provided contextPaths. The snapshot may be older than the current state, since the instance
    * may be updated immediately after a copy.
    *
    * @param contextPaths Collection the context paths to search for library content
    * @return List, possibly empty, never null. The list is filled with URIs for
    *         jars and their paths, NOT directories.
    */
  public List<URL> getExtendedURLs( Collection<String> contextPaths )
  {
    Preconditions.checkNotNull( contextPaths );
    _lock.readLock().lock();
    try
    {
      List<URL> urls = new ArrayList<>();
      for( LibClassLoader cl : getLoaders( contextPaths ) )
      {
        URL[] clUrls = cl.getURLs();
        Collections.addAll( urls, clUrls );
      }

      return urls;
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }


  public Class<?> loadExtendedClass( String name, boolean resolve ) throws ClassNotFoundException
  {
    return _classOperation.loadClass( name, resolve );
  }

  public Class<?> loadExtendedClass( String name, boolean resolve, Collection<String> contextPaths ) throws ClassNotFoundException
  {
    return _classOperation.loadClass( name, resolve, contextPaths );
  }

  public URL getExtendedResource( final String name )
  {
    return _resourceOperation.load( name );
  }

  public URL getExtendedResource( final String name, Collection<String> contextPaths )
  {
    return _resourceOperation.load( name, contextPaths );
  }

  public InputStream getExtendedResourceAsStream( final String name )
  {
    return _resourceAsStreamOperation.load( name );
  }

  public InputStream getExtendedResourceAsStream( final String name, Collection<String> contextPaths )
  {
    return _resourceAsStreamOperation.load( name, contextPaths );
  }

  public Enumeration<URL> getExtendedResources( final String name ) throws IOException
  {
    return _resourcesOperation.loadResource( name, Collections.<URL>emptyEnumeration() );
  }

  public Enumeration<URL> getExtendedResources( final String name, Collection<String> contextPaths ) throws IOException
  {
    return _resourcesOperation.loadResource( name, contextPaths, Collections.<URL>emptyEnumeration() );
  }

  /**
   * Keeps a copy of the <tt>Set</tt> of provided packages. Classes and resources
   * that are not found locally are looked up through the manager in all
   * registered extended classloaders.
   *
   */
  static class LibClassLoader extends URLClassLoader
  {
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    public LibClassLoader( URL[] urls, ClassLoader parent, Collection<String> providedPackages )
    {
      super( urls, parent );

      Preconditions.checkNotNull( providedPackages );
      _providedPackages = Sets.newHashSet( providedPackages );
    }

    /**
     * Parallel capability makes getClassLoadingLock return a per-class-name lock instead of the
     * loader itself.
     */
    static
    {
      // We can use parallel class loading since classes are loaded exactly once from
      // any of the classloaders.
      // This is the one and only place we can use this, because it is only safe because
      // the extended library manager class has special functionality to avoid loading the
      // classes from any of these classloaders more than once.
      registerAsParallelCapable();
    }

    /**
     * Returns the packages that may be loaded from this instance.
     *
     * @return the set of packages for this instance, not null
     */
    Set<String> getProvidedPackages()
    {
      return _providedPackages;
    }

    @Override
    public Class<?> loadClass( String name, boolean resolve ) throws ClassNotFoundException
    {
      try
      {
        // Parent-first and own jars are tried first; only on a miss is every registered extended
        // loader searched through the manager.
        return super.loadClass( name, resolve );
      }
      catch( ClassNotFoundException err )
      {
        return getInstance().loadExtendedClass( name, resolve );
      }
    }

    /*
     * The local context is searched first; the extended contexts are only
     * consulted when nothing is found locally.
     */

    @Override
    public InputStream getResourceAsStream( String name )
    {
      InputStream stream = super.getResourceAsStream( name );
      if( stream == null )
      {
        stream = getInstance().getExtendedResourceAsStream( name );
      }

      return stream;
    }

    @Override
    public URL getResource( String name )
    {
      URL url = super.getResource( name );
      if( url == null )
      {
        url = getInstance().getExtendedResource( name );
      }
      return url;
    }

    @Override
    public Enumeration<URL> getResources( String name ) throws IOException
    {
      Enumeration<URL> urls = super.getResources( name );
      if( urls == null || !urls.hasMoreElements() )
      {
        urls = getInstance().getExtendedResources( name );
      }
      return urls;
    }

    protected Class<?> loadExtendedClass( String name, boolean resolve ) throws ClassNotFoundException
    {
      // Some code attempts to load null classes, so if they try to do this
      // and it is successful, the class to be returned will be null if this
      // check isn't in place..
      if( null != name )
      {
        if( isInProvidedPackage( name ) )
        {
          // Holding the per-name lock and checking findLoadedClass first keeps a class from being
          // defined twice by this loader when threads race.
          synchronized( getClassLoadingLock( name ) )
          {
            Class<?> cls = findLoadedClass( name );
            if( cls == null )
            {
              // findClass searches only this loader's own jars, which keeps the cross-loader
              // search from recursing back through the manager.
              cls = findClass( name );
            }

            if( resolve )
            {
              resolveClass( cls );
            }

            return cls;
          }
        }
      }

      return null;
    }

    public Enumeration<URL> getExtendedResources( String name ) throws IOException
    {
      return findResources( name );
    }

    public URL getExtendedResource( String name )
    {
      return findResource( name );
    }

    public InputStream getExtendedResourceAsStream( String name )
    {
      URL url = findResource( name );

      try
      {
        // An I/O failure while opening is reported as "not found" so the search continues in the
        // next loader.
        return ( url == null ) ? null : url.openStream();
      }
      catch( IOException e )
      {
        return null;
      }
    }

    private final Set<String> _providedPackages;

    /**
     * Computed once, since the URL list of a loader does not change after construction.
     */
    @SuppressWarnings( "unchecked" )
    private final Supplier<String> _toStringSupplier = Suppliers.memoize( new Supplier<String>()
    {
      @Override
      public String get()
      {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper( this );
        final List<String> urlPaths = new ArrayList<>();
        for( URL url : getURLs() )
        {
          urlPaths.add( url.getPath() );
        }

        helper.add( "urlPaths", urlPaths );
        return helper.toString();
      }
    } );

    @Override
    public String toString()
    {
      return _toStringSupplier.get();
    }

    private boolean isInProvidedPackage( String name )
    {
      for( String packageName : _providedPackages )
      {
        // Plain prefix match: "com.foo" also matches "com.foobar.X", and an empty package name
        // matches every class.
        if( name.startsWith( packageName ) )
        {
          return true;
        }
      }
      return false;
    }
  }

  /*
   * We don't always know what classes may be loading in the context of a class
   * that is loading resources. These generic accessors are used for that reason.
   * The operations return an {@code Optional}, so that the first classloader
   * with a result wins.
   */
  private abstract class LibClassLoaderOperation<R>
  {
    public abstract Optional<R> operation( String name, boolean resolve, LibClassLoader cl ) throws ClassNotFoundException, IOException;

    @Nullable
    public final R load( String name )
    {
      _lock.readLock().lock();
      try
      {
        return load( name, _contextPathMap.keySet() );
      }
      finally
      {
        _lock.readLock().unlock();
      }
    }

    @Nullable
    public final R load( String name, Collection<String> contextPaths )
    {
      try
      {
        return loadInternal( name, false, contextPaths ).orNull();
      }
      catch( ClassNotFoundException | IOException e )
      {
        throw Throwables.propagate( e );
      }
    }

    public final R loadClass( String name, boolean resolve ) throws ClassNotFoundException
    {
      _lock.readLock().lock();
      try
      {
        return loadClass( name, resolve, _contextPathMap.keySet() );
      }
      finally
      {
        _lock.readLock().unlock();
      }
    }

    public final R loadClass( String name, boolean resolve, Collection<String> contextPaths ) throws ClassNotFoundException
    {
      try
      {
        Optional<R> result = loadInternal( name, resolve, contextPaths );
        if( result.isPresent() )
        {
          return result.get();
        }

        throw new ClassNotFoundException( "Could not load class " + name + " from any of the allowed classloaders: " + getLoaders( contextPaths ) );
      }
      catch( IOException e )
      {
        throw new ClassNotFoundException( name, e );
      }
    }

    public final R loadResource( String name, R valueIfAbsent ) throws IOException
    {
      _lock.readLock().lock();
      try
      {
        return loadResource( name, _contextPathMap.keySet(), valueIfAbsent );
      }
      finally
      {
        _lock.readLock().unlock();
      }
    }

    public final R loadResource( String name, Collection<String> contextPaths, R valueIfAbsent ) throws IOException
    {
      Preconditions.checkNotNull( valueIfAbsent );
      try
      {
        // resolve is always false for resources; only the class operation uses it.
        return loadInternal( name, false, contextPaths ).or( valueIfAbsent );
      }
      catch( ClassNotFoundException e )
      {
        throw new IOException( e );
      }
    }

    private Optional<R> loadInternal( String name, boolean resolve, Collection<String> contextPaths ) throws ClassNotFoundException, IOException
    {
      Preconditions.checkNotNull( name );
      Preconditions.checkNotNull( contextPaths );

      /*
       * We never allow the getLoaders(...) method to be called while not
       * holding the lock...
       */
      _lock.readLock().lock();
      try
      {
        // We have the read lock so we can't have a conflict with other readers
        Collection<LibClassLoader> loaders = getLoaders( contextPaths );
        // Loaders are tried in the order of the given context paths and the first present result
        // is returned.
        for( LibClassLoader cl : loaders )
        {
          Optional<R> result = operation( name, resolve, cl );
          if( result.isPresent() )
          {
            return result;
          }
        }
        return Optional.absent();
      }
      finally
      {
        _lock.readLock().unlock();
      }
    }
  }

  /**
   * Return true is name is found in a classloader's provided packages.
   *
   * @param name
   * @return boolean
   */
  public boolean classIsInProvidedPackages( @Nullable String name )
  {
    if( name == null )
    {
      return false;
    }
    // Read without the lock; relies on rebuildKnownPackages replacing the whole set rather than
    // changing it in place.
    for( String packageName : _allKnownPackages )
    {
      if( name.startsWith( packageName ) )
      {
        return true;
      }
    }
    return false;
  }
}
