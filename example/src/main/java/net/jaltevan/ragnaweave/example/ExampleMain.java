package net.jaltevan.ragnaweave.example;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

import org.bukkit.plugin.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.tasks.SourceSet;
import org.gradle.testfixtures.ProjectBuilder;
import net.jaltevan.ragnaweave.WeaveFuture;
import net.jaltevan.ragnaweave.fabric.RagnaWeaveFabric;
import net.jaltevan.ragnaweave.gradle.RagnaWeaveExtension;
import net.jaltevan.ragnaweave.neoforge.RagnaWeaveNeoForge;
import net.jaltevan.ragnaweave.paper.RagnaWeavePaper;
import net.minecraft.server.MinecraftServer;

/**
 * Plays the hosts' part for {@code example/mod/ExampleMod.java}: Gradle's (plugin applied,
 * dependencies declared, mod compiled and woven) and the server's (stand-in started, RagnaWeave
 * enabled through the platform's adapter, the woven mod run).
 */
public final class ExampleMain {

    private ExampleMain() {}

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            usage();
        }
        String platform = args[0];
        List<String> words = Arrays.asList(args).subList(1, args.length);

        // Gradle's part: a project that applies java and the plugin, as a mod's build script does.
        Project project = ProjectBuilder.builder()
                .withProjectDir(Files.createTempDirectory("ragnaweave-example").toFile()).build();
        project.getPluginManager().apply("java");
        project.getPluginManager().apply("net.jaltevan.ragnaweave");
        project.getExtensions().getByType(RagnaWeaveExtension.class).getPlatform().set(platform);
        ProjectInternal internal = (ProjectInternal) project;
        internal.getProjectEvaluationBroadcaster().afterEvaluate(internal, internal.getState());
        project.getConfigurations().getByName("implementation").getDependencies().forEach(d ->
                System.out.println("[gradle] implementation " + d.getGroup() + ":" + d.getName() + ":" + d.getVersion()));

        // compileJava's part: the mod's source into the main source set's classes folder.
        SourceSet main = project.getExtensions().getByType(JavaPluginExtension.class)
                .getSourceSets().getByName(SourceSet.MAIN_SOURCE_SET_NAME);
        Path source = main.getJava().getSrcDirs().iterator().next().toPath().resolve("ExampleMod.java");
        try (InputStream in = ExampleMain.class.getResourceAsStream("/ExampleMod.java")) {
            Files.createDirectories(source.getParent());
            Files.copy(in, source);
        }
        File classes = main.getJava().getClassesDirectory().get().getAsFile();
        List<String> javac = new ArrayList<>(List.of("-proc:none", "-d", classes.getPath(),
                "-cp", System.getProperty("java.class.path")));
        main.getJava().getFiles().forEach(f -> javac.add(f.getPath()));
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("ExampleMod did not compile");
        }
        Task weave = project.getTasks().getByName("ragnaweaveWeave");
        weave.getActions().forEach(action -> action.execute(weave));

        // The server's part: the stand-in runs, and the mod enables RagnaWeave through its adapter.
        Runnable disable;
        switch (platform) {
            case "fabric" -> {
                RagnaWeaveFabric.enable(new MinecraftServer());
                disable = RagnaWeaveFabric::disable;
            }
            case "neoforge" -> {
                RagnaWeaveNeoForge.enable(new MinecraftServer());
                disable = RagnaWeaveNeoForge::disable;
            }
            case "paper" -> {
                RagnaWeavePaper.enable(new Plugin() {});
                disable = RagnaWeavePaper::disable;
            }
            default -> {
                usage();
                return;
            }
        }
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes.toURI().toURL()},
                ExampleMain.class.getClassLoader())) {
            Class<?> mod = loader.loadClass("ExampleMod");
            WeaveFuture<?> played = (WeaveFuture<?>) mod.getMethod("play", List.class)
                    .invoke(mod.getConstructor().newInstance(), words);
            played.toCompletableFuture().exceptionally(error -> null).join();
            // Room for what is still queued: the debounce timer and the fire-and-forget calls.
            Thread.sleep(500);
        } finally {
            disable.run();
        }
        // ProjectBuilder's services keep threads of their own alive; the run ends here, as a build does.
        System.exit(0);
    }

    private static void usage() {
        System.err.println("usage: example/run fabric|neoforge|paper [word ...]");
        System.exit(2);
    }
}
