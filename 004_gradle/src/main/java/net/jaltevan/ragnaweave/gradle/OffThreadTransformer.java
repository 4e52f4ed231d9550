package net.jaltevan.ragnaweave.gradle;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Die AOT-"Webkunst" von RagnaWeave. Ersetzt {@code @OffThread}-/{@code @MainThread}-Methoden
 * (und Convenience-Varianten {@code @Timed}/{@code @Throttle}/{@code @Debounce}) in den
 * kompilierten Klassen durch Delegationen an die {@code net.jaltevan.ragnaweave.RagnaWeave}-API:
 *
 * <ol>
 *   <li>Die Originalmethode wird umbenannt in {@code <name>$ragnaweave}, wird {@code private
 *   synthetic} – als Ziel der Lambdas.</li>
 *   <li>Die Ursprungsmethode bekommt einen {@code invokedynamic}-Sprung
 *   ({@code LambdaMetafactory}) auf diese Implementierung und delegiert an {@code RagnaWeave}.</li>
 * </ol>
 *
 * <p>Abbildung:
 * <ul>
 *   <li>{@code @OffThread} auf {@code void}-Methoden → {@code RagnaWeave.async(Runnable)}
 *       (Dispatch als {@code Runnable}, das zurückgegebene Future wird verworfen).</li>
 *   <li>{@code @OffThread} auf {@code WeaveFuture<T>}-Methoden → {@code RagnaWeave.supplyAsyncFlat}
 *       mit einem {@code Callable<WeaveFuture<T>>}-Lambda, das den Methodenrumpf ausführt.</li>
 *   <li>{@code @MainThread} analog ({@code onMain} bzw. {@code onMainFlat}).</li>
 *   <li>{@code @Timed}/{@code @Throttle}/{@code @Debounce} → {@code RagnaWeave.timed}/
 *       {@code throttle}/{@code debounce} mit Schlüssel, Dauer und {@code Runnable}.</li>
 * </ul>
 *
 * <p>Die Transformation ist deterministisch: gleiche Eingabe-Bytes → gleiche Ausgabe-Bytes. Klassen
 * ohne Annotation werden unberührt zurückgegeben.
 */
public final class OffThreadTransformer {

    /**
     * Descriptors compared against AnnotationNode.desc. A method may carry at most one of these
     * five kinds, which scan enforces.
     */
    private static final String OFFTHREAD_DESC = "Lnet/jaltevan/ragnaweave/annotations/OffThread;";
    private static final String MAINTHREAD_DESC = "Lnet/jaltevan/ragnaweave/annotations/MainThread;";
    private static final String TIMED_DESC = "Lnet/jaltevan/ragnaweave/annotations/Timed;";
    private static final String THROTTLE_DESC = "Lnet/jaltevan/ragnaweave/annotations/Throttle;";
    private static final String DEBOUNCE_DESC = "Lnet/jaltevan/ragnaweave/annotations/Debounce;";

    private static final String RAGNAWEAVE = "net/jaltevan/ragnaweave/RagnaWeave";
    private static final String WEAVEFUTURE = "net/jaltevan/ragnaweave/WeaveFuture";
    private static final String CALLABLE = "java/util/concurrent/Callable";

    private static final String DESC_ASYNC = "(Ljava/lang/Runnable;)Lnet/jaltevan/ragnaweave/WeaveFuture;";
    private static final String DESC_ONMAIN = "(Ljava/lang/Runnable;)V";
    private static final String DESC_FLAT = "(Ljava/util/concurrent/Callable;)Lnet/jaltevan/ragnaweave/WeaveFuture;";
    private static final String DESC_GUARD = "(Ljava/lang/String;JLjava/lang/Runnable;)V";

    private static final String WEAVED_SUFFIX = "$ragnaweave";

    /**
     * Bootstrap for the invokedynamic sites built in weave. Its static arguments are the erased
     * SAM type, the implementation handle and the instantiated type, in that order.
     */
    private static final Handle LAMBDA_BOOTSTRAP = new Handle(
        Opcodes.H_INVOKESTATIC,
        "java/lang/invoke/LambdaMetafactory",
        "metafactory",
        "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;"
            + "Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)"
            + "Ljava/lang/invoke/CallSite;",
        false);

