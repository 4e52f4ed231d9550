/*
 * Drives the Gradle plugin "net.jaltevan.ragnaweave" through ProjectBuilder. project applies java
 * and the plugin, lets a test configure the extension, and then fires afterEvaluate so the
 * plugin's post-evaluation work runs. The tests check the declared implementation dependencies for
 * a known platform, an unknown one and the addDependencies switch. They also check that a project
 * without the java plugin still evaluates, and how the ragnaweaveWeave task is wired and what it
 * does to compiled classes.
 */
package net.jaltevan.ragnaweave.gradle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RagnaWeavePluginTest {

    @TempDir
    File dir;

    private Project project(Consumer<RagnaWeaveExtension> configure) {
        Project p = ProjectBuilder.builder().withProjectDir(dir).build();
        p.getPluginManager().apply("java");
        p.getPluginManager().apply("net.jaltevan.ragnaweave");
        configure.accept(p.getExtensions().getByType(RagnaWeaveExtension.class));
        return evaluate(p);
    }

    private static Project evaluate(Project p) {
        // What Gradle does once the build script has run: the afterEvaluate actions.
        ProjectInternal internal = (ProjectInternal) p;
        // ProjectBuilder does not broadcast this by itself; without it, actions registered for
        // afterEvaluate would not run in these tests.
        internal.getProjectEvaluationBroadcaster().afterEvaluate(internal, internal.getState());
        return p;
    }

    private static List<String> implementation(Project p) {
        return p.getConfigurations().getByName("implementation").getDependencies().stream()
                .map(d -> d.getGroup() + ":" + d.getName() + ":" + d.getVersion()).toList();
    }

    @Test
    void declaresCoreAndTheAdapterOfThePlatform() {
        // " Fabric " is expected to match despite its spaces and capital letter, adding the fabric
        // adapter after core.
        assertEquals(List.of("net.jaltevan.ragnaweave:core:0.2.0", "net.jaltevan.ragnaweave:fabric:0.2.0"),
                implementation(project(ext -> ext.getPlatform().set(" Fabric "))));
    }

    @Test
    void declaresOnlyCoreForAnUnknownPlatform() {
        // An unknown platform is not an error; only core is declared.
        assertEquals(List.of("net.jaltevan.ragnaweave:core:0.2.0"),
                implementation(project(ext -> ext.getPlatform().set("forge"))));
    }

    @Test
    void declaresNothingWhenDependenciesAreOff() {
        // With addDependencies off, not even core is declared.
        assertEquals(List.of(), implementation(project(ext -> {
            ext.getPlatform().set("fabric");
            ext.getAddDependencies().set(false);
        })));
    }

    @Test
    void evaluatesWithoutTheJavaPlugin() {
        Project p = ProjectBuilder.builder().withProjectDir(dir).build();
        p.getPluginManager().apply("net.jaltevan.ragnaweave");
        // Without the java plugin there is no implementation configuration, and evaluation still
        // has to succeed.
        assertNull(evaluate(p).getConfigurations().findByName("implementation"));
    }

    @Test
    void weaveTaskFollowsCompileAndRewritesTheMainClasses() throws Exception {
        Project p = project(ext -> {});
        Task weave = p.getTasks().getByName("ragnaweaveWeave");
        // compileJava is finalized by the weave, and classes depends on it, so asking for classes
        // always includes weaving.
        assertTrue(p.getTasks().getByName("compileJava").getFinalizedBy().getDependencies(null).contains(weave));
        assertTrue(p.getTasks().getByName("classes").getTaskDependencies().getDependencies(null).contains(weave));

        // This is the main source set's javac output directory, where compileJava writes and the
        // weave task reads.
        Path classes = p.getLayout().getBuildDirectory().dir("classes/java/main").get().getAsFile().toPath();
        OffThreadTransformerTest.compile(classes, Map.of("Woven", OffThreadTransformerTest.WOVEN));
        Path woven = classes.resolve("Woven.class");
        byte[] before = Files.readAllBytes(woven);
        // The task's actions are run directly, outside Gradle's task executor.
        weave.getActions().forEach(action -> action.execute(weave));
        byte[] after = Files.readAllBytes(woven);
        assertEquals(7, OffThreadTransformer.transform(before).wovenMethods);
        // 7 woven methods before and 0 after shows that the task rewrote the class file in place.
        assertEquals(0, OffThreadTransformer.transform(after).wovenMethods);
    }
}
