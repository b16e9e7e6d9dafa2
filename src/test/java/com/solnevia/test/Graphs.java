package com.solnevia.test;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import com.objy.pm.TestLicence;
import com.solnevia.ConfigurationException;
import com.solnevia.GraphDatabase;
import com.solnevia.GraphFactory;

/**
 * Makes graphs in temporary folders, behind the test licence; deleteAll removes the folders again.
 */
public class Graphs {

    private static final java.util.List<File> made = new java.util.ArrayList<File>();

    public final File dir;
    public final File properties;
    public final String name;

    public Graphs(String name, String... extraProperties) throws IOException {
        this.name = name;
        dir = folder("graph");
        properties = new File(dir, name + ".properties");
        FileWriter out = new FileWriter(properties);
        out.write("IG.BootFilePath=" + dir.getAbsolutePath() + "\nIG.DatabaseName=" + name + "\n");
        for (String line : extraProperties)
            out.write(line + "\n");
        out.close();
    }

    public String bootFile() {
        return new File(dir, name + ".boot").getAbsolutePath();
    }

    /** A new temporary folder, deleted by deleteAll. */
    public static File folder(String prefix) throws IOException {
        File dir = Files.createTempDirectory(prefix).toFile();
        made.add(dir);
        return dir;
    }

    /** Deletes the folders made so far; each test class calls it after each test. */
    public static void deleteAll() {
        for (File dir : made)
            delete(dir);
        made.clear();
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null)
            for (File f : files)
                delete(f);
        file.delete();
    }

    public GraphDatabase create() throws ConfigurationException {
        TestLicence.grant();
        GraphFactory.create(name, properties.getPath());
        return open();
    }

    public GraphDatabase open() throws ConfigurationException {
        TestLicence.grant();
        return GraphFactory.open(name, properties.getPath());
    }

    /** Runs mainClass behind the test licence in a JVM of its own, with the test class path, for two minutes at most; returns its output. */
    public static String runJava(String mainClass, String... args) throws Exception {
        return runJava(null, mainClass, args);
    }

    /** The same, with the folder classesFirst ahead of the test class path (null for none). */
    public static String runJava(File classesFirst, String mainClass, String... args) throws Exception {
        java.util.List<String> command = new java.util.ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add((classesFirst == null ? "" : classesFirst.getPath() + File.pathSeparator) + System.getProperty("java.class.path"));
        command.add(TestLicence.class.getName());
        command.add(mainClass);
        command.addAll(java.util.Arrays.asList(args));
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        java.util.Timer limit = new java.util.Timer(true);
        limit.schedule(new java.util.TimerTask() {
            public void run() {
                process.destroy();
            }
        }, 120000);
        String output = new String(readAll(process.getInputStream()), "UTF-8");
        int code = process.waitFor();
        limit.cancel();
        return "exit " + code + "\n" + output;
    }

    private static byte[] readAll(java.io.InputStream in) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;)
            bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }
}
