package net.renleza.cosmetics;

import java.lang.classfile.CodeBuilder;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDescs;
import java.lang.constant.MethodTypeDesc;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * El catàleg de patches: quins mètodes es toquen i què s'hi insereix. L'agent
 * només és mecànica; quina cirurgia es fa, és això.
 */
final class Patches {

    /** On s'insereix el codi dins el mètode. */
    enum Mode {
        /** Insereix a l'inici del codi. */
        START,
        /** A cada {@code return} buit, just abans. */
        RETURN_VOID,
        /** A cada {@code return} de referència, just abans, amb el valor retornat a la pila. */
        RETURN_REF,
    }

    /**
     * The code runs just before the chosen element and must leave the operand stack as it found
     * it. Under RETURN_REF it must pop the returned reference and push its replacement.
     */
    record Patch(String method, String descriptor, Consumer<CodeBuilder> code, Mode mode) {}

    private static final ClassDesc HOOK = ClassDesc.of("net.renleza.cosmetics.Hook");

    private static final ClassDesc OBJECT = ConstantDescs.CD_Object;
    private static final ClassDesc STRING = ConstantDescs.CD_String;
    private static final ClassDesc LIST = ClassDesc.of("java.util.List");
    private static final ClassDesc VOID = ConstantDescs.CD_void;
    private static final ClassDesc BOOLEAN = ConstantDescs.CD_boolean;
    private static final ClassDesc DOUBLE = ConstantDescs.CD_double;
    private static final ClassDesc INT = ConstantDescs.CD_int;

    private static final ClassDesc COMPONENT = ClassDesc.of("net.minecraft.network.chat.Component");

    /**
     * Filled only by the static initialiser and only read afterwards.
     */
    private static final Map<String, List<Patch>> TABLE = new HashMap<>();

