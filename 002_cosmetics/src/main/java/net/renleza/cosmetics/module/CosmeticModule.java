/*
 * Builds 3D cosmetic meshes in memory and draws them each frame on the bones of the local player's
 * model. install defines a layer class at runtime once and adds an instance of it to each renderer
 * it is given. That layer's submit forwards to the static submit here, which builds the meshes if
 * none exist yet or the wardrobe version has changed. For each cosmetic and each attached bone,
 * submit hands the collector a proxy that streams the vertices. All state is static and shared,
 * and the reflective handles that submit uses are resolved inside build. Any Throwable sets off,
 * which disables every entry point for the rest of the session.
 */
package net.renleza.cosmetics.module;

import java.lang.classfile.ClassBuilder;
import java.lang.classfile.ClassFile;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDescs;
import java.lang.constant.MethodTypeDesc;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.renleza.cosmetics.core.Game;
import net.renleza.cosmetics.core.Log;
import net.renleza.cosmetics.core.Mc;
import net.renleza.cosmetics.core.Png;
import net.renleza.cosmetics.core.Switches;

/** Cosmètic 3D integrat al model: cada cosmètic (Blockbench) es dibuixa com una malla
 *  construïda a memòria, enganxada als ossos del model del jugador local.
 *
 *  La classe de capa es defineix en temps d'execució amb la ClassFile API i s'afegeix amb
 *  addLayer al renderer; el seu submit crida CosmeticModule.submit, que entrega la geometria
 *  al col·lector amb una RenderType pròpia (entityCutout sobre la textura registrada). */
public final class CosmeticModule {

    /**
     * Once set, install, warm, submit and the geometry proxy all return early, and nothing in this
     * class clears it again.
     */
    private static boolean off;
    /**
     * Defined on the first install and reused for every later renderer.
     */
    private static Class<?> layerClass;
    /**
     * Stays null until the first build; an empty list means there is nothing to draw.
     */
    private static List<Built> built;     // tots els cosmètics integrats
    /**
     * Holds the handle returned by Mc.registerTexture, the render type made from it, and one mesh
     * per bone, keyed by the model field name in insertion order.
     */
    private record Built(Object texture, Object renderType, Map<String, CosmeticMesh> parts) {}
    /**
     * Starts at -1, and build sets it to the wardrobe version it read before building.
     */
    private static int builtVersion = -1;

    // reflexió, resolta el primer cop que es construeix un cosmètic
    private static Method addLayer, getParentModel, translateAndRotate, pushPose, popPose, submitGeometry;
    /**
     * The interface the geometry proxy implements, also needed to look up submitCustomGeometry.
     */
    private static Class<?> geometryRenderer;
    private static Method addVertex, setColor, setUv, setOverlay, setLight, setNormal;  // VertexConsumer
    /**
     * Read once from OverlayTexture.NO_OVERLAY and written to every vertex.
     */
    private static int noOverlay;

    /** Afegeix la capa de cosmètics al renderer donat. */
    public static void install(Object renderer) {
        // Checked before any reflection, so a disabled module leaves the renderer untouched.
        if (off || Switches.off("cosmetic")) return;   // kill-switch «cosmetic»
        try {
            if (layerClass == null) layerClass = defineLayerClass();
            // The false argument loads the class without running its static initialisers.
            Class<?> parentCls = Class.forName("net.minecraft.client.renderer.entity.RenderLayerParent",
                    false, Game.loader());
            // The generated constructor takes the parent type, so the renderer becomes the layer's
            // parent.
            Object layer = layerClass.getConstructor(parentCls).newInstance(renderer);
            if (addLayer == null) {
                Class<?> livingRenderer = Class.forName("net.minecraft.client.renderer.entity.LivingEntityRenderer",
                        false, Game.loader());
                Class<?> renderLayer = Class.forName("net.minecraft.client.renderer.entity.layers.RenderLayer",
                        false, Game.loader());
                // getDeclaredMethod is used because the method is protected, and setAccessible
                // lets it be invoked from outside.
                addLayer = livingRenderer.getDeclaredMethod("addLayer", renderLayer);   // és protegit
                addLayer.setAccessible(true);
            }
            // The method lookup is cached after the first renderer, but each call to install adds
            // a new layer.
            addLayer.invoke(renderer, layer);
            Log.log("cosmètic 3D: capa de render afegida a " + renderer.getClass().getSimpleName());
        } catch (Throwable t) {
            // A failed install also stops warm and submit from doing any work.
            off = true;
            Log.log("COSMETICS 3D DESACTIVATS (install): " + t);
        }
    }

