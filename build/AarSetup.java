// Build helper, started by exec-maven-plugin (process-resources): Maven puts no AAR on a class path
// and nothing merges their resources. This unpacks each AAR's classes into target/classes (test-only
// AARs into target/test-classes), links the app's and every library's resources with Debian's aapt,
// compiles the R classes and writes the test_config.properties that Robolectric reads.
// Arguments: the build directory and the project directory.

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Each step needs the files of the step before it. Main AAR names are read first to route classes,
 * every AAR adds its -S directory before aapt runs, aapt writes the R sources that javac then
 * compiles, and the properties file points at the apk and manifest written earlier. A failed step
 * throws and stops the Maven build.
 */
public class AarSetup {
    /**
     * Takes the first package attribute in a manifest; a manifest without one contributes no extra
     * R package.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        Path base = Paths.get(args[1]).toAbsolutePath();
        // Holds file names only, matched against the names in aars/all: an AAR present only in
        // aars/all counts as test-only.
        Set<String> mainAars = new TreeSet<>();
        try (Stream<Path> s = Files.list(target.resolve("aars/main"))) {
            s.forEach(p -> mainAars.add(p.getFileName().toString()));
        }
        // -m creates package directories under the -J output, and --auto-add-overlay lets overlay
        // directories add resources, not just replace them.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-I", "/usr/share/android-framework-res/framework-res.apk"));
        Path appRes = base.resolve("src/main/res");
        // Added before any library directory, so on a name clash the app's resource wins: aapt
        // takes the first -S match from the left.
        if (Files.isDirectory(appRes)) aapt.addAll(List.of("-S", appRes.toString()));
        Set<String> packages = new TreeSet<>();
        List<Path> aars;
        // Sorting fixes the -S order and decides which AAR's class file remains when two contain
        // the same path, since later copies replace earlier ones.
        try (Stream<Path> s = Files.list(target.resolve("aars/all"))) {
            aars = s.sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            String name = aar.getFileName().toString();
            Path classes = target.resolve(mainAars.contains(name) ? "classes" : "test-classes");
            Path res = target.resolve("aar-res").resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : zip.stream().collect(Collectors.toList())) {
                    String n = e.getName();
                    // Nested jars are unpacked into the class tree rather than kept as jars, so
                    // they need no class path entry.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unzip(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/") && !e.isDirectory()) {
                        Path out = res.resolve(n);
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        // Only XML is rewritten; images and other binary resources are copied byte
                        // for byte.
                        if (n.endsWith(".xml")) data = forOldAapt(new String(data, StandardCharsets.UTF_8));
                        Files.write(out, data);
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = PACKAGE.matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) packages.add(m.group(1));
                    }
                }
            }
            // An AAR without resources adds no -S flag.
            if (Files.isDirectory(res.resolve("res"))) aapt.addAll(List.of("-S", res.resolve("res").toString()));
        }
        // Nothing merges library manifests: the activity that createComposeRule starts is added here.
        String manifest = Files.readString(base.resolve("src/main/AndroidManifest.xml"));
        Path merged = target.resolve("AndroidManifest.xml");
        // Every closing application tag gets the activity; a manifest without one is copied
        // unchanged.
        Files.writeString(merged, manifest.replace("</application>",
            "    <activity android:name=\"androidx.activity.ComponentActivity\" />\n    </application>"));
        Path gen = target.resolve("generated-r");
        Path apk = target.resolve("resources.ap_");
        Path assets = base.resolve("src/main/assets");
        Files.createDirectories(gen);
        // --extra-packages makes aapt also write an R class in each library package, joined with
        // colons: two packages a.b and c.d give "a.b:c.d".
        aapt.addAll(List.of("-M", merged.toString(), "-F", apk.toString(), "-J", gen.toString(),
            "-A", assets.toString(), "--extra-packages", String.join(":", packages)));
        // inheritIO puts aapt's messages into the Maven log; a nonzero exit aborts before javac
        // runs.
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", target.resolve("test-classes").toString()));
        try (Stream<Path> s = Files.walk(gen)) {
            s.filter(f -> f.toString().endsWith(".java")).forEach(f -> javac.add(f.toString()));
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac failed on R classes");
        }
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // All paths are absolute, since target and base were resolved at the start.
        Files.writeString(config, "android_resource_apk=" + apk + "\nandroid_merged_manifest=" + merged
            + "\nandroid_merged_assets=" + assets + "\nandroid_custom_package=de.obvatec.feuerwehr.utmmaps\n");
    }

    /** Debian's aapt (Android 10) rejects {@code <id name="x"/>} and does not know android:lStar. */
    private static byte[] forOldAapt(String xml) {
        // For example <id name="x"/> becomes <item type="id" name="x"/>, and every android:lStar
        // attribute and its attr declaration are removed.
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
            .replaceAll("android:lStar=\"[^\"]*\"", "")
            .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
            .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Copies each file entry of a jar stream into dir. Directory entries, and entries whose
     * normalized path falls outside dir, are skipped. Parents are created on demand, and an
     * existing file is replaced.
     */
    private static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                if (e.isDirectory() || !out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
