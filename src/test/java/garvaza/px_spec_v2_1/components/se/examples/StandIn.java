package garvaza.px_spec_v2_1.components.se.examples;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

import gateway.ParlayXGateway;
import garvaza.common.WsEndpointHandlerTest;

/**
 * Test helper, a class rule: the gateway stand-in on a port of its own, settings files pointing at
 * it, and the programs run as their users run them.
 */
public class StandIn extends ExternalResource {

    public static final String TOKEN = "config/px_spec_v2_1/xwss-username-token.xml";
    public static final String WSDL = "/src/main/resources/wsdl/px_spec_v2_1/";

    public final int port;
    private Properties settings;
    private ParlayXGateway gateway;

    /** On a free port. */
    public StandIn() {
        this(freePort());
    }

    public StandIn(int port) {
        this.port = port;
    }

    @Override
    protected void before() throws IOException {
        settings = load("stubs/gateway.properties");
        settings.setProperty("port", Integer.toString(port));
        gateway = new ParlayXGateway(settings);
        gateway.start();
    }

    @Override
    protected void after() {
        gateway.stop();
    }

    static int freePort() {
        try {
            return WsEndpointHandlerTest.freePort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Properties load(String path) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        }
        return properties;
    }

    /**
     * A copy of config/px_spec_v2_1/name pointing at this stand-in and at a free callback port,
     * with the given key=value overrides; a key alone is left out.
     */
    public String settings(String name, String... overrides) throws Exception {
        Properties properties = load("config/px_spec_v2_1/" + name);
        properties.setProperty("parlayx.gateway.port", Integer.toString(port));
        properties.setProperty("callback.port", Integer.toString(freePort()));
        for (String override : overrides) {
            if (override.indexOf('=') < 0) {
                properties.remove(override);
                continue;
            }
            properties.setProperty(override.substring(0, override.indexOf('=')), override.substring(override.indexOf('=') + 1));
        }
        File file = File.createTempFile("settings", ".properties");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
        return file.getPath();
    }

    public String url(String pathKey) {
        return "http://localhost:" + port + settings.getProperty(pathKey);
    }

    /** Runs a program that ends in System.exit in a child JVM and returns what it printed. */
    public static String runInChildJvm(Class<?> program, String... args) throws Exception {
        return runInChildJvm(new File("."), program, args);
    }

    public static String runInChildJvm(File directory, Class<?> program, String... args) throws Exception {
        ChildJvm child = new ChildJvm(directory, program, args);
        if (!child.process.waitFor(90, TimeUnit.SECONDS)) {
            child.process.destroyForcibly();
        }
        return child.output();
    }

    /** A program running in a child JVM, its output going to a file. */
    public static class ChildJvm {

        public final Process process;
        private final File output;

        public ChildJvm(File directory, Class<?> program, String... args) throws IOException {
            this(null, directory, program, args);
        }

        /** With a JVM option, such as a system property, unless it is null. */
        public ChildJvm(String option, File directory, Class<?> program, String... args) throws IOException {
            output = File.createTempFile("output", ".txt");
            output.deleteOnExit();
            List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                    System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), program.getName()));
            command.addAll(Arrays.asList(args));
            if (option != null) {
                command.add(1, option);
            }
            process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).redirectOutput(output).start();
        }

        public String output() throws IOException {
            return new String(Files.readAllBytes(output.toPath()));
        }

        /** Waits up to a minute for the program to print text. */
        public String awaitOutput(String text) throws Exception {
            for (int i = 0; i < 600 && !output().contains(text); i++) {
                Thread.sleep(100);
            }
            return output();
        }

    }

    /** The bean serialized and read back, as a session store keeps it between calls. */
    @SuppressWarnings("unchecked")
    public static <T> T copy(T bean) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(bean);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
        }
    }

    /** A security configuration with a password that the stand-in refuses. */
    public static InputStream wrongPassword() {
        return new ByteArrayInputStream(("<xwss:SecurityConfiguration xmlns:xwss=\"http://java.sun.com/xml/ns/xwss/config\">"
                + "<xwss:UsernameToken name=\"parlayx\" password=\"wrong\" digestPassword=\"false\"/>"
                + "</xwss:SecurityConfiguration>").getBytes());
    }

    /** A security configuration stream that fails when read. */
    public static InputStream failingStream() {
        return new InputStream() {
            public int read() throws IOException {
                throw new IOException("unreadable");
            }
        };
    }

    /** Runs a program's main in this JVM and returns what it printed. */
    public static String run(Class<?> program, String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            program.getMethod("main", String[].class).invoke(null, (Object) args);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

}