    private enum Kind { OFF_THREAD, MAIN_THREAD, TIMED, THROTTLE, DEBOUNCE }

    private OffThreadTransformer() {
    }

    /**
     * Ergebnis einer Klassen-Transformation.
     *
     * @param bytes        Bytes der (ggf. umgewobenen) Klasse
     * @param wovenMethods Anzahl umgewobener Methoden (0 → {@code bytes} unverändert)
     */
    public static final class Result {
        public final byte[] bytes;
        public final int wovenMethods;

        Result(byte[] bytes, int wovenMethods) {
            this.bytes = bytes;
            this.wovenMethods = wovenMethods;
        }
    }

    /**
     * Transformiert ein Klassenfile. Reine Funktion; wirft {@link TransformException} bei
     * regelverletzenden Methodendeklarationen (z.B. @OffThread auf einer int-Methode).
     */
    public static Result transform(byte[] classBytes) {
        ClassReader reader = new ClassReader(classBytes);
        ClassNode cn = new ClassNode();
        // Flags 0 keep debug info and stack map frames, so the renamed original still has valid
        // frames when it is written with COMPUTE_MAXS only.
        reader.accept(cn, 0);

        boolean isInterface = (cn.access & Opcodes.ACC_INTERFACE) != 0;
        int woven = 0;

        // Methodenliste snapshotten: weave() fügt während der Iteration Methoden zu cn.methods hinzu.
        for (MethodNode mn : new ArrayList<>(cn.methods)) {
            AnnotationNode anno = findRagnaAnnotation(mn);
            if (anno == null) {
                continue;
            }
            Kind kind = kindOf(anno.desc);
            // Validation runs before each method is woven, so a rejected method aborts the whole
            // class and no partly woven bytes are returned.
            validate(cn, mn, isInterface, kind);
            weave(cn, mn, kind, anno);
            woven++;
        }

        if (woven == 0) {
            // The same array instance is returned, and wovenMethods 0 lets callers skip rewriting
            // the file.
            return new Result(classBytes, 0);
        }
        // COMPUTE_MAXS is enough because the generated dispatch bodies are straight-line code with
        // no branches, so they need no stack map frames.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cn.accept(writer);
        return new Result(writer.toByteArray(), woven);
    }

    private static boolean isRagnaAnnotation(String desc) {
        return OFFTHREAD_DESC.equals(desc)
            || MAINTHREAD_DESC.equals(desc)
            || TIMED_DESC.equals(desc)
            || THROTTLE_DESC.equals(desc)
            || DEBOUNCE_DESC.equals(desc);
    }

    /**
     * Liefert die RagnaWeave-Annotation einer Methode — sowohl sichtbar als auch unsichtbar
     * (RetentionPolicy.CLASS). Schlägt mit hilfreicher Meldung fehl, wenn mehrere unterschiedliche
     * Annotationen an derselben Methode stehen.
     */
    private static AnnotationNode findRagnaAnnotation(MethodNode mn) {
        // Invisible annotations are scanned first and the result is passed into the visible scan,
        // so a conflict across both lists is also detected.
        AnnotationNode found = scan(mn.invisibleAnnotations, null);
        found = scan(mn.visibleAnnotations, found);
        return found;
    }

    private static AnnotationNode scan(List<AnnotationNode> list, AnnotationNode found) {
        if (list == null) {
            return found;
        }
        for (AnnotationNode an : list) {
            if (isRagnaAnnotation(an.desc)) {
                // The same descriptor appearing twice is tolerated and the later one wins; only
                // different kinds are rejected.
                if (found != null && !found.desc.equals(an.desc)) {
                    throw new TransformException("Mehrere RagnaWeave-Annotationen an derselben Methode sind nicht erlaubt.");
                }
                found = an;
            }
        }
        return found;
    }

    private static Kind kindOf(String desc) {
        if (OFFTHREAD_DESC.equals(desc)) {
            return Kind.OFF_THREAD;
        }
        if (MAINTHREAD_DESC.equals(desc)) {
            return Kind.MAIN_THREAD;
        }
        if (TIMED_DESC.equals(desc)) {
            return Kind.TIMED;
        }
        if (THROTTLE_DESC.equals(desc)) {
            return Kind.THROTTLE;
        }
        // Only reached with a descriptor that passed isRagnaAnnotation, so the remaining case is
        // Debounce.
        return Kind.DEBOUNCE;
    }

