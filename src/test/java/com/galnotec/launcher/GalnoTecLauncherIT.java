/*
 * Runs the packaged launcher in child JVMs whose user.home and java.io.tmpdir point into a fresh
 * temp folder, then checks the printed output and the files left under home/.galnotec/5.0. start
 * runs the launcher with -jar from an install folder. startThroughWebStart serves target/webstart
 * over local HTTP or HTTPS and runs WebStartHost, which loads the launcher from those URLs. Both
 * go through java, which returns the child's merged output once it exits. The expected trailing
 * arguments come from ownArgs and data, which mirror the same home folder.
 */
package com.galnotec.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Starts the launcher that mvn package built, as a user does, with user.home and the temp folder
 * in a temporary folder. The updates window needs a display: run under xvfb-run.
 */
class GalnoTecLauncherIT {
    /**
     * Resolved against the working directory when the class loads, so the tests must run from the
     * project root.
     */
    private static final Path INSTALL = Paths.get("target", "galnotec").toAbsolutePath();
    private static final Path WEBSTART = Paths.get("target", "webstart").toAbsolutePath();
    /**
     * Takes keytool, jar and java from the JDK running the tests.
     */
    private static final String JAVA_BIN = System.getProperty("java.home") + "/bin/";

    /**
     * JUnit supplies an empty folder per test, so each launch starts with no data folder.
     */
    @TempDir
    Path home;

    @Test
    void startsMainApplicationWithUserArgumentsAndOwn() throws Exception {
        // The main class prints its arguments on one line: the user's own ones come first, then
        // the launcher's.
        String output = start(INSTALL, "one", "two");
        assertTrue(output.contains("Class Path: " + url(INSTALL.resolve("lib/wf.jar")) + "\n"), output);
        assertTrue(output.contains("\none two " + ownArgs(false) + "\n"), output);
    }

    @Test
    void takesMainClassesFromClassesFolderWithoutWfJar() throws Exception {
        Path dir = Files.createDirectories(home.resolve("install [5.0]")); // characters that the jar's URL encodes
        Files.copy(INSTALL.resolve("galnotec.jar"), dir.resolve("galnotec.jar"));
        // With only the launcher jar and no lib folder, nothing can start, so the launcher's
        // arguments never appear.
        String output = start(dir);
        assertTrue(output.contains("No path to jar or folder with main GalnoTec classes found"), output);
        assertFalse(output.contains("-loaded_through_webstart"), output);

        Path classes = Files.createDirectories(dir.resolve("classes"));
        // waitFor makes sure the extraction is complete before the next launch reads the folder.
        new ProcessBuilder(JAVA_BIN + "jar", "xf", INSTALL.resolve("lib/wf.jar").toString())
                .directory(classes.toFile()).start().waitFor();
        output = start(dir);
        // The folder exists, so File.toURI gives a URL ending in a slash, which matches a
        // directory class path entry.
        assertTrue(output.contains("Class Path: " + url(classes) + "\n"), output);
        assertTrue(output.contains("\n" + ownArgs(false) + "\n"), output);
    }

    @Test
    void listsInstalledGalnoTecObjects() throws Exception {
        Files.createDirectories(data().resolve("classes/wobs/Alpha"));
        Files.createDirectories(data().resolve("classes/wobs/Beta"));
        String output = start(INSTALL);
        // Folder listing order is not fixed, so both orders of the two object names are accepted.
        assertTrue(Pattern.compile("GalnoTec Objects found in " + Pattern.quote(data().resolve("classes").toString())
                + "\n(Alpha,Beta|Beta,Alpha)\nClass Path: ").matcher(output).find(), output);
    }

    @Test
    void installsDownloadedUpdatesAtStart() throws Exception {
        Path updates = Files.createDirectories(data().resolve("updates"));
        // galnotec.zip carries wf.jar, which must land in updated_lib and replace lib/wf.jar on
        // the class path.
        zip(updates.resolve("galnotec.zip"), "wf.jar", Files.readAllBytes(INSTALL.resolve("lib/wf.jar")));
        zip(updates.resolve("Clock.zip"), "wobs/Clock/clock.txt", new byte[] {1});
        Path wobResources = Files.createDirectories(data().resolve("wobresources"));
        // A leftover file in wobresources must be cleared during the update install.
        Files.write(wobResources.resolve("old.png"), new byte[] {1});

        String output = start(INSTALL);
        assertTrue(output.contains("Class Path: " + url(data().resolve("updated_lib/wf.jar")) + "\n"), output);
        assertFalse(output.contains(url(INSTALL.resolve("lib/wf.jar"))), output);
        assertTrue(Files.exists(data().resolve("classes/wobs/Clock/clock.txt")));
        // Each applied update zip is deleted from updates.
        assertEquals(0, updates.toFile().list().length);
        assertEquals(0, wobResources.toFile().list().length);
        assertTrue(output.contains("\n" + ownArgs(false) + "\n"), output);
    }

    @Test
    void keepsUpdateWhoseEntryCannotBeWritten() throws Exception {
        Path update = Files.createDirectories(data().resolve("updates")).resolve("Clock.zip");
        zip(update, "wobs/Clock/clock.txt", new byte[] {1});
        // A directory at the entry's path makes writing that file fail, so the zip must stay in
        // updates.
        Files.createDirectories(data().resolve("classes/wobs/Clock/clock.txt"));
        start(INSTALL);
        assertTrue(Files.exists(update));
    }