    /** Construeix els cosmètics per avançat si encara no hi són o han quedat obsolets. */
    public static void warm() {
        // && binds tighter than ||, so this returns when off is set, when a build exists and is
        // not stale, or when the switch is off.
        if (off || built != null && !stale() || Switches.off("cosmetic")) return;
        try { build(); } catch (Throwable t) { off = true; Log.log("COSMETICS 3D DESACTIVATS (build): " + t); }
    }

    /** A cada fotograma, des de la capa: dibuixa els cosmètics sobre el jugador local. */
    public static void submit(Object renderer, Object poseStack, Object collector, int light, Object state) {
        // Only the local player's render state gets cosmetics, and any other state returns before
        // any reflection.
        if (off || Switches.off("cosmetic") || !AvatarOwners.isLocal(state)) return;
        try {
            // Builds lazily when warm has not run, which also resolves the handles used below.
            if (built == null || stale()) build();
            if (built.isEmpty()) return;   // sense cosmètics: res a dibuixar
            // Logs only the first three draws: submits goes 0, 1, 2 while logging, and logging
            // stops at 3.
            if (submits < 3) Log.log("cosmètic 3D: dibuixant " + built.size()
                    + " cosmètic(s) al jugador local (crida " + (++submits) + ")");
            // The model is fetched from the parent renderer on every frame, and each bone is read
            // from it by field name.
            Object model = getParentModel.invoke(renderer);
            for (Built b : built)
                for (Map.Entry<String, CosmeticMesh> part : b.parts().entrySet()) {
                    // l'os del model amb el mateix nom que la clau de l'enganxament
                    Object bone = model.getClass().getField(part.getKey()).get(model);
                    // pushPose before translateAndRotate keeps each bone's transform from leaking
                    // into the next part; popPose then restores the stack.
                    pushPose.invoke(poseStack);
                    translateAndRotate.invoke(bone, poseStack);   // mou + gira amb l'os
                    // A new proxy is created per part per frame and captures this frame's light
                    // value.
                    submitGeometry.invoke(collector, poseStack, b.renderType(),
                            renderer(part.getValue(), light));
                    popPose.invoke(poseStack);
                }
        } catch (Throwable t) { off = true; Log.log("COSMETICS 3D DESACTIVATS (submit): " + t); }
    }

    /** Cert si el guarda-roba ha canviat des de la darrera construcció. */
    private static boolean stale() { return Wardrobe.active() && builtVersion != Wardrobe.version(); }

    /**
     * Counts only the draws that were logged.
     */
    private static int submits;

    /**
     * Reads the version before building, so a wardrobe change during the build makes the next
     * stale check true. With the wardrobe inactive, the asset cosmetic or the test hat is built,
     * and stale stays false afterwards.
     */
    private static void build() throws Exception {
        int v = Wardrobe.version();
        List<Bb.Cosmetic> models = Wardrobe.active()
                ? Wardrobe.cosmetics()
                : List.of(Assets.cosmetic() != null ? Assets.cosmetic() : testHat());
        // The new list is filled completely before it replaces built, so a failed build keeps the
        // previous cosmetics and textures.
        List<Built> next = new ArrayList<>();
        try { for (Bb.Cosmetic c : models) next.add(build(c)); }
        catch (Exception e) { for (Built b : next) Mc.releaseTexture(b.texture()); throw e; }   // allibera les ja construïdes
        // Old textures are released only after every new cosmetic has been built.
        if (built != null) for (Built old : built) Mc.releaseTexture(old.texture());   // allibera les textures anteriors
        built = next; builtVersion = v;
    }

