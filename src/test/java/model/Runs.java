package model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import model.core.Model;

/**
 * Runs the program the way a user does, on the shipped input or a copy of it with lines changed,
 * and reads what the run wrote into the database of the shipped input.
 */
public final class Runs {
    /**
     * Relative paths, so every run must start in the project directory; the shipped input names
     * its other files the same way.
     */
    public static final Path SKYLARK = Paths.get("input/skylark.cfg");
    public static final Path WOODPIGEON = Paths.get("input/woodpigeon.cfg");

    private Runs() {
    }

    /**
     * A copy of a configuration file in which each given line replaces the line of the same
     * parameter, or is added when there is none.
     */
    public static Path copy(Path configuration, String... lines) throws IOException {
        Map<String, String> changes = new LinkedHashMap<>();
        for (String line : lines) {
            // The parameter name is the text before the first space. If two lines name the same
            // parameter, the later one wins but keeps the first one's place.
            changes.put(line.split(" ")[0], line);
        }
        List<String> copy = new ArrayList<>();
        for (String line : Files.readAllLines(configuration)) {
            String name = line.split(" ")[0];
            // Removing the change means only the first line of a parameter is replaced; a repeated
            // line after it stays as it is.
            copy.add(changes.containsKey(name) ? changes.remove(name) : line);
        }
        // Changes whose parameter the file lacks are added at the end, in the order given.
        copy.addAll(changes.values());
        return readable(copy);
    }

    /** A file with these lines that the database server may read too (lo_import reads there). */
    public static Path readable(List<String> lines) throws IOException {
        Path file = Files.write(Files.createTempFile("farmbirds", ".txt"), lines);
        // A temporary file is created readable by its owner only; the database server runs as
        // another user and must read it for lo_import.
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r--r--"));
        return file;
    }

    /** Runs Model.main in this JVM, which holds one model only, and returns what it printed. */
    public static String main(String... arguments) {
        PrintStream standard = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Auto-flush, so every line printed before an exception is in the buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            Model.main(arguments);
        } finally {
            // Restored even when Model.main throws, so later tests print to the console again.
            System.setOut(standard);
        }
        return printed.toString();
    }

    /** Runs the program in a JVM of its own and returns what it printed. */
    public static String process(String... arguments) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Model.class.getName()));
        command.addAll(Arrays.asList(arguments));
        // Standard error is merged in, so messages on either stream reach the caller.
        Process run = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to the end before waiting; otherwise a child that fills the pipe would
        // block and never exit. The exit code is ignored.
        String printed = new String(run.getInputStream().readAllBytes());
        run.waitFor();
        return printed;
    }

    /** The start time of the last run that stored its configuration under this name. */
    public static String startTime(String configurationName) throws SQLException {
        // A null result means no run stored this name. Reusing a name across runs picks the
        // greatest start time.
        return (String) value("SELECT max(starttime) FROM configuration "
                + "WHERE parameter = 'configurationName' AND value = ?", configurationName);
    }

    /** The first column of every row the query returns. */
    public static List<Object> column(String sql, Object... values) throws SQLException {
        // A new connection for each query, to the local database farmbirds with the driver's
        // default user.
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql:farmbirds");
                PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters count from 1.
                statement.setObject(i + 1, values[i]);
            }
            List<Object> column = new ArrayList<>();
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    column.add(rows.getObject(1));
                }
            }
            return column;
        }
    }

    /** The first value the query returns, or null. */
    public static Object value(String sql, Object... values) throws SQLException {
        List<Object> column = column(sql, values);
        // An empty result and an SQL NULL in the first row both give null.
        return column.isEmpty() ? null : column.get(0);
    }

    /** The first value the query returns, as a number (0 for none). */
    public static double number(String sql, Object... values) throws SQLException {
        Object value = value(sql, values);
        // A null value gives 0, so a missing row reads as a count of zero. A non-numeric value
        // throws ClassCastException.
        return value == null ? 0 : ((Number) value).doubleValue();
    }
}
