package net.renleza.cosmetics;

import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassTransform;
import java.lang.classfile.CodeBuilder;
import java.lang.classfile.CodeElement;
import java.lang.classfile.CodeTransform;
import java.lang.classfile.Opcode;
import java.lang.classfile.instruction.ReturnInstruction;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.renleza.cosmetics.core.Game;
import net.renleza.cosmetics.core.Log;

/**
 * El {@code ClassFileTransformer}: aplica els patches del catàleg amb la
 * Class-File API. Quins patches es fan és a {@link Patches}.
 */
public final class Transformer {

    static void install(Instrumentation instrumentation) {
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytecode) {
                // Cada classe de Minecraft passa per aquí: se'n registra el loader.
                if (internalName != null && internalName.startsWith("net/minecraft/")) {
                    Game.note(loader);
                }
                List<Patches.Patch> patches = internalName == null ? null : Patches.forClass(internalName);
                if (patches == null) {
                    // Null tells the JVM to keep the original bytes.
                    return null;
                }
                try {
                    return apply(internalName, bytecode, patches);
                } catch (Throwable t) {
                    // Un patch que falla no atura el client: la classe queda sense canviar.
                    Log.log("TRANSFORM FAILED " + internalName + ": " + t);
                    // The whole class falls back to its original bytes, including patches that
                    // already succeeded in this call.
                    return null;
                }
            }
        });
    }

    private static byte[] apply(String internalName, byte[] bytecode, List<Patches.Patch> patches) {
        ClassFile cf = ClassFile.of();
        byte[] current = bytecode;

        // Un patch sense efecte no és un error si una altra variant del mateix
        // mètode s'aplica; si cap no ho fa, s'avisa.
        Map<String, Boolean> applied = new HashMap<>();
        Map<String, String> misses = new LinkedHashMap<>();

        for (Patches.Patch patch : patches) {
            int[] hits = new int[]{0};

            // Each patch parses the output of the last one kept, so patches stack. Output from a
            // patch with no hits is dropped.
            byte[] next = cf.transformClass(cf.parse(current),
                ClassTransform.transformingMethodBodies(
                    m -> m.methodName().equalsString(patch.method())
                        && m.methodType().equalsString(patch.descriptor()),
                    new CodeTransform() {
                        // START: només el primer element del codi.
                        private boolean first = true;

                        @Override
                        public void accept(CodeBuilder code, CodeElement element) {
                            boolean fire = switch (patch.mode()) {
                                case START -> {
                                    boolean wasFirst = first;
                                    first = false;
                                    yield wasFirst;
                                }
                                // Only the plain RETURN opcode matches. IRETURN and the other
                                // typed returns are never patched.
                                case RETURN_VOID -> element instanceof ReturnInstruction r
                                    && r.opcode() == Opcode.RETURN;
                                case RETURN_REF -> element instanceof ReturnInstruction r
                                    && r.opcode() == Opcode.ARETURN;
                            };
                            if (fire) {
                                hits[0]++;
                                // El codi del patch s'emet just abans de l'element.
                                patch.code().accept(code);
                            }
                            // The original element is always kept, so patches only add code.
                            code.with(element);
                        }
                    }));

            if (hits[0] == 0) {
                // putIfAbsent keeps an earlier true from another variant with the same name.
                applied.putIfAbsent(patch.method(), false);
                misses.put(patch.method() + patch.descriptor(), patch.method());
                continue;
            }
            current = next;
            applied.put(patch.method(), true);
            Log.log("PATCH " + internalName + "." + patch.method() + patch.descriptor() + " x" + hits[0]);
        }

        for (var miss : misses.entrySet()) {
            // Every key in misses had its method name put into applied, so get never returns null.
            // For createWindow, one hit among the two descriptors keeps both misses silent.
            if (!applied.get(miss.getValue())) {
                // Cap variant d'aquest mètode s'ha aplicat.
                Log.log("PATCH SENSE EFECTE (cap variant d'aquesta era) "
                    + internalName + "." + miss.getKey());
            }
        }
        return current;
    }

    private Transformer() {}
}
