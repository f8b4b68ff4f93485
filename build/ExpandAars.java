/*
 * Turns Android library archives into inputs that a plain JVM build can use. main reads the path
 * lists and skips all work when the stamp matches the arguments; otherwise it walks every archive
 * once. Jar entries go through unjar into a class output folder, resource files go into a numbered
 * folder per archive (XML through patch first), and manifest package names are gathered along the
 * way. The folders and packages then form one aapt command. Only a successful aapt run writes the
 * stamp, so a failed run repeats in full the next time.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven at phase initialize (Maven puts no AAR on a class path).
 * Arguments: basedir, framework-res.apk, the compile-scope AARs, the test-scope AARs (path lists).
 * Expands each AAR's classes.jar and libs/*.jar into target/classes (compile scope) or
 * target/test-classes (test scope only), extracts each AAR's res/ for Debian's old aapt, and runs
 * aapt once to make the R classes (target/generated-sources/r) and the resource package that
 * Robolectric loads (target/robolectric/resources.ap_).
 */
public class ExpandAars {
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = base.resolve("target");
        List<String> compile = split(args[2]);
        List<String> all = split(args[3]);
        Path stamp = target.resolve("aars.stamp");
        // The stamp holds every argument joined by newlines, so any change to a path list or to
        // the framework package forces a full rerun.
        String key = String.join("\n", args);
        // Skipping needs both a matching stamp and the resource package on disk; if resources.ap_
        // was deleted, everything is expanded again.
        if (Files.exists(stamp) && Files.readString(stamp).equals(key)
                && Files.exists(target.resolve("robolectric/resources.ap_"))) return;

        List<String> resArgs = new ArrayList<>();
        // A LinkedHashSet keeps insertion order and drops duplicates, so the extra-packages value
        // comes out the same from run to run.
        Set<String> packages = new LinkedHashSet<>();
        // Numbers each archive's resource folder by its position in the last list, so two archives
        // with the same file name never share a folder.
        int n = 0;
        for (String aar : all) {
            // An archive found in the compile list goes to classes and one found only in the last
            // list goes to test-classes; matching is by exact path string.
            Path out = target.resolve(compile.contains(aar) ? "classes" : "test-classes");
            Path resDir = target.resolve("aar-res/" + (n++) + "/res");
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                    String name = e.getName();
                    // The main jar and any jars under libs/ are all unpacked into the same folder,
                    // so an entry with the same path in a later jar overwrites an earlier one.
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), out);
                    } else if (name.startsWith("res/") && !e.isDirectory()) {
                        // substring(4) drops the leading res/, so res/values/values.xml lands at
                        // values/values.xml under this archive's folder.
                        Path file = resDir.resolve(name.substring(4));
                        Files.createDirectories(file.getParent());
                        byte[] bytes = zip.getInputStream(e).readAllBytes();
                        // Only .xml files are rewritten; images and other binary files are copied
                        // byte for byte.
                        if (name.endsWith(".xml")) bytes = patch(new String(bytes, StandardCharsets.UTF_8));
                        Files.write(file, bytes);
                    } else if (name.equals("AndroidManifest.xml")) {
                        String manifest = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        // Takes the first package attribute found anywhere in the manifest text.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                        // A package is added only when the archive has a non-empty R.txt; getSize
                        // returns -1 when the size is unknown, and that also leaves the package
                        // out.
                        if (m.find() && zip.getEntry("R.txt") != null && zip.getEntry("R.txt").getSize() > 0) {
                            packages.add(m.group(1));
                        }
                    }
                }
            }
            // An archive with no res entries has no folder, so it adds no -S argument.
            if (Files.isDirectory(resDir)) {
                resArgs.add("-S");
                resArgs.add(resDir.toString());
            }
        }

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        Files.createDirectories(target.resolve("robolectric"));
        // -m with -J writes the R sources into package folders under rDir, -F writes the packaged
        // resources, and --auto-add-overlay lets later -S folders add resources the app's own res
        // lacks.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", args[1], "-J", rDir.toString(),
                "-F", target.resolve("robolectric/resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        // The archives' folders follow the app's own res, in archive order.
        cmd.addAll(resArgs);
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            // aapt takes the packages as one colon-separated value, such as a.b:c.d.
            cmd.add(String.join(":", packages));
        }
        // inheritIO sends aapt's output and errors to the build log.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build before the stamp is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + cmd);
        Files.writeString(stamp, key);
    }

    /**
     * Splits on the platform path separator and drops blank parts, so an empty argument yields an
     * empty list.
     */
    private static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        for (String s : list.split(File.pathSeparator)) if (!s.isBlank()) out.add(s);
        return out;
    }

    private static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // Skips directory entries and META-INF, except .kotlin_module files, which the Kotlin
            // compiler reads from the class path.
            if (e.isDirectory() || (e.getName().startsWith("META-INF/") && !e.getName().endsWith(".kotlin_module"))) continue;
            Path file = out.resolve(e.getName());
            // Parent folders are made for each entry because directory entries are skipped.
            Files.createDirectories(file.getParent());
            // readAllBytes on the zip stream reads only up to the end of the current entry.
            Files.write(file, jar.readAllBytes());
        }
    }

    /** What Debian's aapt can't read: the short id form, and attributes newer than its framework. */
    private static byte[] patch(String xml) {
        // The first rewrite turns each <id name= tag into an item of type id; the other two remove
        // the lStar attribute definition and any lStar attribute set on an element.
        return xml.replaceAll("<id name=", "<item type=\"id\" name=")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                .replaceAll("android:lStar=\"[^\"]*\"", "")
                .getBytes(StandardCharsets.UTF_8);
    }
}
