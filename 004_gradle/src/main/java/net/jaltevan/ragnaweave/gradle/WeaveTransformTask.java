package net.jaltevan.ragnaweave.gradle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.TaskAction;

/**
 * Webt die kompilierten Klassen des Source-Sets durch den {@link OffThreadTransformer} und
 * schreibt die umgewobenen Bytes zurück. Läuft direkt nach {@code compileJava}, vor
 * {@code classes}.
 *
 * <p>Idempotenz gewährleistet der Transformer selbst: bereits gewobene Methoden tragen
 * keine RagnaWeave-Annotation mehr.
 */
public abstract class WeaveTransformTask extends DefaultTask {

    /** Das Klassenverzeichnis des {@code main}-Source-Sets (wird in-place umgeschrieben). */
    @Internal
    public abstract DirectoryProperty getClassesDir();

    @TaskAction
    public void weave() throws IOException {
        // The directory is marked @Internal and the task declares no outputs, so Gradle never
        // treats it as up to date and it runs after each compile.
        Path root = getClassesDir().get().getAsFile().toPath();
        // A source set without compiled classes has no directory yet.
        if (!Files.isDirectory(root)) {
            getLogger().info("RagnaWeave: kein Klassenverzeichnis ({}), übersprungen.", root);
            return;
        }
        int files = 0;
        int wovenMethods = 0;
        int wovenClasses = 0;
        try (Stream<Path> walk = Files.walk(root)) {
            // Paths are collected first, so files are rewritten only after the walk has finished.
            List<Path> classFiles = walk.filter(p -> p.toString().endsWith(".class")).toList();
            for (Path classFile : classFiles) {
                files++;
                byte[] in = Files.readAllBytes(classFile);
                OffThreadTransformer.Result result;
                try {
                    result = OffThreadTransformer.transform(in);
                } catch (OffThreadTransformer.TransformException e) {
                    // Wrapping fails the task with the offending class and method named in the
                    // message.
                    throw new IOException("RagnaWeave: " + e.getMessage(), e);
                }
                // Unchanged class files are not rewritten.
                if (result.wovenMethods > 0) {
                    Files.write(classFile, result.bytes);
                    wovenClasses++;
                    wovenMethods += result.wovenMethods;
                }
            }
        }
        getLogger().lifecycle("RagnaWeave: {} Methode(n) in {} Klasse(n) gewebt ({} Klassendateien geprüft).",
            wovenMethods, wovenClasses, files);
    }
}