    /**
     * Registers the texture, then creates the render type and bakes one mesh per attachment. The
     * first call also resolves the reflective handles.
     */
    private static Built build(Bb.Cosmetic cos) throws Exception {
        Class<?> poseStackCls = Class.forName("com.mojang.blaze3d.vertex.PoseStack", false, Game.loader());
        Class<?> modelPartCls = Class.forName("net.minecraft.client.model.geom.ModelPart", false, Game.loader());
        Class<?> subNodeCls = Class.forName("net.minecraft.client.renderer.OrderedSubmitNodeCollector", false, Game.loader());
        Class<?> identifierCls = Class.forName("net.minecraft.resources.Identifier", false, Game.loader());
        Class<?> renderTypesCls = Class.forName("net.minecraft.client.renderer.rendertype.RenderTypes", false, Game.loader());
        Class<?> renderTypeCls = Class.forName("net.minecraft.client.renderer.rendertype.RenderType", false, Game.loader());
        Class<?> baseCls = Class.forName("net.minecraft.client.renderer.entity.layers.RenderLayer", false, Game.loader());

        // The texture is registered under "cosmetic/" followed by the cosmetic's name.
        Object texture = Mc.registerTexture("cosmetic/" + cos.name(), cos.png(), "renleza cosmetic");
        Object renderType;
        // una malla per cada os on s'enganxa el cosmètic
        Map<String, CosmeticMesh> parts = new LinkedHashMap<>();
        try {
            // entityCutout is static, hence the null receiver.
            renderType = renderTypesCls.getMethod("entityCutout", identifierCls).invoke(null, texture);
            // Each attachment key must match a public field on the model, because submit reads the
            // bone with getField using that key.
            for (Map.Entry<String, Bb.BoneSpec> a : cos.attachments().entrySet())
                parts.put(a.getKey(), CosmeticMesh.bake(a.getValue(), cos.texW(), cos.texH()));
        } catch (Exception e) { Mc.releaseTexture(texture); throw e; }   // textura sense cosmètic: s'allibera

        // submitGeometry is assigned last and guards the block, so if an earlier lookup throws,
        // the whole block runs again on the next build.
        if (submitGeometry == null) {
            getParentModel = baseCls.getMethod("getParentModel");
            translateAndRotate = modelPartCls.getMethod("translateAndRotate", poseStackCls);
            pushPose = poseStackCls.getMethod("pushPose");
            popPose = poseStackCls.getMethod("popPose");
            Class<?> overlay = Class.forName("net.minecraft.client.renderer.texture.OverlayTexture", false, Game.loader());
            // NO_OVERLAY is a static field, hence the null receiver.
            noOverlay = overlay.getField("NO_OVERLAY").getInt(null);
            geometryRenderer = Class.forName("net.minecraft.client.renderer.SubmitNodeCollector$CustomGeometryRenderer", false, Game.loader());
            Class<?> pose = Class.forName("com.mojang.blaze3d.vertex.PoseStack$Pose", false, Game.loader());
            Class<?> vc = Class.forName("com.mojang.blaze3d.vertex.VertexConsumer", false, Game.loader());
            // The value each setter returns is used for the next call in the chain when the
            // vertices are streamed.
            addVertex = vc.getMethod("addVertex", pose, float.class, float.class, float.class);
            setColor = vc.getMethod("setColor", int.class);
            setUv = vc.getMethod("setUv", float.class, float.class);
            setOverlay = vc.getMethod("setOverlay", int.class);
            setLight = vc.getMethod("setLight", int.class);
            setNormal = vc.getMethod("setNormal", pose, float.class, float.class, float.class);
            submitGeometry = subNodeCls.getMethod("submitCustomGeometry", poseStackCls, renderTypeCls, geometryRenderer);
        }

        // The quad total is used only in the log line.
        int quads = parts.values().stream().mapToInt(CosmeticMesh::quads).sum();
        Log.log("cosmètic 3D: model construït («" + cos.name() + "», ossos " + parts.keySet()
                + ", textura " + cos.texW() + "x" + cos.texH() + ", " + quads + " quads)");
        return new Built(texture, renderType, parts);
    }