    static {
        // L'overlay: un cop per fotograma, en acabar l'extracció de les notificacions.
        add("net/minecraft/client/gui/components/toasts/ToastManager",
            "extractRenderState", "(Lnet/minecraft/client/gui/GuiGraphicsExtractor;)V", Mode.RETURN_VOID,
            code -> code.aload(1).invokestatic(HOOK, "frame", MethodTypeDesc.of(VOID, OBJECT)));

        // La finestra. De createWindow n'hi ha dues variants; cada una s'afegeix
        // per separat i la que no existeixi queda sense efecte.
        String window = "com/mojang/blaze3d/platform/Window";
        // Slot 4 is the title: 0 is this, 1 the backend, and 2 and 3 the two ints. In the second
        // variant the trailing long comes after the title, so it stays in slot 4.
        add(window, "createWindow",
            "(Lcom/mojang/renderpearl/api/device/GpuBackend;IILjava/lang/String;)J",
            Mode.START, rewriteTitle(4));
        add(window, "createWindow",
            "(Lcom/mojang/blaze3d/systems/GpuBackend;IILjava/lang/String;J)J",
            Mode.START, rewriteTitle(4));
        add(window, "setTitle", "(Ljava/lang/String;)V", Mode.START, rewriteTitle(1));
        add(window, "onFocus", "(Z)V", Mode.START, code ->
            code.iload(1).invokestatic(HOOK, "focus", MethodTypeDesc.of(VOID, BOOLEAN)));
        // The long takes slots 1 and 2, so the boolean sits in slot 3.
        add(window, "onFocus", "(JZ)V", Mode.START, code ->
            code.iload(3).invokestatic(HOOK, "focus", MethodTypeDesc.of(VOID, BOOLEAN)));
        add(window, "setIcon", "(Ljava/util/List;)V", Mode.START, code ->
            code.aload(1)
                .invokestatic(HOOK, "icons", MethodTypeDesc.of(LIST, LIST))
                .astore(1));

        // The returned list is already on the stack, so only the call is emitted, and its result
        // becomes the return value.
        add("com/mojang/blaze3d/platform/IconSet", "getStandardIcons",
            "(Lnet/minecraft/server/packs/PackResources;)Ljava/util/List;", Mode.RETURN_REF,
            code -> code.invokestatic(HOOK, "icons", MethodTypeDesc.of(LIST, LIST)));

        // El teclat: una tecla que Hook es quedi no arriba al joc.
        add("net/minecraft/client/KeyboardHandler", "keyPress",
            "(JILnet/minecraft/client/input/KeyEvent;)V", Mode.START,
            consumeIf("key", code -> code.aload(4).iload(3), OBJECT, INT));

        // El ratolí, per a la roda.
        String mouse = "net/minecraft/client/MouseHandler";
        // The long uses slots 1 and 2, and each double takes two slots, so the doubles start at 3,
        // 5, 7 and 9.
        add(mouse, "onMove", "(JDDDD)V", Mode.START,
            consumeIf("move", code -> code.dload(3).dload(5).dload(7).dload(9),
                DOUBLE, DOUBLE, DOUBLE, DOUBLE));
        // Moviment amb només la posició.
        add(mouse, "onMove", "(JDD)V", Mode.START,
            consumeIf("moveAbs", code -> code.dload(3).dload(5), DOUBLE, DOUBLE));
        // Slots 1 and 2 hold the long, 3 the MouseButtonInfo and 4 the int action.
        add(mouse, "onButton", "(JLnet/minecraft/client/input/MouseButtonInfo;I)V", Mode.START,
            consumeIf("button", code -> code.aload(3).iload(4), OBJECT, INT));

        // L'avatar: en acabar l'extracció, l'estat queda lligat a l'avatar.
        add("net/minecraft/client/renderer/entity/player/AvatarRenderer",
            "extractRenderState",
            "(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V",
            Mode.RETURN_VOID,
            code -> code
                .aload(1).aload(2)
                .invokestatic(HOOK, "avatarState", MethodTypeDesc.of(VOID, OBJECT, OBJECT)));

        // La pose de l'emote, després del setupAnim del joc.
        add("net/minecraft/client/model/player/PlayerModel",
            "setupAnim", "(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V",
            Mode.RETURN_VOID,
            code -> code.aload(0).aload(1)
                .invokestatic(HOOK, "pose", MethodTypeDesc.of(VOID, OBJECT, OBJECT)));

        // La capa de cosmètics entra a cada renderitzador d'avatar en crear-lo.
        add("net/minecraft/client/renderer/entity/player/AvatarRenderer", "<init>",
            "(Lnet/minecraft/client/renderer/entity/EntityRendererProvider$Context;Z)V",
            Mode.RETURN_VOID,
            code -> code.aload(0).invokestatic(HOOK, "avatarRenderer", MethodTypeDesc.of(VOID, OBJECT)));

        // Les etiquetes: a sobre del jugador i a la llista.
        add("net/minecraft/client/renderer/entity/EntityRenderer", "getNameTag",
            "(Lnet/minecraft/world/entity/Entity;)Lnet/minecraft/network/chat/Component;",
            Mode.RETURN_REF, code -> code
                .aload(1).invokestatic(HOOK, "nameTag", MethodTypeDesc.of(OBJECT, OBJECT, OBJECT))
                .checkcast(COMPONENT));

        // The original return value stays below the pushed argument, which matches Hook's
        // (original, argument) order. The checkcast restores the declared return type for the
        // verifier.
        add("net/minecraft/client/gui/components/PlayerTabOverlay", "getNameForDisplay",
            "(Lnet/minecraft/client/multiplayer/PlayerInfo;)Lnet/minecraft/network/chat/Component;",
            Mode.RETURN_REF, code -> code
                .aload(1).invokestatic(HOOK, "tabName", MethodTypeDesc.of(OBJECT, OBJECT, OBJECT))
                .checkcast(COMPONENT));

        // L'aspecte: es reescriu el que retorna getSkin.
        add("net/minecraft/client/multiplayer/PlayerInfo", "getSkin",
            "()Lnet/minecraft/world/entity/player/PlayerSkin;", Mode.RETURN_REF,
            code -> code
                .aload(0).invokestatic(HOOK, "skin", MethodTypeDesc.of(OBJECT, OBJECT, OBJECT))
                .checkcast(ClassDesc.of("net.minecraft.world.entity.player.PlayerSkin")));

        // Els paquets de recursos seleccionats, abans de tornar-los.
        add("net/minecraft/server/packs/repository/PackRepository", "openAllSelected",
            "()Ljava/util/List;", Mode.RETURN_REF,
            code -> code
                .invokestatic(HOOK, "packs", MethodTypeDesc.of(OBJECT, OBJECT))
                .checkcast(LIST));
    }

    /**
     * Returns null, not an empty list, for classes without patches. The transformer treats null as
     * leave the class unchanged.
     */
    static List<Patch> forClass(String className) {
        return TABLE.get(className);
    }

    private static void add(String className, String method, String descriptor,
                            Mode mode, Consumer<CodeBuilder> code) {
        // Patches of one class keep their insertion order and are applied in that order.
        TABLE.computeIfAbsent(className, unused -> new ArrayList<>())
            .add(new Patch(method, descriptor, code, mode));
    }

    /** Reescriu el títol del local indicat i el torna a desar al mateix local. */
    private static Consumer<CodeBuilder> rewriteTitle(int slot) {
        // Storing back into the same slot means the rest of the method sees the rewritten title.
        return code -> code
            .aload(slot)
            .invokestatic(HOOK, "title", MethodTypeDesc.of(STRING, STRING))
            .astore(slot);
    }

    /** Posa al davant del mètode una crida consumidora: si retorna cert, el mètode
     * torna sense fer res més. */
    private static Consumer<CodeBuilder> consumeIf(String call, Consumer<CodeBuilder> args,
                                                   ClassDesc... params) {
        return code -> {
            args.accept(code);
            code.invokestatic(HOOK, call, MethodTypeDesc.of(BOOLEAN, params));
            // Branches on a non-zero result. return_ is a void return, so consumeIf fits only void
            // methods, which all of its uses here are.
            code.ifThen(modified -> modified.return_());
        };
    }

    private Patches() {}
}
