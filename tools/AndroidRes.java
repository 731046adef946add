/*
 * Builds the Android resources of a Maven project from its .aar dependencies with aapt v1, or, in
 * classes-only mode, just merges the aars' jars into one class directory. The command line becomes
 * the shared opt map. The full run goes in a fixed order: it dumps the framework's attribute names
 * into frameworkAttrs, then unpacks each aar, passing its XML through filterXml, which reads that
 * set and counts removals in dropped. It then runs aapt package and finally turns the app R.txt
 * into R classes for the libraries. frameworkAttrs must be filled before any XML is filtered.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Poor man's AGP resource step, for Maven + Debian's aapt (v1) + Robolectric.
 *
 *  1. reads every *.aar in --aars (copied there by maven-dependency-plugin:copy-dependencies)
 *     - classes.jar and libs/*.jar are unpacked into --classes (one merged class directory)
 *     - res/** is copied to --work/res/NNN-name, dropping what the -I framework (API 29) lacks:
 *       android:attr names unknown to it (e.g. android:lStar, API 31) in values and XML files
 *  2. runs aapt package: app res first, library res as overlays, writes R.java for the app,
 *     R.txt (all symbols) and a resources .ap_ (binary manifest + resources.arsc + res/)
 *  3. writes R.java for every library package that has an R.txt, with the library's own
 *     symbols and the final ids taken from the app R.txt (what AGP does for libraries)
 *
 * usage: java AndroidRes.java --aars DIR --classes DIR --work DIR --gen DIR --manifest FILE
 *        --res DIR --framework APK --apk OUT.ap_ [--aapt aapt] [--assets DIR] [--extra-packages PKG]
 */
public class AndroidRes {
  /**
   * Filled from "--name value" pairs with the dashes stripped. A repeated name keeps its last
   * value, and an odd trailing argument is ignored.
   */
  static Map<String, String> opt = new HashMap<>();
  static Set<String> frameworkAttrs = new HashSet<>();
  /**
   * Counts, per removed android: name, the declarations, items and XML attributes deleted; being a
   * TreeMap, the summary prints them sorted by name.
   */
  static Map<String, Integer> dropped = new TreeMap<>();

