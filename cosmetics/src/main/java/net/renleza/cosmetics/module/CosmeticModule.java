package net.renleza.cosmetics.module;

import java.lang.classfile.ClassFile;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDescs;
import java.lang.constant.MethodTypeDesc;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.renleza.cosmetics.core.Game;
import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Mc;
import net.renleza.cosmetics.core.Png;
import net.renleza.cosmetics.core.Switches;

/**
 * Dibuixa cosmètics 3D a sobre del model del jugador.
 *
 * Un cosmètic és un PNG de textura i unes peces enganxades als ossos del model.
 */
public final class CosmeticModule {

    private static boolean off;

    /** La capa de render, generada en temps d'execució. */
    private static Class<?> layerClass;

    /** Cosmètics ja construïts (os → mesh), llestos per dibuixar cada frame. */
    private record Built(Object texture, Object renderType, Map<String, CosmeticMesh> parts) {}

    private static List<Built> built;
    /** Versió de {@link Wardrobe} amb què es va construir {@link #built}. */
    private static int builtVersion = -1;

    // Reflexió cacheada
    private static Method addLayer;
    private static Method getParentModel;
    private static Method translateAndRotate;
    private static Method pushPose;
    private static Method popPose;
    private static Method submitGeometry;
    private static Class<?> geometryRenderer;

    // Mètodes de VertexConsumer.
    private static Method addVertex;
    private static Method setColor;
    private static Method setUv;
    private static Method setOverlay;
    private static Method setLight;
    private static Method setNormal;
    private static int noOverlay;

    private static int submits;

    /** Afegeix la capa del cosmètic al renderer donat. */
    public static void install(Object renderer) {
        if (off || Switches.off("cosmetic")) return;
        try {
            // The layer class is generated once and reused for every renderer.
            if (layerClass == null) layerClass = defineLayerClass();
            Class<?> parentType = Class.forName(
                    "net.minecraft.client.renderer.entity.RenderLayerParent", false, Game.loader());
            Object layer = layerClass.getConstructor(parentType).newInstance(renderer);
            if (addLayer == null) {
                Class<?> livingRenderer = Class.forName(
                        "net.minecraft.client.renderer.entity.LivingEntityRenderer", false, Game.loader());
                Class<?> renderLayer = Class.forName(
                        "net.minecraft.client.renderer.entity.layers.RenderLayer", false, Game.loader());
                // addLayer is looked up on LivingEntityRenderer and made accessible once, then
                // cached.
                addLayer = livingRenderer.getDeclaredMethod("addLayer", renderLayer);
                addLayer.setAccessible(true);
            }
            addLayer.invoke(renderer, layer);
            Log.log("cosmètic 3D: capa de render afegida a " + renderer.getClass().getSimpleName());
        } catch (Throwable e) {
            // Any failure disables all 3D cosmetics. That includes the layer and local drawing,
            // but not the separate remote switch.
            off = true;
            Log.log("COSMETICS 3D DESACTIVATS (install): " + e);
        }
    }

    /** Construeix els cosmètics per endavant, fora del render. */
    public static void warm() {
        // Skips the work when disabled or when the local build already matches the wardrobe
        // version.
        if (off || (built != null && !stale())) return;
        if (Switches.off("cosmetic")) return;
        try {
            build();
        } catch (Throwable e) {
            off = true;
            Log.log("COSMETICS 3D DESACTIVATS (build): " + e);
        }
    }

    /** Renderitza els cosmètics del jugador al damunt del model ja dibuixat. */
    public static void submit(Object layer, Object poseStack, Object collector, int light, Object state) {
        if (Switches.off("cosmetic")) return;
        // No és el jugador local: potser és un altre usuari de RenleZa.
        if (!AvatarOwners.isLocal(state)) {
            submitRemote(layer, poseStack, collector, light, state);
            return;
        }
        if (off) return;
        try {
            // Builds lazily on first use, or again after the wardrobe version changes.
            if (built == null || stale()) build();
            if (built.isEmpty()) return;
            // Only the first three calls are logged.
            if (submits < 3) {
                Log.log("cosmètic 3D: dibuixant " + built.size() + " cosmètic(s) al jugador local (crida " + (++submits) + ")");
            }
            draw(layer, poseStack, collector, light, built);
        } catch (Throwable e) {
            off = true;
            Log.log("COSMETICS 3D DESACTIVATS (submit): " + e);
        }
    }

