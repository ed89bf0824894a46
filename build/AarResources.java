/*
 * Unpacks every .aar under target/aars/main and target/aars/test and extracts each one's
 * classes.jar into that scope's class folder. Only main AARs whose res folder has entries are
 * patched and passed on. Their res paths and manifest packages become extra -S folders and one
 * colon-joined --extra-packages value for a single aapt run. A nonzero exit fails the build, and
 * args[0] must be the project base directory.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven at generate-sources: unpacks the AARs that maven-dependency-plugin
 * copied to target/aars, puts their classes on the class path (target/classes, or
 * target/test-classes for test-only AARs), and runs Debian's aapt over the app's and the AARs'
 * resources to make R and target/resources.ap_.
 */
public class AarResources {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = base.resolve("target");
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        for (String scope : new String[]{"main", "test"}) {
            Path dir = target.resolve("aars").resolve(scope);
            if (!Files.isDirectory(dir)) continue;
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            for (Path aar : list(dir, ".aar")) {
                // Each AAR unpacks to its own folder named after the file, e.g.
                // target/aars/unpacked/x.aar/.
                Path out = target.resolve("aars/unpacked").resolve(aar.getFileName().toString());
                unzip(Files.newInputStream(aar), out);
                Path jar = out.resolve("classes.jar");
                // Entries replace existing files, so a class found in two AARs of one scope keeps
                // the copy from the later name in sorted order.
                if (Files.exists(jar)) unzip(Files.newInputStream(jar), classes);
                Path res = out.resolve("res");
                if (scope.equals("main") && Files.isDirectory(res) && Files.list(res).findAny().isPresent()) {
                    patchValues(res);
                    resDirs.add(res.toString());
                    // The manifest is searched as plain text and its first package attribute is
                    // taken; a missing AndroidManifest.xml makes readString throw.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(out.resolve("AndroidManifest.xml")));
                    if (m.find()) packages.add(m.group(1));
                }
            }
        }
        Path r = target.resolve("generated-sources/r");
        Files.createDirectories(r);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", r.toString(), "-F", target.resolve("resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        // Each listed package gets its own R class with the same ids, e.g. two AARs give
        // "a.b:c.d".
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        int code = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (code != 0) throw new IllegalStateException("aapt failed: " + code);
    }

    /**
     * Sorting fixes the unpack order, which decides which file wins an overwrite in unzip.
     */
    private static List<Path> list(Path dir, String suffix) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
        }
    }

    private static void unzip(InputStream in, Path out) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path p = out.resolve(e.getName()).normalize();
                // Skipping jar manifests keeps each classes.jar's MANIFEST.MF out of the shared
                // class folder.
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                Files.createDirectories(p.getParent());
                Files.copy(zip, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Rewrites the two forms in AAR values XML that aapt v1 rejects. */
    private static void patchValues(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String xml = Files.readString(p);
                // E.g. <id name="x"/> becomes <item type="id" name="x"/>, and <attr
                // format="dimension" name="android:textSize"/> loses its format in either
                // attribute order; attrs outside the android: namespace keep theirs.
                String fixed = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1")
                        .replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", "$1");
                // Unchanged files are not rewritten.
                if (!fixed.equals(xml)) Files.writeString(p, fixed);
            }
        }
    }
}
