// Build step run by maven-antrun-plugin (generate-sources): puts the AARs' classes on the class
// paths, runs Debian's aapt to make R and the resources apk, and writes Robolectric's test config.
// Arguments: project base dir, build (target) dir. Reads target/aars.txt from maven-dependency-plugin.

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AarBuild {
    static final Pattern R_REF = Pattern.compile("([a-zA-Z0-9_/]+)/R\\$[a-z]+");
    static final Pattern PACKAGE = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = Paths.get(args[1]).toAbsolutePath();
        Path classes = target.resolve("classes");
        Path resRoot = target.resolve("aar-res");
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(classes);
        Files.createDirectories(gen);

        String list = new String(Files.readAllBytes(target.resolve("aars.txt")), StandardCharsets.UTF_8).trim();
        Set<String> aarPackages = new LinkedHashSet<>();
        Set<String> referenced = new HashSet<>();
        List<Path> resDirs = new ArrayList<>();
        for (String entry : list.split(File.pathSeparator)) {
            if (!entry.endsWith(".aar")) continue;
            Path aar = Paths.get(entry);
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = resRoot.resolve(name).resolve("res");
            boolean hasRes = false;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) {
                            unpackJar(in, classes, referenced);
                        }
                    } else if (n.startsWith("res/") && !e.isDirectory()) {
                        Path out = res.resolve(n.substring(4));
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                        hasRes = true;
                    } else if (n.equals("AndroidManifest.xml")) {
                        try (InputStream in = zip.getInputStream(e)) {
                            Matcher m = PACKAGE.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            if (m.find()) aarPackages.add(m.group(1));
                        }
                    }
                }
            }
            if (hasRes) resDirs.add(res);
        }

        List<String> extra = new ArrayList<>();
        for (String p : aarPackages) if (referenced.contains(p)) extra.add(p);

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path apk = target.resolve("resources.apk");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        if (!extra.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extra)); }
        cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
        Process proc = new ProcessBuilder(cmd).inheritIO().start();
        if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path config = classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Properties props = new Properties();
        props.setProperty("android_merged_manifest", manifest.toString());
        props.setProperty("android_resource_apk", apk.toString());
        props.setProperty("android_custom_package", "ru.dalviza.sotalcloud");
        try (OutputStream out = Files.newOutputStream(config)) {
            props.store(out, null);
        }
    }

    static void unpackJar(InputStream jar, Path classes, Set<String> referenced) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF")) continue;
            byte[] data = zin.readAllBytes();
            if (n.endsWith(".class")) {
                Matcher m = R_REF.matcher(new String(data, StandardCharsets.ISO_8859_1));
                while (m.find()) referenced.add(m.group(1).replace('/', '.'));
            }
            Path out = classes.resolve(n);
            Files.createDirectories(out.getParent());
            Files.write(out, data);
        }
    }
}