  public static void main(String[] a) throws Exception {
    for (int i = 0; i + 1 < a.length; i += 2) opt.put(a[i].replaceFirst("^--", ""), a[i + 1]);
    long t0 = System.currentTimeMillis();
    Path aars = Paths.get(opt.get("aars"));
    Path classes = Paths.get(opt.get("classes"));
    // Only the key's presence counts, but because arguments are read in pairs the flag still needs
    // a value after it, e.g. --classes-only true. This mode needs only --aars and --classes.
    if (opt.containsKey("classes-only")) {
      deleteTree(classes);
      Files.createDirectories(classes);
      int k = 0;
      try (DirectoryStream<Path> ds = Files.newDirectoryStream(aars, "*.aar")) {
        for (Path aar : ds) {
          k++;
          try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries()))
              if (e.getName().equals("classes.jar") || (e.getName().startsWith("libs/") && e.getName().endsWith(".jar")))
                unzipJar(z.getInputStream(e), classes);
          }
        }
      }
      System.out.printf("AndroidRes: unpacked classes of %d aars into %s, %d ms%n", k, classes, System.currentTimeMillis() - t0);
      return;
    }
    Path work = Paths.get(opt.get("work"));
    Path gen = Paths.get(opt.get("gen"));
    String aapt = opt.getOrDefault("aapt", "aapt");
    String framework = opt.get("framework");
    // Everything is rebuilt from scratch, so resources, sources and classes from an earlier run
    // with other aars cannot linger.
    deleteTree(work);
    deleteTree(gen);
    deleteTree(classes);
    Files.createDirectories(classes);
    Files.createDirectories(work.resolve("res"));
    Files.createDirectories(gen);

    // names of android:attr/* known to the framework apk given to aapt -I
    Process p = new ProcessBuilder(aapt, "dump", "resources", framework).redirectErrorStream(true).start();
    // Each "android:attr/X:" in aapt's dump adds X. The output is read to the end before waitFor,
    // with stderr merged into it, so aapt cannot stall on a full pipe.
    Matcher fm = Pattern.compile("android:attr/([A-Za-z0-9_]+):").matcher(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    while (fm.find()) frameworkAttrs.add(fm.group(1));
    p.waitFor();
    // An empty set would make dropUnknown strip every android: attribute, so a wrong --framework
    // path stops the run here.
    if (frameworkAttrs.isEmpty()) throw new IllegalStateException("no attrs read from " + framework);

    List<Path> aarFiles;
    try (Stream<Path> s = Files.list(aars)) {
      // Sorted so that the NNN prefixes and the overlay order stay the same between runs; e.g. the
      // third aar, foo-1.0.aar, goes to res/003-foo-1.0.
      aarFiles = s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
    }
    List<String> resDirs = new ArrayList<>();
    // Two aars declaring the same package get their R.txt lines merged into one list, hence one R
    // class.
    Map<String, List<String>> libSymbols = new TreeMap<>(); // package -> R.txt lines
    int n = 0;
    for (Path aar : aarFiles) {
      n++;
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      Path resOut = work.resolve("res").resolve(String.format("%03d-%s", n, name));
      String pkg = null;
      List<String> rtxt = null;
      boolean hasRes = false;
      try (ZipFile z = new ZipFile(aar.toFile())) {
        for (ZipEntry e : Collections.list(z.entries())) {
          String en = e.getName();
          if (e.isDirectory()) continue;
          if (en.equals("AndroidManifest.xml")) {
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(z, e));
            if (m.find()) pkg = m.group(1);
          } else if (en.equals("R.txt")) {
            rtxt = Arrays.asList(read(z, e).split("\n"));
          } else if (en.equals("classes.jar") || (en.startsWith("libs/") && en.endsWith(".jar"))) {
            unzipJar(z.getInputStream(e), classes);
          } else if (en.startsWith("res/")) {
            hasRes = true;
            // substring(4) strips "res/" but keeps the qualifier folder, e.g.
            // res/values-v21/values.xml becomes 003-foo/values-v21/values.xml.
            Path out = resOut.resolve(en.substring(4));
            Files.createDirectories(out.getParent());
            // Only XML is filtered as text; images and other binaries are copied byte for byte.
            if (en.endsWith(".xml")) {
              Files.writeString(out, filterXml(read(z, e), name + "/" + en));
            } else {
              try (InputStream in = z.getInputStream(e)) { Files.copy(in, out); }
            }
          }
        }
      }
      if (hasRes) resDirs.add(resOut.toString());
      // A library gets an R class only when both its manifest package and its R.txt were found and
      // the R.txt has at least one non-blank line.
      if (pkg != null && rtxt != null) {
        List<String> lines = rtxt.stream().filter(l -> !l.isBlank()).collect(Collectors.toList());
        if (!lines.isEmpty()) libSymbols.computeIfAbsent(pkg, k -> new ArrayList<>()).addAll(lines);
      }
    }

    // aapt: first -S wins; libraries are overlays (--auto-add-overlay)
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "-M", opt.get("manifest"), "-I", framework, "-J", gen.toString(),
        "-F", opt.get("apk"), "--output-text-symbols", work.toString()));
    if (opt.containsKey("assets") && Files.isDirectory(Paths.get(opt.get("assets")))) {
      cmd.add("-A"); cmd.add(opt.get("assets"));
    }
    if (opt.containsKey("extra-packages")) { cmd.add("--extra-packages"); cmd.add(opt.get("extra-packages")); }
    // The app res is added before every library dir, so with the first -S winning, the app's
    // values override a library's. A missing app res dir is just left out.
    if (Files.isDirectory(Paths.get(opt.get("res")))) { cmd.add("-S"); cmd.add(opt.get("res")); }
    for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
    // Saved so the failure message below can point to the exact command; the arguments are joined
    // with spaces, without quoting.
    Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    Process ap = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String aout = new String(ap.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = ap.waitFor();
    if (rc != 0) {
      System.err.println(aout);
      throw new IllegalStateException("aapt failed, rc=" + rc + " (command in " + work.resolve("aapt-command.txt") + ")");
    }

    // app R.txt: "int type name 0x7f..." and "int[] styleable Name { ... }"
    Map<String, String> ids = new HashMap<>();
    Path appRtxt = work.resolve("R.txt");
    for (String l : Files.readAllLines(appRtxt)) {
      // A limit of four fields keeps a styleable array such as "{ 0x7f010001, 0x7f010002 }" whole
      // in f[3]. The key is the type and the name, e.g. "attr colorPrimary".
      String[] f = l.split(" ", 4);
      if (f.length == 4) ids.put(f[1] + " " + f[2], f[3]);
    }
    String appPkg = pkgOf(Files.readString(Paths.get(opt.get("manifest"))));
    int missing = 0, fields = 0;
    for (Map.Entry<String, List<String>> e : libSymbols.entrySet()) {
      String pkg = e.getKey();
      // The app's own R.java already comes from aapt -J in the same folder, so writing a library R
      // for that package would overwrite it.
      if (pkg.equals(appPkg)) continue;
      Map<String, Map<String, String>> byType = new TreeMap<>();
      Map<String, String> kindOf = new HashMap<>();
      for (String l : e.getValue()) {
        String[] f = l.split(" ", 4);
        if (f.length < 4) continue;
        String key = f[1] + " " + f[2];
        String val = ids.get(key);
        // A symbol missing from the app R.txt keeps the library's own value and is counted for the
        // summary.
        if (val == null) { val = f[3]; missing++; }
        // Keeps brace text for an int[] field even when the app value found under the same key is
        // not an array, so the generated field stays an array initializer.
        if (f[0].equals("int[]") && !val.startsWith("{")) val = f[3];
        byType.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], val);
        kindOf.put(key, f[0]);
      }
      StringBuilder sb = new StringBuilder("/* generated by AndroidRes.java from the library R.txt and app ids */\npackage ")
          .append(pkg).append(";\n\npublic final class R {\n");
      for (Map.Entry<String, Map<String, String>> t : byType.entrySet()) {
        sb.append("  public static final class ").append(t.getKey()).append(" {\n");
        for (Map.Entry<String, String> s : t.getValue().entrySet()) {
          fields++;
          String kind = kindOf.get(t.getKey() + " " + s.getKey());
          if (kind.equals("int[]")) {
            sb.append("    public static final int[] ").append(s.getKey()).append(" = ")
              .append(s.getValue().replace("{", "{").trim()).append(";\n");
          } else {
            sb.append("    public static final int ").append(s.getKey()).append(" = ").append(s.getValue()).append(";\n");
          }
        }
        sb.append("  }\n");
      }
      sb.append("}\n");
      // The package becomes the folder path, e.g. androidx.core is written to
      // gen/androidx/core/R.java.
      Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
      Files.createDirectories(out.getParent());
      Files.writeString(out, sb.toString());
    }
    System.out.printf("AndroidRes: %d aars, %d res dirs, %d library R classes (%d fields, %d not in app R.txt), dropped %s, %d ms%n",
        aarFiles.size(), resDirs.size(), libSymbols.size(), fields, missing, dropped, System.currentTimeMillis() - t0);
  }

  /**
   * Matches either a self-closing <attr name="android:x"/> or an <attr name="android:x"
   * ...>…</attr> block with its body. The lookbehind keeps the second form off self-closing tags,
   * and DOTALL lets the lazy body span lines. The name is in group 1 or group 2, depending on the
   * form.
   */
  static final Pattern ATTR_DECL = Pattern.compile("<attr\\s+name=\"android:([A-Za-z0-9_]+)\"\\s*/>|<attr\\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*?(?<!/)>.*?</attr>", Pattern.DOTALL);
  /**
   * Same two forms for style <item name="android:x"> entries, so the whole item, value included,
   * is removed.
   */
  static final Pattern ITEM = Pattern.compile("<item\\s+name=\"android:([A-Za-z0-9_]+)\"\\s*/>|<item\\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*?(?<!/)>.*?</item>", Pattern.DOTALL);
  /**
   * Takes the leading whitespace with the attribute, so removing it leaves no doubled gap inside
   * the tag.
   */
  static final Pattern XML_ATTR = Pattern.compile("\\s+android:([A-Za-z0-9_]+)=\"[^\"]*\"");
  /**
   * Matches theme references like ?android:attr/x or ?android:x; these are only warned about
   * below, never removed.
   */
  static final Pattern ATTR_REF = Pattern.compile("\\?android:(?:attr/)?([A-Za-z0-9_]+)");

  /** drop declarations / uses of framework attrs that the -I apk does not know */
  static String filterXml(String s, String where) {
    s = dropUnknown(ATTR_DECL, s, where);
    s = dropUnknown(ITEM, s, where);
    s = dropUnknown(XML_ATTR, s, where);
    // aapt2-only syntax that aapt v1 rejects: <id name="x"/> ("Found tag id where item is expected")
    s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
    Matcher m = ATTR_REF.matcher(s);
    while (m.find()) if (!frameworkAttrs.contains(m.group(1))) System.out.println("AndroidRes: WARNING unknown ?android:" + m.group(1) + " in " + where);
    return s;
  }

  static String dropUnknown(Pattern p, String s, String where) {
    Matcher m = p.matcher(s);
    StringBuilder out = new StringBuilder();
    while (m.find()) {
      // Group 1 is set for the self-closing form and group 2 for the open/close form; XML_ATTR has
      // only group 1.
      String attr = m.group(1) != null ? m.group(1) : m.group(2);
      if (!frameworkAttrs.contains(attr)) {
        dropped.merge("android:" + attr, 1, Integer::sum);
        // An empty replacement deletes the match, while a kept match is quoted so any $ or \ in it
        // is not read as a group reference.
        m.appendReplacement(out, "");
      } else {
        m.appendReplacement(out, Matcher.quoteReplacement(m.group()));
      }
    }
    m.appendTail(out);
    return out.toString();
  }

  static String pkgOf(String manifest) {
    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
    // Gives null when no package attribute exists; the pkg.equals(appPkg) check then never
    // matches, and every library package gets its R class.
    return m.find() ? m.group(1) : null;
  }

  static String read(ZipFile z, ZipEntry e) throws IOException {
    try (InputStream in = z.getInputStream(e)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
  }

  static void unzipJar(InputStream in, Path dest) throws IOException {
    ZipInputStream zin = new ZipInputStream(in);
    for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
      // Each jar's manifest is skipped so the merged class directory holds none of them.
      if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
      Path out = dest.resolve(e.getName()).normalize();
      // Entries whose normalized path leaves dest, e.g. ../x.class, are skipped.
      if (!out.startsWith(dest)) continue;
      Files.createDirectories(out.getParent());
      // Copies only the current entry's bytes. REPLACE_EXISTING means that when two jars hold the
      // same class, the jar unpacked last wins.
      Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // Reverse order lists children before their parents, so each directory is already empty when
      // it is deleted.
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }
}
