/*
 * Prepares and runs the example web app for the integration tests. The constructor copies the
 * webapp tree into a temporary folder, compiles example/src into its classes and picks a free
 * port. start launches a separate JVM with the agent and waits for its startup line. edit and add
 * compile changed or new classes into the running app, and get requests its page. All output of
 * the child JVM goes to log.txt, which awaitLog polls, and close kills the process. start must
 * come before awaitLog or get, since both rely on the running process.
 */
package org.zeroturnaround.jrebel.weld2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * The example web app copied to a temporary folder, compiled, and served by a JVM that runs under
 * the host's stand-in agent with Weld2Plugin, as example/run.sh does.
 */
class ExampleApp implements AutoCloseable {

  /**
   * The test class path less GlassFish's and WildFly's jars, as in example/run.sh: GlassFish's CDI
   * extensions need a GlassFish server.
   */
  static final String CLASSPATH = "target/classes" + File.pathSeparator + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
      .replaceAll("[^" + File.pathSeparator + "]*/org/(glassfish/main|wildfly)/[^" + File.pathSeparator + "]*", "");

  /**
   * Each instance gets its own temporary folder, which holds webapp, the edited sources, javac's
   * output folders and the log.
   */
  final Path dir = Files.createTempDirectory("example");
  final Path webapp = dir.resolve("webapp");
  final Path log = dir.resolve("log.txt");
  private final int port;
  private Process process;

  ExampleApp() throws IOException {
    try (Stream<Path> files = Files.walk(Paths.get("example/webapp"))) {
      for (Path p : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
        // Files keep their path under example/webapp; for example, example/webapp/a/b.txt lands at
        // dir/webapp/a/b.txt.
        Path target = webapp.resolve(Paths.get("example/webapp").relativize(p).toString());
        Files.createDirectories(target.getParent());
        Files.copy(p, target);
      }
    }
    // The whole example source tree is compiled in one javac run before the app starts.
    try (Stream<Path> files = Files.walk(Paths.get("example/src"))) {
      compile(files.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList()));
    }
    // The socket is closed at once; only its number is kept and passed to the app as example.port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
  }

  ExampleApp start() throws Exception {
    // Launcher.java is run as a single source file with the webapp folder as its argument; stderr
    // is merged into stdout and both go to the log.
    process = new ProcessBuilder("java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
        "-javaagent:stubs/target/host-stub-1.0.jar=" + Weld2Plugin.class.getName(),
        "-Dhost.checkInterval=100", "-Dhost.log.debug=true", "-Dexample.port=" + port, "-cp", CLASSPATH,
        "example/Launcher.java", webapp.toString())
        .redirectErrorStream(true).redirectOutput(log.toFile()).start();
    // start returns only after the app logs 'Serving ', so a test's first get finds it listening.
    awaitLog("Serving ");
    return this;
  }

  /**
   * Compiles the example's source of the class after the edit, into the app's classes.
   */
  void edit(String className, UnaryOperator<String> edit) throws IOException {
    // For className Greeter, the source is read from
    // example/src/main/java/example/app/Greeter.java, edited, and written to dir/src/Greeter.java,
    // so the example's own sources stay unchanged.
    Path source = dir.resolve("src/" + className + ".java");
    Files.createDirectories(source.getParent());
    String text = new String(Files.readAllBytes(Paths.get("example/src/main/java/example/app/" + className + ".java")), StandardCharsets.UTF_8);
    Files.write(source, edit.apply(text).getBytes(StandardCharsets.UTF_8));
    List<Path> sources = new ArrayList<Path>();
    sources.add(source);
    compile(sources);
  }

  /**
   * Compiles a new class of the example, from its source, into the app's classes.
   */
  void add(String className, String source) throws IOException {
    // javac requires a public class's name to match the file name, so className must be that
    // class's name.
    Path file = dir.resolve("src/" + className + ".java");
    Files.createDirectories(file.getParent());
    Files.write(file, source.getBytes(StandardCharsets.UTF_8));
    compile(Collections.singletonList(file));
  }

  /**
   * javac writes to a folder of its own; each class file then replaces the app's in one move.
   */
  private void compile(List<Path> sources) throws IOException {
    // A fresh folder is made for each call, and its files are all moved out afterwards.
    Path out = Files.createTempDirectory(dir, "javac");
    List<String> args = new ArrayList<String>();
    args.add("-nowarn");
    args.add("-cp");
    // WEB-INF/classes is on the class path, so an edited class compiles against the app's other
    // classes that are already compiled.
    args.add(CLASSPATH + File.pathSeparator + webapp.resolve("WEB-INF/classes"));
    args.add("-d");
    args.add(out.toString());
    for (Path p : sources) {
      args.add(p.toString());
    }
    // With all streams null, diagnostics go to System.err; a non-zero status fails the test and
    // names the sources.
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
      throw new IllegalStateException("javac failed on " + sources);
    }
    try (Stream<Path> files = Files.walk(out)) {
      for (Path p : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
        Path target = webapp.resolve("WEB-INF/classes").resolve(out.relativize(p).toString());
        Files.createDirectories(target.getParent());
        // ATOMIC_MOVE keeps the running app from reading a half-written class file; both folders
        // are under dir, so the move stays on one file system.
        Files.move(p, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      }
    }
  }

  String get() throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection();
    // For statuses of 400 and above, getInputStream throws, so the body is read from the error
    // stream and still reaches the test.
    try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
      return new String(readAll(in), StandardCharsets.UTF_8);
    }
  }

  String log() throws IOException {
    return new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
  }

  /**
   * Waits for the text to appear in the app's output, and fails after a minute.
   */
  void awaitLog(String text) throws Exception {
    // The whole log is read again every 100 ms; the wait gives up after 60 s, or as soon as the
    // child JVM has exited, and shows the log in the error.
    for (long end = System.currentTimeMillis() + 60000; !log().contains(text); Thread.sleep(100)) {
      if (System.currentTimeMillis() > end || !process.isAlive()) {
        throw new AssertionError("No '" + text + "' in the app's output:\n" + log());
      }
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    // The loop stops at the end of the stream, when read returns -1.
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  public void close() {
    // process is null when start was never called.
    if (process != null) {
      process.destroyForcibly();
    }
  }
}