    /** Dibuixa una llista de cosmètics seguint la pose dels ossos del model. */
    private static void draw(Object layer, Object poseStack, Object collector, int light, List<Built> parts) throws Exception {
        /* Cada peça es posa amb la transformació de l'os del model amb el mateix nom. */
        Object model = getParentModel.invoke(layer);
        for (Built cos : parts) {
            for (Map.Entry<String, CosmeticMesh> part : cos.parts().entrySet()) {
                // Each attachment key must match a public field of the parent model. A missing
                // field throws, and the caller disables drawing.
                Object bone = model.getClass().getField(part.getKey()).get(model);
                // Each part gets its own push/pop, so one bone's transform never carries into the
                // next part.
                pushPose.invoke(poseStack);
                translateAndRotate.invoke(bone, poseStack);
                Object geometry = renderer(part.getValue(), light, parts == built);
                submitGeometry.invoke(collector, poseStack, cos.renderType(), geometry);
                popPose.invoke(poseStack);
            }
        }
    }

    // === COSMÈTICS DELS ALTRES =====================================================

    /** La mateixa representació que per al local, però es construeix quan es veu. */
    private static final Map<String, Built> REMOTE = new HashMap<>();
    /** Marca de cosmètic que no es pot dibuixar, perquè no es torni a intentar cada frame. */
    private static final Built FAILED = new Built(null, null, Map.of());
    /**
     * The cache is cleared when it grows beyond this many entries. Its keys are cosmetic ids, so
     * peers wearing the same cosmetic share one build.
     */
    private static final int REMOTE_MAX = 48;

    /** Versió de {@link Wardrobe} amb què es va omplir {@link #REMOTE}. */
    private static int remoteVersion = -1;
    private static int remoteLogs;
    private static boolean offRemote;

    private static void submitRemote(Object layer, Object poseStack, Object collector, int light, Object state) {
        if (offRemote || !Wardrobe.active() || Switches.off("remote")) return;
        UUID peer = AvatarOwners.peer(state);
        if (peer == null) return;
        try {
            Wardrobe.Settings s = Wardrobe.settings();
            if (s.hideOthers()) return;
            /* La distància es mesura contra el jugador local. */
            double max = s.maxDistance();
            // Squared values avoid a square root; e.g. a range of 32 compares against 1024. An
            // unknown distance is Double.MAX_VALUE.
            if (AvatarOwners.distanceSq(state) > max * max) return;

            Map<String, String> equipped = Mc.relay().equippedOf(peer);
            if (equipped.isEmpty()) return;

            // A wardrobe version change or an oversized cache drops every remote build. Textures
            // are released first, except for the FAILED marker, which has none.
            if (remoteVersion != Wardrobe.version() || REMOTE.size() > REMOTE_MAX) {
                for (Built b : REMOTE.values()) {
                    if (b != FAILED) Mc.releaseTexture(b.texture());
                }
                REMOTE.clear();
                remoteVersion = Wardrobe.version();
            }

            List<Built> parts = new ArrayList<>(equipped.size());
            for (Map.Entry<String, String> pair : equipped.entrySet()) {
                Built cos = REMOTE.get(pair.getValue());
                if (cos == null) {
                    try {
                        cos = build(Wardrobe.loadRemoteCosmetic(pair.getKey(), pair.getValue()));
                    } catch (Exception e) {
                        Log.log("cosmètic d'un altre jugador «" + pair.getValue() + "» no es dibuixa: " + e.getMessage());
                        // Caching FAILED stops a broken cosmetic from being loaded again every
                        // frame until the next clear.
                        cos = FAILED;
                    }
                    REMOTE.put(pair.getValue(), cos);
                }
                if (cos != FAILED) parts.add(cos);
            }
            if (parts.isEmpty()) return;
            if (remoteLogs < 3) {
                Log.log("cosmètic 3D: dibuixant " + parts.size()
                        + " cosmètic(s) a un altre usuari de RenleZa (" + (++remoteLogs) + ")");
            }
            draw(layer, poseStack, collector, light, parts);
        } catch (Throwable e) {
            offRemote = true;
            Log.log("COSMETICS 3D DELS ALTRES DESACTIVATS: " + e);
        }
    }

