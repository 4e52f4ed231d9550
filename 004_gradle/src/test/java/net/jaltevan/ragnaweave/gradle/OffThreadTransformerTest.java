/*
 * Compiles Java source with the system compiler into a temporary directory and runs
 * OffThreadTransformer.transform over the resulting class bytes. It then checks both the count of
 * woven methods and how the rewritten class behaves once it is loaded and RagnaWeave is enabled
 * through the Fabric adapter. The second test collects method shapes that transform must refuse
 * with TransformException. compile is shared with RagnaWeavePluginTest. The AfterEach disable lets
 * each test call enable again.
 */
package net.jaltevan.ragnaweave.gradle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import net.jaltevan.ragnaweave.WeaveConfig;
import net.jaltevan.ragnaweave.WeaveFuture;
import net.jaltevan.ragnaweave.fabric.RagnaWeaveFabric;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

class OffThreadTransformerTest {

    /**
     * Seven annotated methods, which is the count asserted after transforming. The long and double
     * parameters each take two local slots, so woven calls must pass wide arguments correctly, and
     * the name field shows that the receiver is kept.
     */
    static final String WOVEN = """
            import java.util.List;
            import java.util.concurrent.CopyOnWriteArrayList;
            import net.jaltevan.ragnaweave.RagnaWeave;
            import net.jaltevan.ragnaweave.WeaveFuture;
            import net.jaltevan.ragnaweave.annotations.*;

            public class Woven {
                public static final List<String> LOG = new CopyOnWriteArrayList<>();
                private final String name;
                public Woven(String name) { this.name = name; }
                static String thread() { return Thread.currentThread().getName(); }

                @OffThread public void off(long n, String s) { LOG.add("off " + name + n + s + " " + thread()); }
                @OffThread public WeaveFuture<String> offFuture(int n) { return RagnaWeave.completed(n + " " + thread()); }
                @MainThread public void onMain(double d) { LOG.add("main " + d + " " + thread()); }
                @MainThread public static WeaveFuture<String> onMainFuture() { return RagnaWeave.completed(thread()); }
                @Timed(0) public void timed() { LOG.add("timed " + thread()); }
                @Throttle(10000) public void throttled() { LOG.add("throttled"); }
                @Debounce(50) public void debounced(int n) { LOG.add("debounced " + n); }
            }
            """;

    @TempDir
    Path dir;

    @AfterEach
    void disable() {
        RagnaWeaveFabric.disable();
    }

