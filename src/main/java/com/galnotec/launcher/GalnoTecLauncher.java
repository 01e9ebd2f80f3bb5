/*
 * Builds a class path for the main application and starts it through its own class loader. The
 * static block first creates the temp, application data, classes and updated-lib folders. The
 * constructor then picks each library in one of two ways. On a local start it uses the lib folder
 * beside the start jar, preferring a newer copy in the updated-lib folder. On a start from an http
 * or https location it uses jars bundled as resources, or the place a marker class was loaded
 * from. Pending update archives are unzipped before any library is chosen, so the choice already
 * sees freshly installed files. The collected URLs feed a GalnoTecClassLoader, which loads
 * com.galnotec.gui.WF and calls its main with extra arguments naming the folders.
 */
package com.galnotec.launcher;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class GalnoTecLauncher {

    /**
     * These folders are set once by the static block below, and each is created with mkdirs when
     * the class loads, before the constructor uses them.
     */
    public static File TMPFILES_FOLDER;
    public static File APPLICATION_DATA_FOLDER;
    public static File UPDATED_LIB_FOLDER;
    public static File APPLICATION_DATA_CLASSES_FOLDER;
    /**
     * Names the per-version data folder under the user's home and is also passed to the
     * application as -version, so changing it moves cached libraries, classes and updates to a
     * fresh folder.
     */
    public final static String version = "5.0"; //$NON-NLS-1$

    static {
        // Runs only when the mrj.version property is present: two Apple-specific properties put
        // the menu bar at the top of the screen and set the application menu name.
        if (System.getProperty("mrj.version") != null) { //$NON-NLS-1$
            System.setProperty("com.apple.macos.useScreenMenuBar", "true"); //$NON-NLS-1$ //$NON-NLS-2$
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", "GalnoTec"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Example: with java.io.tmpdir set to /tmp this gives /tmp/galnotec/tmpfiles, which is
        // also added last to the class path.
        TMPFILES_FOLDER = new File(new File(System.getProperty("java.io.tmpdir")), "galnotec" + File.separator + "tmpfiles"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        TMPFILES_FOLDER.mkdirs();
        // Example: home /home/u and version 5.0 give /home/u/.galnotec/5.0, which holds the
        // classes, updated_lib, updates, libcache and wobresources folders.
        APPLICATION_DATA_FOLDER = new File(System.getProperty("user.home") //$NON-NLS-1$
                , ".galnotec" + File.separator + version); //$NON-NLS-1$
        APPLICATION_DATA_FOLDER.mkdirs();
        APPLICATION_DATA_CLASSES_FOLDER = new File(APPLICATION_DATA_FOLDER, "classes"); //$NON-NLS-1$
        APPLICATION_DATA_CLASSES_FOLDER.mkdirs();
        UPDATED_LIB_FOLDER = new File(APPLICATION_DATA_FOLDER, "updated_lib"); //$NON-NLS-1$
        UPDATED_LIB_FOLDER.mkdirs();
    }

    /**
     * The copy in UPDATED_LIB_FOLDER wins if it exists and either libFolder has no such file or
     * the updated copy is strictly newer by modification time. Otherwise the libFolder path is
     * returned, even when that file does not exist. Example: lib/jogl.jar at time 100 and
     * updated_lib/jogl.jar at 200 gives the updated copy, while equal times keep lib/jogl.jar.
     */
    private File getLib(String name, File libFolder) {
        File originalFile = new File(libFolder, name);
        File overrideFile = new File(UPDATED_LIB_FOLDER, name);
        if (overrideFile.exists()) {
            if (!originalFile.exists() || overrideFile.lastModified() > originalFile.lastModified()) {
                return overrideFile;
            }
        }
        return originalFile;
    }

    public GalnoTecLauncher(String[] args) {
        try {

            // This is the jar or folder holding the launcher, read from its code source. It is the
            // first class path entry and also decides whether this counts as a network start.
            URL thisJarUrl = getUrlContainingClass(GalnoTecLauncher.class);

            Vector urls = new Vector();
            urls.add(thisJarUrl);
            // Unpacked object updates land in this folder (see installUpdatesIfAvailable).
            // URLClassLoader searches in order, so classes here are found before those in wf.jar
            // or the other libraries.
            urls.add(APPLICATION_DATA_CLASSES_FOLDER.toURI().toURL());
            // The wobs subfolders are only listed on the console; their contents are reached
            // through the classes folder entry above, not added one by one.
            File wobsFolder = new File(APPLICATION_DATA_CLASSES_FOLDER, "wobs");
            if (wobsFolder.exists()) {
                File wobsFolders[] = wobsFolder.listFiles();
                if (wobsFolders != null && wobsFolders.length > 0) {
                    System.out.println("GalnoTec Objects found in " + APPLICATION_DATA_CLASSES_FOLDER.getAbsolutePath());
                    for (int i = 0; i < wobsFolders.length; i++) {
                        System.out.print(wobsFolders[i].getName());
                        if (i < wobsFolders.length - 1) {
                            System.out.print(",");
                        }
                    }
                    System.out.println();
                }
            }

            boolean loadedThroughWebStart = thisJarUrl.toExternalForm().contains("http://") || thisJarUrl.toExternalForm().contains("https://");
            File thisJarFile = null;
            File folderWithStartJar = null;
            File originalLibFolder = null;
            // Updates are installed only on a local start, and before any getLib call, because
            // unzipping galnotec.zip into UPDATED_LIB_FOLDER changes which copy getLib returns.
            if (!loadedThroughWebStart) {
                thisJarFile = getFileIfFileUrl(thisJarUrl);
                folderWithStartJar = thisJarFile.getParentFile();
                installUpdatesIfAvailable(UPDATED_LIB_FOLDER);
            }
            // On a network start folderWithStartJar is still null, so this is a relative lib path;
            // only the local branches below read it.
            originalLibFolder = new File(folderWithStartJar, "lib"); //$NON-NLS-1$

            // wf.jar or classes
            if (loadedThroughWebStart) {
                    urls.add(extractWrappedJarFile("wf.jar")); //$NON-NLS-1$
            } else {
                File originalWfLibFile = new File(originalLibFolder, "wf.jar"); //$NON-NLS-1$
                File wfFile = getLib("wf.jar", originalLibFolder); //$NON-NLS-1$
                // The test looks at lib/wf.jar itself, not at the getLib result, so an updated
                // wf.jar is used only when lib/wf.jar also exists. Without it, the classes folder
                // beside the start jar is tried instead.
                if (originalWfLibFile.exists()) {
                    urls.add(wfFile.toURI().toURL());
                } else {
                    File wfClassesFolder = new File(folderWithStartJar, "classes"); //$NON-NLS-1$
                    if (wfClassesFolder.exists()) {
                        urls.add(wfClassesFolder.toURI().toURL());
                    } else {
                        System.out.println("No path to jar or folder with main GalnoTec classes found"); //$NON-NLS-1$
                    }
                }
            }

            // jhall.jar
            if (loadedThroughWebStart) {
                // The class names here only mark a library: the class is loaded through the
                // launcher's own loader and its code source gives the jar that contains it.
                urls.add(getUrlContainingClass("javax.help.InvalidHelpSetContextException")); //$NON-NLS-1$
            } else {
                File jarFile = getLib("jhall.jar", originalLibFolder); //$NON-NLS-1$
                urls.add(jarFile.toURI().toURL());
            }

            // jmf.jar
            if (loadedThroughWebStart) {
                urls.add(getUrlContainingClass("javax.media.util.ImageToBuffer")); //$NON-NLS-1$
            } else {
                File jarFile = getLib("jmf.jar", originalLibFolder); //$NON-NLS-1$
                urls.add(jarFile.toURI().toURL());
            }

            // tools.jar
            if (loadedThroughWebStart) {
                // A null location is skipped here, so the application can still start when this
                // library is not reachable.
                URL url = getUrlContainingClass("com.sun.tools.jdi.LinkedHashMap"); //$NON-NLS-1$
                if(url != null)
                    urls.add(url);
            } else {
                File jarFile = getLib("tools.jar", originalLibFolder); //$NON-NLS-1$
                urls.add(jarFile.toURI().toURL());
            }

            // jogl.jar
            if (loadedThroughWebStart) {
                // Copies the bundled jogl.jar into libcache, or reuses the cached copy when its
                // checksum matches, and adds that file's URL.
                urls.add(extractWrappedJarFile("jogl.jar")); //$NON-NLS-1$
            } else {
                File jarFile = getLib("jogl.jar", originalLibFolder); //$NON-NLS-1$
                urls.add(jarFile.toURI().toURL());
            }

            // gluegen
            if (loadedThroughWebStart) {
                urls.add(extractWrappedJarFile("gluegen-rt.jar")); //$NON-NLS-1$
            } else {
                File jarFile = getLib("gluegen-rt.jar", originalLibFolder); //$NON-NLS-1$
                urls.add(jarFile.toURI().toURL());
            }

            // temp files folder
            urls.add(TMPFILES_FOLDER.toURI().toURL());


            URL[] classPathURL = new URL[urls.size()];
            urls.copyInto(classPathURL);

            for (int i = 0; i < classPathURL.length; i++) {
                System.out.println("Class Path: " + classPathURL[i].toExternalForm()); //$NON-NLS-1$
            }

            System.setSecurityManager(null);

            // With a null parent the loader searches only classPathURL after the bootstrap
            // classes, so the application does not resolve through the launcher's own class path.
            ClassLoader classLoader = new GalnoTecClassLoader(classPathURL);

            // Loading WF through the new loader makes every class it references resolve against
            // the same URLs, in the order they were added.
            Class wfClass = classLoader.loadClass("com.galnotec.gui.WF"); //$NON-NLS-1$

            Method m = wfClass.getMethod("main", String[].class); //$NON-NLS-1$

            Vector extendedArgs = new Vector();
            for (int i = 0; i < args.length; i++) {
                extendedArgs.add(args[i]);
            }

            // The extra flags follow the caller's arguments as name/value pairs. Example: args
            // {"a"} on a local start become a, -loaded_through_webstart, false, -version, 5.0,
            // -tmp_folder and its path, and so on.
            extendedArgs.add("-loaded_through_webstart"); //$NON-NLS-1$
            if (loadedThroughWebStart) {
                extendedArgs.add("true"); //$NON-NLS-1$
            } else {
                extendedArgs.add("false"); //$NON-NLS-1$
            }
            
            System.getProperties().put("WFLAUNCHER", "2");

            extendedArgs.add("-version"); //$NON-NLS-1$
            extendedArgs.add(version);
            extendedArgs.add("-tmp_folder"); //$NON-NLS-1$
            extendedArgs.add(TMPFILES_FOLDER.getAbsolutePath());
            extendedArgs.add("-appl_data_folder"); //$NON-NLS-1$
            extendedArgs.add(APPLICATION_DATA_FOLDER.getAbsolutePath());
            extendedArgs.add("-appl_data_classes_folder"); //$NON-NLS-1$
            extendedArgs.add(APPLICATION_DATA_CLASSES_FOLDER.getAbsolutePath());

            args = new String[extendedArgs.size()];

            extendedArgs.copyInto(args);

            // main is static, so the target is null. The array is wrapped in an Object[] so that
            // invoke passes it as the single String[] parameter instead of spreading its elements
            // as separate arguments.
            m.invoke(null, new Object[]{args});
        } catch (Exception e) {
            // Any failure on the way is printed here, including one thrown by the application's
            // main (which arrives wrapped by invoke), and the constructor then returns normally.
            e.printStackTrace();
        }
    }

    /**
     * All the work happens in the constructor; the object it creates is not kept.
     */
    public static void main(String args[]) {
        new GalnoTecLauncher(args);
    }

    /**
     * Processes each file in the updates folder. galnotec.zip is unzipped into libFolder, which
     * the constructor sets to UPDATED_LIB_FOLDER, and any other file is unzipped into the classes
     * folder. A file is deleted only when unzipToDir reports success, so a failed one is tried
     * again at the next start.
     */
    private static void installUpdatesIfAvailable(File libFolder) {
        File updatesFolder = new File(APPLICATION_DATA_FOLDER, "updates"); //$NON-NLS-1$
        if (updatesFolder.exists()) {
            File updateFiles[] = updatesFolder.listFiles();
            InstallingUpdatesWindow window = null;
            // When at least one update is waiting, a notice window is shown and the wobresources
            // folder is emptied by deleting it and creating it again.
            if(updateFiles.length > 0) {
                window = new InstallingUpdatesWindow();
                InstallingUpdatesWindow.showCenteredWindow(window);
                try { // Delete all WOB resources in the file system
                    File wobResourceFolder = new File(APPLICATION_DATA_FOLDER,"wobresources");
                    if(wobResourceFolder.exists()) {
                        recursiveDelete(wobResourceFolder);
                        wobResourceFolder.mkdir();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            for (int i = 0; i < updateFiles.length; i++) {
                File updateFile = updateFiles[i];
                boolean installed;
                if (updateFile.getName().equals("galnotec.zip")) { // A galnotec update //$NON-NLS-1$
                    installed = unzipToDir(updateFile, libFolder);
                    System.out.println("Installing galnotec update..."); //$NON-NLS-1$
                } else { // A wob update, uncompress to another folder
                    System.out.println("Installing " + updateFile.getAbsolutePath()); //$NON-NLS-1$
                    installed = unzipToDir(updateFile, APPLICATION_DATA_CLASSES_FOLDER);
                }
                if (installed) { // else keep it to try again at the next start
                    updateFile.delete();
                }
            }
            // window stays null when the updates folder was empty, so the notice is closed only if
            // it was shown.
            if(window != null) {
                window.setVisible(false);
                window.dispose();
            }
        }
    }

    /**
     * Children are deleted before the directory itself, because File.delete fails on a non-empty
     * directory; a file with no parent, such as a filesystem root, is left alone.
     */
    private static void recursiveDelete(File file) {
        if (file.getParentFile() == null) return;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                recursiveDelete(files[i]);
            }
        }
        file.delete();
    }

    /**
     * A jar: URL is first reduced to the URL of the jar file itself. A file: URL then goes through
     * toURI so percent escapes are decoded, and any other URL only has %20 turned into spaces.
     * Example: jar:file:/C:/a%20b/wf.jar!/ gives a File for /C:/a b/wf.jar. Any error is printed
     * and yields null.
     */
    private static File getFileIfFileUrl(URL url) {
        try {
            String location = url.toString();
            // Jar URLs, e.g.:
            // jar:file:/C:/path/to/lib/wf.jar!/
            if (location.startsWith("jar")) {
                JarURLConnection jarConnection = (JarURLConnection) url.openConnection();
                url = jarConnection.getJarFileURL();
                location = url.toString();
            }
            if (location.startsWith("file")) {
                return new File(url.toURI().getPath()); // handle space and other encoded characters
            } else
            {
                return new File(url.toString().replaceAll("%20", " ")); // handle space //$NON-NLS-2$
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the whole stream through a CRC32 into a sink that discards the bytes, and returns the
     * 32-bit checksum as an int. On error the trace is printed and 0 is returned. The caller
     * closes the stream.
     */
    private static int getJarChecksum(InputStream is) {
        try {
            CheckedOutputStream checksum = new CheckedOutputStream(OutputStream.nullOutputStream(), new CRC32());
            stream(is, checksum);
            return (int) checksum.getChecksum().getValue();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Copies the bundled jar into the cache without unpacking its contents.
     */
    private static URL extractWrappedJarFile(String jarFileName) {
        return extractWrappedJarFile(jarFileName,null);
    }

    /**
     * This method copies a wrapped jar file into a cache directory and returns
     * its location there. If unpackContentsOfJarToThisFolder is given, the
     * contents of the jar are also extracted into that folder.
     */
    private static URL extractWrappedJarFile(String jarFileName, File unpackContentsOfJarToThisFolder) {
        try {
            // A directory for cached jar files
            File destLibFolder = new File(APPLICATION_DATA_FOLDER, "libcache"); //$NON-NLS-1$
            destLibFolder.mkdirs();

            File destLibFile = new File(destLibFolder, jarFileName);
            boolean duplicateFileCached = false;
            // When a cached copy exists, its CRC32 is compared with that of the bundled resource.
            // The file is rewritten, and unpacked if a folder was given, only when there is no
            // cached copy or the checksums differ.
            if (destLibFile.exists()) {
                // The cache dir can presist between launches, so it is important that the jar file itself can be overwritten
                FileInputStream cachedStream = new FileInputStream(destLibFile);
                int cachedHash = getJarChecksum(cachedStream);
                cachedStream.close();
                InputStream resourceStream = GalnoTecLauncher.class.getResourceAsStream("/" + jarFileName);
                int resourceHash = getJarChecksum(resourceStream);
                resourceStream.close();
                duplicateFileCached = (cachedHash == resourceHash);
            }
            if (!duplicateFileCached) {
                InputStream is = GalnoTecLauncher.class.getResourceAsStream("/" + jarFileName); //$NON-NLS-1$
                OutputStream os = new BufferedOutputStream(new FileOutputStream(destLibFile));
                streamAndClose(is, os);
                if(unpackContentsOfJarToThisFolder != null) {
                    unzipToDir(destLibFile, unpackContentsOfJarToThisFolder);
                }
            }

            // The cached file's URL is returned whether or not it was rewritten; an exception
            // anywhere above returns null instead.
            return destLibFile.toURI().toURL();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Loads the named class through the launcher's own loader and returns where its code was
     * loaded from. Any failure, such as the class not being found, is printed and gives null.
     */
    private static URL getUrlContainingClass(String arbitraryClassInLibrary) {
        try {
            Class arbitraryClass = GalnoTecLauncher.class.getClassLoader().loadClass(arbitraryClassInLibrary);
            if(arbitraryClass == null) {
                System.out.println(":" + arbitraryClassInLibrary);
            }
            return getUrlContainingClass(arbitraryClass);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }
    /**
     * Returns the code source location, meaning the jar or folder the class came from. A class
     * without a code source, such as one from the bootstrap loader, fails here and the catch
     * returns null.
     */
    private static URL getUrlContainingClass(Class aClass) {
        try {
            ProtectionDomain pd = aClass.getProtectionDomain();

            CodeSource cd = pd.getCodeSource();

            return cd.getLocation();
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Both streams are closed even when copying fails, and the output is closed even when closing
     * the input throws.
     */
    private static void streamAndClose(InputStream in, OutputStream out) throws IOException {
        try {

            stream(in, out);

        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    /**
     * Copies until read returns -1, writing only the len bytes actually read, then flushes;
     * neither stream is closed here.
     */
    private static void stream(InputStream in, OutputStream out) throws IOException {
        // Read/write 512 bytes at a time
        final int BUFFER_SIZE = 512;
        byte[] buffer = new byte[BUFFER_SIZE];
        int len = buffer.length;
        while (true) {
            len = in.read(buffer);
            if (len == -1) break;
            out.write(buffer, 0, len);
        }
        out.flush();
    }

    /**
     * Extracts every entry of the archive below destDir. Entries whose path resolves outside
     * destDir are skipped. The result becomes false only when writing a file entry throws, and the
     * remaining entries are still extracted.
     */
    public static boolean unzipToDir(File sourceFile, File destDir) {
        boolean unzipped = true;
        try (ZipFile zipFile = new ZipFile(sourceFile)) {

            for (Enumeration e = zipFile.entries(); e.hasMoreElements();) {
                ZipEntry zipEntry = (ZipEntry) e.nextElement();
                String path = zipEntry.getName();
                // Both kinds of slash are mapped to the platform separator; for example
                // a\b/c.class becomes a/b/c.class on Unix.
                path = path.replace('\\', File.separatorChar);
                path = path.replace('/', File.separatorChar);
                File destFile = new File(destDir,path);
                // Checked after the separators are normalized, so a name such as ../x that escapes
                // destDir is not written.
                if (!isInsideDir(destFile, destDir)) {
                    System.out.println("Skipping entry outside target folder: " + zipEntry.getName()); //$NON-NLS-1$
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    destFile.mkdirs();
                } else {
                    // Parent folders are created even when the archive has no directory entries
                    // for them.
                    destFile.getParentFile().mkdirs();
                    try
                    {
                        FileOutputStream destStream = new FileOutputStream(destFile);
                        InputStream sourceStream = zipFile.getInputStream(zipEntry);
                        streamAndClose(sourceStream, destStream);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                        unzipped = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return unzipped;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the test.
     * The folder itself counts as inside. The separator is appended before the prefix test so that
     * a sibling such as /data/classes2 does not count as inside /data/classes.
     */
    private static boolean isInsideDir(File file, File dir) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (filePath.equals(dirPath)) {
            return true;
        }
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        return filePath.startsWith(dirPath);
    }
}