    private static boolean stale() {
        // An inactive wardrobe is never stale, so the demo build stays until the wardrobe becomes
        // active.
        return Wardrobe.active() && builtVersion != Wardrobe.version();
    }

    private static void build() throws Exception {
        // The version is read before building, so a change made during the build leaves the result
        // stale for the next frame.
        int version = Wardrobe.version();
        List<Bb.Cosmetic> models;
        if (Wardrobe.active()) {
            models = Wardrobe.cosmetics();
        } else {
            Assets.ensureLoaded(); // el primer avatar es pot dibuixar abans del primer fotograma de l'overlay
            Bb.Cosmetic demo = Assets.cosmetic() != null ? Assets.cosmetic() : testHat();
            models = List.of(demo);
        }

        List<Built> fresh = new ArrayList<>();
        try {
            for (Bb.Cosmetic model : models) fresh.add(build(model));
        } catch (Exception e) {
            for (Built partial : fresh) Mc.releaseTexture(partial.texture());
            throw e;
        }

        // Old textures are released only after every new cosmetic built. If a build throws, the
        // previous list stays in place and the textures of the new ones already built are released.
        if (built != null) {
            for (Built old : built) Mc.releaseTexture(old.texture());
        }
        built = fresh;
        builtVersion = version;
    }

    /** Carrega la textura d'un model i en construeix els meshos (una peça per os). */
    private static Built build(Bb.Cosmetic model) throws Exception {
        Class<?> poseStack = Class.forName("com.mojang.blaze3d.vertex.PoseStack", false, Game.loader());
        Class<?> modelPart = Class.forName("net.minecraft.client.model.geom.ModelPart", false, Game.loader());
        Class<?> collector = Class.forName(
                "net.minecraft.client.renderer.OrderedSubmitNodeCollector", false, Game.loader());
        Class<?> identifier = Class.forName("net.minecraft.resources.Identifier", false, Game.loader());
        Class<?> renderTypes = Class.forName(
                "net.minecraft.client.renderer.rendertype.RenderTypes", false, Game.loader());
        Class<?> renderType = Class.forName(
                "net.minecraft.client.renderer.rendertype.RenderType", false, Game.loader());
        Class<?> renderLayer = Class.forName(
                "net.minecraft.client.renderer.entity.layers.RenderLayer", false, Game.loader());

        Object texture = Mc.registerTexture("cosmetic/" + model.name(), model.png(), "renleza cosmetic");
        Object cutout;
        Map<String, CosmeticMesh> parts = new LinkedHashMap<>();
        try {
            // Every cosmetic uses an entityCutout render type over its own texture.
            cutout = renderTypes.getMethod("entityCutout", identifier).invoke(null, texture);

            for (Map.Entry<String, Bb.BoneSpec> attachment : model.attachments().entrySet()) {
                parts.put(attachment.getKey(),
                        CosmeticMesh.bake(attachment.getValue(), model.texW(), model.texH()));
            }
        } catch (Exception e) {
            // Sense cosmètic, la textura no es faria servir mai: s'allibera.
            Mc.releaseTexture(texture);
            throw e;
        }

        // submitGeometry is assigned last, so if any lookup above it fails, the whole block is
        // retried on the next build.
        if (submitGeometry == null) {
            getParentModel = renderLayer.getMethod("getParentModel");
            translateAndRotate = modelPart.getMethod("translateAndRotate", poseStack);
            pushPose = poseStack.getMethod("pushPose");
            popPose = poseStack.getMethod("popPose");
            noOverlay = Class.forName("net.minecraft.client.renderer.texture.OverlayTexture",
                    false, Game.loader()).getField("NO_OVERLAY").getInt(null);

            geometryRenderer = Class.forName(
                    "net.minecraft.client.renderer.SubmitNodeCollector$CustomGeometryRenderer",
                    false, Game.loader());
            Class<?> pose = Class.forName(
                    "com.mojang.blaze3d.vertex.PoseStack$Pose", false, Game.loader());
            Class<?> consumer = Class.forName(
                    "com.mojang.blaze3d.vertex.VertexConsumer", false, Game.loader());
            // Vertex setters are resolved once. Each returns the consumer that the next call is
            // made on.
            addVertex = consumer.getMethod("addVertex", pose, float.class, float.class, float.class);
            setColor = consumer.getMethod("setColor", int.class);
            setUv = consumer.getMethod("setUv", float.class, float.class);
            setOverlay = consumer.getMethod("setOverlay", int.class);
            setLight = consumer.getMethod("setLight", int.class);
            setNormal = consumer.getMethod("setNormal", pose, float.class, float.class, float.class);

            submitGeometry = collector.getMethod("submitCustomGeometry", poseStack, renderType, geometryRenderer);
        }
        Log.log("cosmètic 3D: model construït («" + model.name() + "», ossos " + parts.keySet()
                + ", textura " + model.texW() + "x" + model.texH()
                + ", " + parts.values().stream().mapToInt(CosmeticMesh::quads).sum() + " quads)");
        return new Built(texture, cutout, parts);
    }