    /** La geometria pròpia, entregada al col·lector com un proxy de CustomGeometryRenderer.
     *  Cada vèrtex ocupa 8 floats: posició (3), uv (2) i normal (3). */
    private static Object renderer(CosmeticMesh mesh, int light) {
        // Calls declared by Object are answered here, so hashing, equality and toString never
        // reach the vertex loop.
        return Proxy.newProxyInstance(Game.loader(), new Class<?>[]{geometryRenderer}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class)
                return switch (m.getName()) {
                    case "hashCode" -> System.identityHashCode(p);
                    case "equals" -> p == a[0];
                    default -> "RenlezaGeometry";
                };
            try {
                // The collector passes the pose first and the vertex buffer second.
                Object pose = a[0], buffer = a[1];
                float[] d = mesh.data();
                // The loop emits four vertices per quad. For example, 12 quads give 48 vertices
                // over 384 floats, and vertex i = 5 reads position d[40..42], uv d[43..44] and
                // normal d[45..47].
                for (int i = 0; i < mesh.quads() * 4; i++) {
                    int b = i * 8;
                    Object v = addVertex.invoke(buffer, pose, d[b], d[b + 1], d[b + 2]);
                    // Each setter returns the consumer that the next call uses.
                    v = setColor.invoke(v, 0xFFFFFFFF);
                    v = setUv.invoke(v, d[b + 3], d[b + 4]);
                    v = setOverlay.invoke(v, noOverlay);
                    v = setLight.invoke(v, light);
                    setNormal.invoke(v, pose, d[b + 5], d[b + 6], d[b + 7]);
                }
            } catch (Throwable t) {
                // The error is caught inside the proxy, so it only sets off and logs once; the
                // proxy still returns null because the method is void.
                if (!off) { off = true; Log.log("COSMETICS 3D DESACTIVATS (geometria): " + t
                        + (t.getCause() != null ? " ← " + t.getCause() : "")); }
            }
            return null;
        });
    }

    /** Barret de prova (copa + ala) amb una textura generada de 32x32. */
    private static Bb.Cosmetic testHat() throws Exception {
        // Pixels outside both zones keep the array's default of 0.
        int W = 32, H = 32;
        int[] px = new int[W * H];
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                boolean corona = y < 12 && x < 24;   // zona de la copa
                boolean banda = y >= 16 && y < 25;    // zona de l'ala
                // The checker picks its colour from the parity of the 3-pixel cell coordinates.
                // For example, x = 4 and y = 1 give 1 + 0 = 1, which is odd, so the second colour
                // is used.
                if (corona) px[y * W + x] = ((x / 3 + y / 3) % 2 == 0) ? 0xFFE67E22 : 0xFFF39C12;   // escaquer
                else if (banda) px[y * W + x] = (y == 16 || y == 24) ? 0xFF7B241C : 0xFFC0392B;      // vores més fosques
            }
        Bb.CubeSpec ala = new Bb.CubeSpec(-4, -9, -4, 8, 1, 8, 0, 16, 0, null);    // ala
        Bb.CubeSpec copa = new Bb.CubeSpec(-3, -15, -3, 6, 6, 6, 0, 0, 0, null);    // copa
        // A single "hat" bone holds both cubes.
        Bb.BoneSpec osso = new Bb.BoneSpec("hat", 0, 0, 0, 0, 0, 0, 1, List.of(ala, copa), List.of());
        // The cosmetic is attached under the key "head", so it follows the model's head field.
        return new Bb.Cosmetic("tophat", Png.encode(px, W, H), W, H, Map.of("head", osso));
    }

    /** Construeix la classe de capa amb ClassFile: un <init> que crida el constructor del pare
     *  i un mètode submit que passa els arguments a CosmeticModule.submit(...). */
    private static Class<?> defineLayerClass() throws Exception {
        // The generated class is named inside the RenderLayer package.
        ClassDesc CD_Self = ClassDesc.of("net.minecraft.client.renderer.entity.layers.RenlezaLayer");
        ClassDesc CD_Layer = ClassDesc.of("net.minecraft.client.renderer.entity.layers.RenderLayer");
        ClassDesc CD_Parent = ClassDesc.of("net.minecraft.client.renderer.entity.RenderLayerParent");
        ClassDesc CD_PoseStack = ClassDesc.of("com.mojang.blaze3d.vertex.PoseStack");
        ClassDesc CD_Col = ClassDesc.of("net.minecraft.client.renderer.SubmitNodeCollector");
        ClassDesc CD_State = ClassDesc.of("net.minecraft.client.renderer.entity.state.EntityRenderState");
        ClassDesc CD_Module = ClassDesc.of("net.renleza.cosmetics.module.CosmeticModule");
        ClassDesc CD_Obj = ConstantDescs.CD_Object;

        byte[] bytes = ClassFile.of().build(CD_Self, (ClassBuilder cc) -> {
            cc.withFlags(ClassFile.ACC_PUBLIC | ClassFile.ACC_FINAL);
            cc.withSuperclass(CD_Layer);
            // The constructor loads this and the parent argument, then calls the RenderLayer
            // constructor.
            cc.withMethodBody("<init>", MethodTypeDesc.of(ConstantDescs.CD_void, CD_Parent),
                    ClassFile.ACC_PUBLIC, c -> {
                        c.aload(0).aload(1)
                         .invokespecial(CD_Layer, "<init>", MethodTypeDesc.of(ConstantDescs.CD_void, CD_Parent))
                         .return_();
                    });
            // The locals are this, poseStack, collector, light, state and two floats in slots 5
            // and 6. The two floats are not forwarded.
            cc.withMethodBody("submit",
                    MethodTypeDesc.of(ConstantDescs.CD_void, CD_PoseStack, CD_Col, ConstantDescs.CD_int, CD_State,
                            ConstantDescs.CD_float, ConstantDescs.CD_float),
                    ClassFile.ACC_PUBLIC, c -> {
                        // Passes slots 0 to 4; the receiver and the three objects are typed as
                        // Object to match CosmeticModule.submit, and iload reads the int light
                        // value.
                        c.aload(0).aload(1).aload(2).iload(3).aload(4)
                         .invokestatic(CD_Module, "submit",
                                 MethodTypeDesc.of(ConstantDescs.CD_void,
                                         CD_Obj, CD_Obj, CD_Obj, ConstantDescs.CD_int, CD_Obj))
                         .return_();
                    });
        });
        // Game.define receives the bytes together with the RenderLayer class name.
        return Game.define(bytes, "net.minecraft.client.renderer.entity.layers.RenderLayer");
    }

    /**
     * Everything in the class is static, so the private constructor blocks instances.
     */
    private CosmeticModule() {}
}