    /** Compiles the sources, keyed by class name, into {@code out} against the test classpath. */
    static void compile(Path out, Map<String, String> sources) throws Exception {
        // -proc:none turns annotation processing off, and the test classpath lets the annotations
        // and RagnaWeave types resolve.
        List<String> args = new ArrayList<>(List.of("-proc:none", "-d", out.toString(),
                "-cp", System.getProperty("java.class.path")));
        // Sources go to a sibling directory, for example "classes" gets "classes-src", so no .java
        // files land among the class files.
        Path src = Files.createDirectories(out.resolveSibling(out.getFileName() + "-src"));
        for (Map.Entry<String, String> e : sources.entrySet()) {
            args.add(Files.writeString(src.resolve(e.getKey() + ".java"), e.getValue()).toString());
        }
        // The compiler returns 0 on success; the null streams fall back to the standard input,
        // output and error.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    }

    private byte[] compiled(String name, String source) throws Exception {
        compile(dir.resolve("classes"), Map.of(name, source));
        // The sources have no package, so each class file sits directly under the output
        // directory.
        return Files.readAllBytes(dir.resolve("classes/" + name + ".class"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void wovenMethodsRunOnTheirThreads() throws Exception {
        OffThreadTransformer.Result result = OffThreadTransformer.transform(compiled("Woven", WOVEN));
        assertEquals(7, result.wovenMethods);
        // Transforming the woven output again weaves nothing, so methods that are already
        // rewritten are recognized.
        assertEquals(0, OffThreadTransformer.transform(result.bytes).wovenMethods);

        byte[] bytes = result.bytes;
        // An anonymous subclass makes the protected defineClass callable. Its parent is the test's
        // loader, so RagnaWeave types are shared with the test.
        Class<?> cls = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define() {
                return defineClass("Woven", bytes, 0, bytes.length);
            }
        }.define();
        List<String> log = (List<String>) cls.getField("LOG").get(null);
        List<String> logged = new CopyOnWriteArrayList<>();
        // The logger collects what @Timed reports; enabling must happen before the first woven
        // call.
        RagnaWeaveFabric.enable(new MinecraftServer(), WeaveConfig.builder().logger(logged::add).build());
        Object woven = cls.getConstructor(String.class).newInstance("a");

        cls.getMethod("off", long.class, String.class).invoke(woven, 7L, "x");
        cls.getMethod("onMain", double.class).invoke(woven, 1.5);
        WeaveFuture<String> offFuture = (WeaveFuture<String>) cls.getMethod("offFuture", int.class).invoke(woven, 3);
        // The woven method's future completes with the result computed on a worker, here "3
        // ragnaweave-worker-…".
        assertTrue(offFuture.toCompletableFuture().get(5, TimeUnit.SECONDS).startsWith("3 ragnaweave-worker-"));
        WeaveFuture<String> onMainFuture = (WeaveFuture<String>) cls.getMethod("onMainFuture").invoke(null);
        assertEquals("Server thread", onMainFuture.toCompletableFuture().get(5, TimeUnit.SECONDS));

        cls.getMethod("timed").invoke(woven);
        // @Timed(0) logs synchronously on the calling thread, and the entry names the method as
        // "Woven#timed".
        assertEquals(1, logged.size());
        assertTrue(logged.get(0).contains("Woven#timed"), logged.get(0));
        // Three quick calls each: the throttle lets only the first through in its 10 s window, and
        // the 50 ms debounce runs only the last, so the 300 ms sleep leaves it time to fire.
        for (int i = 1; i <= 3; i++) {
            cls.getMethod("throttled").invoke(woven);
            cls.getMethod("debounced", int.class).invoke(woven, i);
        }
        Thread.sleep(300);
        String test = Thread.currentThread().getName();
        // "off" lines are filtered out because they run on a worker and their position in the log
        // is not fixed.
        assertEquals(List.of("main 1.5 Server thread", "timed " + test, "throttled", "debounced 3"),
                log.stream().filter(l -> !l.startsWith("off ")).toList());
        assertTrue(log.stream().anyMatch(l -> l.startsWith("off a7x ragnaweave-worker-")), log.toString());
    }

    @Test
    void rejectsMethodsItCannotWeave() throws Exception {
        // Each class breaks one rule: an @OffThread method returning int, a @Timed method
        // returning a value, an interface method, an abstract method, and two annotations on one
        // method.
        compile(dir.resolve("classes"), Map.of(
                "WrongReturn", "class WrongReturn { @net.jaltevan.ragnaweave.annotations.OffThread int x() { return 1; } }",
                "GuardReturn", "class GuardReturn { @net.jaltevan.ragnaweave.annotations.Timed String x() { return null; } }",
                "Iface", "interface Iface { @net.jaltevan.ragnaweave.annotations.MainThread default void x() {} }",
                "Abstract", "abstract class Abstract { @net.jaltevan.ragnaweave.annotations.OffThread abstract void x(); }",
                "Two", "class Two { @net.jaltevan.ragnaweave.annotations.OffThread @net.jaltevan.ragnaweave.annotations.Timed void x() {} }"));
        for (String name : List.of("WrongReturn", "GuardReturn", "Iface", "Abstract", "Two")) {
            byte[] bytes = Files.readAllBytes(dir.resolve("classes/" + name + ".class"));
            assertThrows(OffThreadTransformer.TransformException.class, () -> OffThreadTransformer.transform(bytes), name);
        }

        // javac allows none of the annotations on a constructor, so the class file gets one here.
        byte[] plain = Files.readAllBytes(dir.resolve("classes/Two.class"));
        ClassNode cn = new ClassNode();
        new ClassReader(plain).accept(cn, 0);
        // With x removed, the constructor is the class's only method, so index 0 is <init>.
        cn.methods.removeIf(m -> m.name.equals("x"));
        MethodNode init = cn.methods.get(0);
        init.invisibleAnnotations = List.of(new AnnotationNode("Lnet/jaltevan/ragnaweave/annotations/OffThread;"));
        // Flags 0 mean no frames or max values are recomputed, which is enough because only
        // annotations changed.
        ClassWriter writer = new ClassWriter(0);
        cn.accept(writer);
        assertThrows(OffThreadTransformer.TransformException.class, () -> OffThreadTransformer.transform(writer.toByteArray()));

        byte[] none = compiled("None", "class None { void x() {} }");
        // A class with nothing to weave comes back as the very same array, not a copy.
        assertSame(none, OffThreadTransformer.transform(none).bytes);
    }
}
