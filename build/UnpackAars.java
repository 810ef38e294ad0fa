/*
 * Runs as a single-file Java program. main resolves three folders under the given target and calls
 * unpackAll twice, first for the main scope and then for the test scope. unpackAll walks the .aar
 * files of one folder and skips any whose two stamp files both exist. For the others it hands jar
 * entries to unzip and copies resource entries as they are, then writes the stamps. Both scopes
 * write resources into the same TARGET/aar/NAME folders.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step (JDK only): Maven puts no AAR on a class path, so this unpacks each AAR that
 * copy-dependencies left in TARGET/aars/main (TARGET/aars/test) into TARGET/classes
 * (TARGET/test-classes): its classes.jar and libs/*.jar, and its res/, R.txt and manifest
 * under TARGET/aar/NAME for aapt.
 * Usage: java build/UnpackAars.java TARGET
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        // args[0] is required; with no argument this throws ArrayIndexOutOfBoundsException.
        Path target = Path.of(args[0]);
        unpackAll(target.resolve("aars/main"), target.resolve("classes"), target.resolve("aar"));
        unpackAll(target.resolve("aars/test"), target.resolve("test-classes"), target.resolve("aar"));
    }

    private static void unpackAll(Path aars, Path classes, Path resources) throws IOException {
        // A missing folder means no AARs of that scope, so nothing is done and no stamp is
        // written.
        if (!Files.isDirectory(aars)) return;
        try (Stream<Path> files = Files.list(aars)) {
            // Casting the stream's iterator method to Iterable lets a plain for-each run over it,
            // so the body may throw IOException, which a forEach lambda could not.
            for (Path aar : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".aar"))::iterator) {
                // For example lib-1.0.aar gives name lib-1.0, with stamps
                // TARGET/aar/lib-1.0/.unpacked and CLASSES/.aar-lib-1.0.
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                Path stamp = resources.resolve(name).resolve(".unpacked");
                Path classesStamp = classes.resolve(".aar-" + name);
                // Both stamps must exist to skip; if either is gone, for instance after the
                // classes folder was cleaned, the whole AAR is unpacked again.
                if (Files.exists(stamp) && Files.exists(classesStamp)) continue;
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry entry : zip.stream().toList()) {
                        String path = entry.getName();
                        if (entry.isDirectory()) continue;
                        if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
                            unzip(zip.getInputStream(entry), classes);
                        } else if (path.startsWith("res/") || path.equals("R.txt") || path.equals("AndroidManifest.xml")) {
                            Path out = resources.resolve(name).resolve(path);
                            Files.createDirectories(out.getParent());
                            Files.copy(zip.getInputStream(entry), out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
                // Stamps are written only after every entry is done, so an AAR whose unpacking
                // threw is tried again on the next run.
                Files.createDirectories(stamp.getParent());
                Files.write(stamp, new byte[0]);
                Files.createDirectories(classes);
                Files.write(classesStamp, new byte[0]);
            }
        }
    }

    private static void unzip(InputStream jar, Path into) throws IOException {
        // The nested jar is read whole into memory and walked with ZipInputStream, since ZipFile
        // can only open a file on disk.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar.readAllBytes()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // META-INF entries are left out so the manifests and signature files of the many
                // jars do not pile up in the one classes folder.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                Path out = into.resolve(entry.getName()).normalize();
                // An entry whose normalized path would leave the target folder, such as one
                // starting with ../, is skipped.
                if (!out.startsWith(into)) continue;
                Files.createDirectories(out.getParent());
                // Copying from the ZipInputStream reads only the current entry, which ends where
                // the next entry begins.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