    /** Liest {@code value()} der Dauer-Annotationen als langen Wert; Fallback {@code def}. */
    private static long readLongValue(AnnotationNode an, long def) {
        if (an.values != null) {
            // values alternates element name and element value, hence the step of 2. An element
            // left at its default is not written into the class file, so def applies then.
            for (int i = 0; i + 1 < an.values.size(); i += 2) {
                if ("value".equals(an.values.get(i)) && an.values.get(i + 1) instanceof Number n) {
                    return n.longValue();
                }
            }
        }
        return def;
    }

    private static void validate(ClassNode cn, MethodNode mn, boolean isInterface, Kind kind) {
        String where = cn.name.replace('/', '.') + "#" + mn.name;
        if (isInterface) {
            throw new TransformException("RagnaWeave-Annotationen werden in Interfaces nicht unterstützt: " + where);
        }
        // Abstract and native methods have no body that could be moved into the weave method.
        if ((mn.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
            throw new TransformException("RagnaWeave-Annotationen benötigen einen Methodenrumpf: " + where);
        }
        if (mn.name.equals("<init>") || mn.name.equals("<clinit>")) {
            throw new TransformException("RagnaWeave-Annotationen sind auf Konstruktoren nicht erlaubt: " + where);
        }
        Type ret = Type.getReturnType(mn.desc);
        boolean isVoid = ret.equals(Type.VOID_TYPE);
        // Only the erasure counts; the type argument of WeaveFuture<T> is not checked.
        boolean isFuture = ret.getSort() == Type.OBJECT && ret.getInternalName().equals(WEAVEFUTURE);

        if (kind == Kind.OFF_THREAD || kind == Kind.MAIN_THREAD) {
            if (!isVoid && !isFuture) {
                throw new TransformException(
                    "@OffThread/@MainThread ist nur auf Methoden mit Rückgabetyp void ODER WeaveFuture<T> erlaubt: " + where);
            }
        } else if (!isVoid) {
            throw new TransformException("@Timed/@Throttle/@Debounce ist nur auf void-Methoden erlaubt: " + where);
        }
    }

    private static void weave(ClassNode cn, MethodNode original, Kind kind, AnnotationNode anno) {
        boolean isStatic = (original.access & Opcodes.ACC_STATIC) != 0;
        boolean returnsFuture = Type.getReturnType(original.desc).getSort() == Type.OBJECT
            && Type.getReturnType(original.desc).getInternalName().equals(WEAVEFUTURE);
        Type[] argTypes = Type.getArgumentTypes(original.desc);

        String weavedName = original.name + WEAVED_SUFFIX;
        boolean isGuard = kind == Kind.TIMED || kind == Kind.THROTTLE || kind == Kind.DEBOUNCE;

        // Dispatch-Methode: übernimmt Namen und Deskriptor des Originals, ohne synchronized.
        MethodNode dispatch = new MethodNode(Opcodes.ASM9,
            original.access & ~Opcodes.ACC_SYNCHRONIZED,
            original.name,
            original.desc,
            original.signature,
            original.exceptions == null ? null : original.exceptions.toArray(new String[0]));

        InsnList code = new InsnList();

        // Guard-Varianten erwarten (String schlüssel, long ms, Runnable): Schlüssel und Dauer
        // müssen vor dem Lambda auf dem Stack liegen.
        if (isGuard) {
            // Used when value is absent: 50 for @Timed, 0 for @Throttle and @Debounce.
            long ms = readLongValue(anno, kind == Kind.TIMED ? 50L : 0L);
            // The key is the dotted class name plus the method name, e.g. com.example.Foo#save, so
            // overloads of one name share a key.
            code.add(new LdcInsnNode(cn.name.replace('/', '.') + "#" + original.name));
            // A long constant occupies two stack slots, matching the J in DESC_GUARD.
            code.add(new LdcInsnNode(ms));
        }

        // Capture-Deskriptor: this (falls nicht statisch) und alle Argumente werden vom Lambda eingefangen.
        StringBuilder capture = new StringBuilder("(");
        int slot = 0;
        if (!isStatic) {
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            capture.append('L').append(cn.name).append(';');
            slot = 1;
        }
        // long and double take two local slots. For an instance method (int, long, String) the
        // loads use slots 1, 2 and 4, and getOpcode turns ILOAD into the matching typed load.
        for (Type arg : argTypes) {
            code.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot));
            slot += arg.getSize();
            capture.append(arg.getDescriptor());
        }

