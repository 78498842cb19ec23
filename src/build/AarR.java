import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes an R class for every unpacked AAR (a folder holding its AndroidManifest.xml and R.txt),
 * as an app build would: the AARs' R.txt hold no ids, so each resource gets one id of its own,
 * shared by every package that names it. Styleable indexes and arrays stay as R.txt gives them.
 *
 * Usage: java AarR.java <folder of unpacked AARs> <source folder to write into>
 */
public class AarR {
    public static void main(String[] args) throws IOException {
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        Map<String, Integer> ids = new HashMap<>();
        Map<String, Integer> types = new HashMap<>();
        try (var dirs = Files.list(Path.of(args[0]))) {
            for (Path dir : (Iterable<Path>) dirs::iterator) {
                Path rTxt = dir.resolve("R.txt");
                if (!Files.exists(rTxt)) continue;
                Matcher m = pkg.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (!m.find()) continue;
                Map<String, StringBuilder> classes = new TreeMap<>();
                for (String line : Files.readAllLines(rTxt)) {
                    String[] f = line.split(" ", 4);
                    if (f.length < 4) continue;
                    String value = f[3];
                    if (f[0].equals("int[]")) {
                        value = "new int[] " + value;
                    } else if (!f[1].equals("styleable")) {
                        int type = types.computeIfAbsent(f[1], t -> types.size() + 1);
                        value = String.valueOf(ids.computeIfAbsent(f[1] + "/" + f[2],
                                k -> 0x7f000000 | type << 16 | (int) ids.keySet().stream().filter(s -> s.startsWith(f[1] + "/")).count()));
                    }
                    classes.computeIfAbsent(f[1], t -> new StringBuilder())
                            .append("    public static ").append(f[0]).append(' ').append(f[2]).append(" = ").append(value).append(";\n");
                }
                StringBuilder out = new StringBuilder("package " + m.group(1) + ";\n\npublic final class R {\n");
                classes.forEach((type, body) -> out.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
                Path file = Path.of(args[1], m.group(1).replace('.', '/'), "R.java");
                Files.createDirectories(file.getParent());
                Files.writeString(file, out.append("}\n"));
            }
        }
    }
}
