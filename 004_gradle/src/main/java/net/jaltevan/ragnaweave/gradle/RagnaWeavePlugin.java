package net.jaltevan.ragnaweave.gradle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.JavaPlugin;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.TaskProvider;
import org.gradle.api.tasks.compile.JavaCompile;

/**
 * Gradle-Plugin von RagnaWeave: verdrahtet den {@link WeaveTransformTask Weber}
 * zwischen {@code compileJava} und {@code classes} und deklariert die API-Abhängigkeit.
 *
 * <p>Konfiguration:
 * <pre>{@code
 * // Optional: automatische Abhängigkeiten abschalten (API/Adapter manuell wählen)
 * ragnaweave { addDependencies = false }
 * }</pre>
 */
public class RagnaWeavePlugin implements Plugin<Project> {

    /**
     * Used when ragnaweave.properties is missing or unreadable, or has a blank version.
     */
    static final String DEFAULT_VERSION = "0.2.0";

    static final String GROUP = "net.jaltevan.ragnaweave";

    /**
     * Die Version des Plugins selbst aus {@code ragnaweave.properties}; fällt auf
     * {@link #DEFAULT_VERSION} zurück.
     */
    private static String pluginVersion() {
        try (InputStream in = RagnaWeavePlugin.class.getResourceAsStream("/ragnaweave.properties")) {
            if (in != null) {
                Properties p = new Properties();
                p.load(in);
                String v = p.getProperty("version");
                if (v != null && !v.isBlank()) {
                    return v.trim();
                }
            }
        } catch (IOException ignored) {
            // Fallback unten
        }
        return DEFAULT_VERSION;
    }

    @Override
    public void apply(Project project) {
        RagnaWeaveExtension ext = project.getExtensions()
            .create("ragnaweave", RagnaWeaveExtension.class);
        // Conventions apply only while the build script sets no value of its own.
        ext.getAddDependencies().convention(true);
        ext.getCoreVersion().convention(pluginVersion());

        TaskProvider<WeaveTransformTask> weave = project.getTasks()
            .register("ragnaweaveWeave", WeaveTransformTask.class, task -> {
                task.setGroup("ragnaweave");
                task.setDescription("Webt @OffThread/@MainThread-Methoden in die kompilierten Klassen.");
            });

        // Weber läuft nur in Java-Projekten (JavaPlugin), erst nachdem compileJava Klassen erzeugt hat.
        project.getPlugins().withType(JavaPlugin.class, plugin -> {
            // withType also fires when the Java plugin is applied after this plugin.
            JavaPluginExtension javaExt = project.getExtensions().getByType(JavaPluginExtension.class);
            SourceSet main = javaExt.getSourceSets().getByName(SourceSet.MAIN_SOURCE_SET_NAME);

            // Set from a provider, so the directory is resolved when the task runs rather than at
            // configuration time.
            weave.configure(task -> task.getClassesDir().set(main.getJava().getClassesDirectory()));

            // finalizedBy makes the weaver follow every compileJava run, and dependsOn on classes
            // makes it finish before anything that consumes classes.
            project.getTasks().named(main.getCompileJavaTaskName(), JavaCompile.class)
                .configure(compile -> compile.finalizedBy(weave));
            project.getTasks().named(main.getClassesTaskName())
                .configure(classes -> classes.dependsOn(weave));
        });

        // Abhängigkeiten frühestens in afterEvaluate setzen: bis dahin steht der Wert des
        // platform-Property evtl. noch nicht fest.
        project.afterEvaluate(p -> {
            // Only an explicit false skips this; an unset property counts as true. Without the Java
            // plugin there is no implementation configuration to add to.
            if (!Boolean.TRUE.equals(ext.getAddDependencies().getOrElse(true))
                    || p.getConfigurations().findByName("implementation") == null) {
                return;
            }
            String version = ext.getCoreVersion().getOrElse(DEFAULT_VERSION);
            p.getDependencies().add("implementation", GROUP + ":core:" + version);

            String platform = ext.getPlatform().getOrNull();
            if (platform != null) {
                // The name is trimmed and lower-cased. Any other name adds no adapter, while core
                // is still added.
                String adapter = platform.trim().toLowerCase();
                if (adapter.equals("paper") || adapter.equals("fabric") || adapter.equals("neoforge")) {
                    p.getDependencies().add("implementation", GROUP + ":" + adapter + ":" + version);
                }
            }
        });
    }
}