    @Test
    void skipsUpdateEntryOutsideTargetFolder() throws Exception {
        // The entry resolves outside the classes folder to data/x, which must not be created.
        zip(Files.createDirectories(data().resolve("updates")).resolve("Evil.zip"), "../x", new byte[] {1});
        String output = start(INSTALL);
        assertTrue(output.contains("Skipping entry outside target folder: ../x"), output);
        assertFalse(Files.exists(data().resolve("x")));
    }

    @ParameterizedTest
    @ValueSource(strings = {"http", "https"})
    void startsThroughWebStartWithWrappedJarsExtracted(String scheme) throws Exception {
        String output = startThroughWebStart(scheme);
        assertTrue(output.contains("\n" + ownArgs(true) + "\n"), output);
        for (String jar : new String[] {"wf.jar", "jogl.jar", "gluegen-rt.jar"}) {
            // Files.mismatch returns -1 only for identical files, so each cached jar must equal
            // the one in lib byte for byte.
            assertEquals(-1, Files.mismatch(INSTALL.resolve("lib").resolve(jar), data().resolve("libcache").resolve(jar)), jar);
        }
    }

    @Test
    void rewritesCachedJarOnlyWhenItDiffers() throws Exception {
        Path cache = Files.createDirectories(data().resolve("libcache"));
        Files.copy(INSTALL.resolve("lib/wf.jar"), cache.resolve("wf.jar"));
        // An mtime of 0 marks the file, so an unchanged mtime afterwards proves it was not
        // rewritten.
        cache.resolve("wf.jar").toFile().setLastModified(0);
        // Only the first 30 bytes of jogl.jar are kept, so the cached copy differs and must be
        // replaced with the full jar.
        Files.write(cache.resolve("jogl.jar"), Arrays.copyOf(Files.readAllBytes(INSTALL.resolve("lib/jogl.jar")), 30));
        startThroughWebStart("http");
        assertEquals(0, cache.resolve("wf.jar").toFile().lastModified());
        assertEquals(-1, Files.mismatch(INSTALL.resolve("lib/jogl.jar"), cache.resolve("jogl.jar")));
    }

    /** Loads the launcher jar and the jars beside it from an http or https URL, as Web Start does, and starts it. */
    public static class WebStartHost {
        public static void main(String[] args) throws Exception {
            URL codebase = new URL(args[0]);
            URL[] jars = {new URL(codebase, "galnotec.jar"), new URL(codebase, "jhall.jar"), new URL(codebase, "jmf.jar")};
            // With the platform loader as parent, the test class path stays hidden, so the
            // launcher sees only these three jars.
            Class<?> launcher = new URLClassLoader(jars, ClassLoader.getPlatformClassLoader())
                    .loadClass("com.galnotec.launcher.GalnoTecLauncher");
            // The cast passes the array as the single main argument instead of spreading it as
            // varargs.
            launcher.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        }
    }

    private String startThroughWebStart(String scheme) throws Exception {
        Path keyStore = home.resolve("server.p12"); // the https server's key, which the child trusts
        HttpServer server = HttpServer.create();
        if (scheme.equals("https")) {
            new ProcessBuilder(JAVA_BIN + "keytool", "-genkeypair", "-keystore", keyStore.toString(), "-storepass", "galnotec",
                    "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1").start().waitFor();
            KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
            keys.init(KeyStore.getInstance(keyStore.toFile(), "galnotec".toCharArray()), "galnotec".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            // No trust managers are needed because the server does not ask clients for
            // certificates.
            tls.init(keys.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create();
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = httpsServer;
        }
        // Port 0 picks a free port, read back later through getAddress.
        server.bind(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path minus its leading slash names a file in WEBSTART, e.g. /jmf.jar
            // reads target/webstart/jmf.jar.
            byte[] body = Files.readAllBytes(WEBSTART.resolve(exchange.getRequestURI().getPath().substring(1)));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // test-classes holds WebStartHost; the codebase ends in a slash so the jar names
            // resolve inside it.
            return java("-Djavax.net.ssl.trustStore=" + keyStore, "-Djavax.net.ssl.trustStorePassword=galnotec",
                    "-cp", Paths.get("target", "test-classes").toString(), WebStartHost.class.getName(),
                    scheme + "://127.0.0.1:" + server.getAddress().getPort() + "/");
        } finally {
            // In finally, so the port is freed even when the child fails.
            server.stop(0);
        }
    }

    private String start(Path installFolder, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("-jar", installFolder.resolve("galnotec.jar").toString()));
        command.addAll(Arrays.asList(args));
        return java(command.toArray(new String[0]));
    }

    private String java(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(JAVA_BIN + "java", "-Duser.home=" + home,
                "-Djava.io.tmpdir=" + Files.createDirectories(home.resolve("tmp"))));
        command.addAll(Arrays.asList(args));
        // stderr is merged so launcher error messages also reach the returned text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to end of stream before waitFor, so a full pipe cannot block the child.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    private String ownArgs(boolean webStart) {
        // For example, ownArgs(false) starts with "-loaded_through_webstart false -version 5.0",
        // followed by the temp and data paths under home.
        return "-loaded_through_webstart " + webStart + " -version 5.0 -tmp_folder " + home.resolve("tmp/galnotec/tmpfiles")
                + " -appl_data_folder " + data() + " -appl_data_classes_folder " + data().resolve("classes");
    }

    private Path data() {
        return home.resolve(".galnotec/5.0");
    }

    private static String url(Path path) {
        // Uses the same percent-encoding as a file URL, e.g. a space becomes %20, so it matches
        // the launcher's printed class path.
        return path.toFile().toURI().toString();
    }

    private static void zip(Path file, String entry, byte[] content) throws IOException {
        // Closing the stream ends the single entry and writes the zip's central directory.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(content);
        }
    }
}