        // The weave method is made private below, so instance targets need H_INVOKESPECIAL. The
        // handle's interface flag is false because validate rejects interfaces.
        int implKind = isStatic ? Opcodes.H_INVOKESTATIC : Opcodes.H_INVOKESPECIAL;
        Handle impl = new Handle(implKind, cn.name, weavedName, original.desc, false);

        if ((kind == Kind.OFF_THREAD || kind == Kind.MAIN_THREAD) && returnsFuture) {
            // Flat-Dispatch über Callable<WeaveFuture<T>>.
            capture.append(")L").append(CALLABLE).append(';');
            // The erased SAM type is ()Object and the instantiated type is ()WeaveFuture. The
            // captured values become the weave method's receiver and arguments in declaration
            // order.
            code.add(new InvokeDynamicInsnNode(
                "call",
                capture.toString(),
                LAMBDA_BOOTSTRAP,
                new Object[]{Type.getType("()Ljava/lang/Object;"), impl,
                    Type.getType("()Lnet/jaltevan/ragnaweave/WeaveFuture;")}));
            String method = kind == Kind.OFF_THREAD ? "supplyAsyncFlat" : "onMainFlat";
            code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, RAGNAWEAVE, method, DESC_FLAT, false));
            code.add(new InsnNode(Opcodes.ARETURN));
        } else {
            // Runnable-Dispatch: void async-Methode oder void-Guard-Variante.
            capture.append(")Ljava/lang/Runnable;");
            code.add(new InvokeDynamicInsnNode(
                "run",
                capture.toString(),
                LAMBDA_BOOTSTRAP,
                new Object[]{Type.getType("()V"), impl, Type.getType("()V")}));
            switch (kind) {
                case OFF_THREAD -> {
                    code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, RAGNAWEAVE, "async", DESC_ASYNC, false));
                    code.add(new InsnNode(Opcodes.POP)); // Future verwerfen: void async
                }
                case MAIN_THREAD -> code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, RAGNAWEAVE, "onMain", DESC_ONMAIN, false));
                case TIMED -> code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, RAGNAWEAVE, "timed", DESC_GUARD, false));
                case THROTTLE -> code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, RAGNAWEAVE, "throttle", DESC_GUARD, false));
                case DEBOUNCE -> code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, RAGNAWEAVE, "debounce", DESC_GUARD, false));
                // Every Kind is handled above; this only guards against a new enum constant.
                default -> throw new AssertionError(kind);
            }
            code.add(new InsnNode(Opcodes.RETURN));
        }

        dispatch.instructions = code;

        // Original: Rumpf wandert in die Weave-Methode (synthetisch, privat, static bleibt erhalten);
        // die Dispatch-Methode behält Namen, Sichtbarkeit und Deskriptor.
        original.name = weavedName;
        // ACC_STATIC, ACC_SYNCHRONIZED and the other flags stay on the weave method. A
        // synchronized body therefore takes its lock on the thread that runs the lambda, not on
        // the caller.
        original.access = (original.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED))
            | Opcodes.ACC_PRIVATE
            | Opcodes.ACC_SYNTHETIC;
        // With these annotations removed and the dispatch created without any, a second run over
        // the same class finds nothing to weave.
        removeRagnaAnnotations(original.invisibleAnnotations);
        removeRagnaAnnotations(original.visibleAnnotations);

        // Added after transform took its snapshot, so the dispatch method is not visited by that
        // loop.
        cn.methods.add(dispatch);
    }

    private static void removeRagnaAnnotations(List<AnnotationNode> list) {
        if (list == null) {
            return;
        }
        list.removeIf(an -> isRagnaAnnotation(an.desc));
    }

    /** Abweisung regelverletzender Methodendeklarationen beim Weben. */
    public static final class TransformException extends RuntimeException {
        public TransformException(String message) {
            super(message);
        }
    }
}