    /** Dibuixa la malla. Mai llença: qualsevol error desactiva els cosmètics 3D (els locals o els dels altres). */
    private static Object renderer(CosmeticMesh mesh, int light, boolean local) {
        return Proxy.newProxyInstance(Game.loader(),
                new Class<?>[] {geometryRenderer}, (proxy, method, args) -> {
            // Object methods are answered locally, so the proxy hashes and compares by identity
            // and never reaches the drawing code.
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> "RenlezaGeometry";
                };
            }
            try {
                // args[0] is the pose and args[1] the vertex consumer.
                Object matrix = args[0];
                Object buffer = args[1];
                float[] vertices = mesh.data();

                /* 8 floats per vèrtex: posició XYZ, UV i normal. */
                for (int v = 0; v < mesh.quads() * 4; v++) {
                    int o = v * 8;
                    Object cursor = addVertex.invoke(buffer, matrix, vertices[o], vertices[o + 1], vertices[o + 2]);
                    // -1 sets every colour channel to full, so the texture is drawn untinted.
                    cursor = setColor.invoke(cursor, -1);
                    cursor = setUv.invoke(cursor, vertices[o + 3], vertices[o + 4]);
                    cursor = setOverlay.invoke(cursor, noOverlay);
                    cursor = setLight.invoke(cursor, light);
                    setNormal.invoke(cursor, matrix, vertices[o + 5], vertices[o + 6], vertices[o + 7]);
                }
            } catch (Throwable e) {
                // Errors are caught inside the proxy and never thrown into the renderer. Only the
                // first one is logged, and it disables the drawing it came from: local or remote.
                if (local ? !off : !offRemote) {
                    if (local) off = true; else offRemote = true;
                    Log.log((local ? "COSMETICS 3D DESACTIVATS" : "COSMETICS 3D DELS ALTRES DESACTIVATS")
                            + " (geometria): " + e + (e.getCause() != null ? " ← " + e.getCause() : ""));
                }
            }
            // The interface method returns void.
            return null;
        });
    }

    /**
     * Un barret de copa de prova, fet amb una textura generada.
     * Serveix quan no hi ha cap altre cosmètic disponible.
     */
    private static Bb.Cosmetic testHat() throws Exception {
        int W = 32;
        int H = 32;
        int[] pixels = new int[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Texture layout: the checkered crown fills rows 0–11 and columns 0–23, and the
                // band fills rows 16–24 across the full width.
                boolean hat = y < 12 && x < 24;
                boolean band = y >= 16 && y < 25;
                if (hat) {
                    /* Escaquer de quadres de 3x3 píxels. */
                    int squares = ((x / 3 + y / 3) % 2 == 0) ? 0xFFE67E22 : 0xFFF39C12;
                    pixels[y * W + x] = squares;
                } else if (band) {
                    /* Vores de la franja més fosques. */
                    boolean brim = y == 16 || y == 24;
                    pixels[y * W + x] = brim ? 0xFF7B241C : 0xFFC0392B;
                }
            }
        }

        /* Una ala de 8x1x8 i, al damunt, una copa de 6x6x6 centrada. */
        Bb.BoneSpec hat = new Bb.BoneSpec("hat", 0, 0, 0, 0, 0, 0, 1,
                List.of(
                        new Bb.CubeSpec(-4, -9, -4, 8, 1, 8, 0, 16, 0, null),
                        new Bb.CubeSpec(-3, -15, -3, 6, 6, 6, 0, 0, 0, null)
                ), List.of());

        return new Bb.Cosmetic("tophat", Png.encode(pixels, W, H), W, H, Map.of("head", hat));
    }

    /**
     * Genera la classe de la capa: una subclasse de RenderLayer el {@code submit} de la qual
     * crida {@link #submit(Object, Object, Object, int, Object)}.
     */
    private static Class<?> defineLayerClass() throws Exception {
        // The generated class is a public final subclass of RenderLayer in RenderLayer's package.
        ClassDesc self = ClassDesc.of("net.minecraft.client.renderer.entity.layers.RenlezaLayer");
        ClassDesc parent = ClassDesc.of("net.minecraft.client.renderer.entity.layers.RenderLayer");
        ClassDesc renderParent = ClassDesc.of("net.minecraft.client.renderer.entity.RenderLayerParent");
        ClassDesc poseStack = ClassDesc.of("com.mojang.blaze3d.vertex.PoseStack");
        ClassDesc collector = ClassDesc.of("net.minecraft.client.renderer.SubmitNodeCollector");
        ClassDesc state = ClassDesc.of("net.minecraft.client.renderer.entity.state.EntityRenderState");
        ClassDesc hook = ClassDesc.of("net.renleza.cosmetics.module.CosmeticModule");

        byte[] bytes = ClassFile.of().build(self, cls -> {
            cls.withFlags(ClassFile.ACC_PUBLIC | ClassFile.ACC_FINAL);
            cls.withSuperclass(parent);

            // super(parent)
            cls.withMethodBody("<init>", MethodTypeDesc.of(ConstantDescs.CD_void, renderParent), ClassFile.ACC_PUBLIC, code -> code
                    .aload(0)
                    .aload(1)
                    .invokespecial(parent, "<init>", MethodTypeDesc.of(ConstantDescs.CD_void, renderParent))
                    .return_());

            // CosmeticModule.submit(this, poseStack, collector, light, state)
            cls.withMethodBody("submit",
                    MethodTypeDesc.of(ConstantDescs.CD_void, poseStack, collector, ConstantDescs.CD_int, state,
                            ConstantDescs.CD_float, ConstantDescs.CD_float),
                    ClassFile.ACC_PUBLIC,
                    code -> code
                            .aload(0)
                            .aload(1)
                            .aload(2)
                            .iload(3)
                            .aload(4)
                            .invokestatic(hook, "submit",
                                    MethodTypeDesc.of(ConstantDescs.CD_void,
                                            ConstantDescs.CD_Object, ConstantDescs.CD_Object, ConstantDescs.CD_Object,
                                            ConstantDescs.CD_int, ConstantDescs.CD_Object))
                            .return_());
        });
        return Game.define(bytes, "net.minecraft.client.renderer.entity.layers.RenderLayer");
    }

    private CosmeticModule() {
    }
}
