package net.renleza.cosmetics.module;

import java.util.Arrays;

/** Malla cuinada d'un arbre d'ossos de {@link Bb}: quads de 4 vèrtexs, 8 floats per vèrtex
 *  (posició x y z en blocs, textura u v, normal x y z), en l'espai de l'os del model al qual s'enganxa. */
public final class CosmeticMesh {

    /** Cares en l'ordre de {@link Bb.CubeSpec#faces()}: nord, est, sud, oest, dalt, baix. Per cara, els 4 vèrtexs
     *  (índex de cantonada, bits x|y|z: 1 = màxim) en sentit antihorari vist des de fora, i la normal. */
    private static final int[][] CORNERS = {{1, 0, 2, 3}, {5, 1, 3, 7}, {4, 5, 7, 6}, {0, 4, 6, 2}, {5, 4, 0, 1}, {3, 2, 6, 7}};
    private static final float[][] NORMALS = {{0, 0, -1}, {1, 0, 0}, {0, 0, 1}, {-1, 0, 0}, {0, -1, 0}, {0, 1, 0}};

    private float[] data = new float[32 * 12];
    private int quads;

    private CosmeticMesh() {}

    public int quads() {
        return quads;
    }

    public float[] data() {
        return data;
    }

    /** Cuina l'os i tots els seus fills; les coordenades de textura es divideixen per texW/texH. */
    public static CosmeticMesh bake(Bb.BoneSpec bone, int texW, int texH) {
        CosmeticMesh mesh = new CosmeticMesh();
        mesh.bone(bone, new double[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0}, texW, texH);
        mesh.data = Arrays.copyOf(mesh.data, mesh.quads * 32);
        return mesh;
    }

    /** Com ModelPart.translateAndRotate: m · T(x y z) · Rz · Ry · Rx · S(escala); m és afí 3x4 per files. */
    private void bone(Bb.BoneSpec b, double[] parent, int texW, int texH) {
        double cx = Math.cos(b.rx()), sx = Math.sin(b.rx()), cy = Math.cos(b.ry()), sy = Math.sin(b.ry()),
                cz = Math.cos(b.rz()), sz = Math.sin(b.rz()), s = b.scale();
        double[] l = {cz * cy * s, (cz * sy * sx - sz * cx) * s, (cz * sy * cx + sz * sx) * s, b.x(),
                sz * cy * s, (sz * sy * sx + cz * cx) * s, (sz * sy * cx - cz * sx) * s, b.y(),
                -sy * s, cy * sx * s, cy * cx * s, b.z()};
        double[] m = new double[12];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 4; j++)
                m[i * 4 + j] = parent[i * 4] * l[j] + parent[i * 4 + 1] * l[4 + j] + parent[i * 4 + 2] * l[8 + j]
                        + (j == 3 ? parent[i * 4 + 3] : 0);
        for (Bb.CubeSpec c : b.cubes()) cube(c, m, texW, texH);
        for (Bb.BoneSpec child : b.children()) bone(child, m, texW, texH);
    }

    private void cube(Bb.CubeSpec c, double[] m, int texW, int texH) {
        float g = c.inflate(), w = c.w(), h = c.h(), d = c.d(), u = c.u(), v = c.v();
        float[][] box = {{c.x() - g, c.x() + w + g}, {c.y() - g, c.y() + h + g}, {c.z() - g, c.z() + d + g}};
        // Sense cares pròpies: la disposició de caixa de Minecraft (fila de dalt: dalt, baix; fila de baix: oest,
        // nord, est, sud), amb les mides sense inflar.
        Bb.FaceUv[] faces = c.faces() != null ? c.faces() : new Bb.FaceUv[]{
                new Bb.FaceUv(u + d, v + d, u + d + w, v + d + h),
                new Bb.FaceUv(u + d + w, v + d, u + d + w + d, v + d + h),
                new Bb.FaceUv(u + d + w + d, v + d, u + d + w + d + w, v + d + h),
                new Bb.FaceUv(u, v + d, u + d, v + d + h),
                new Bb.FaceUv(u + d, v, u + d + w, v + d),
                new Bb.FaceUv(u + d + w, v + d, u + d + w + w, v)};
        for (int f = 0; f < 6; f++) {
            Bb.FaceUv r = faces[f];
            if (r == null) continue;
            float[] n = NORMALS[f];
            double nx = m[0] * n[0] + m[1] * n[1] + m[2] * n[2], ny = m[4] * n[0] + m[5] * n[1] + m[6] * n[2],
                    nz = m[8] * n[0] + m[9] * n[1] + m[10] * n[2], len = Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (data.length < (quads + 1) * 32) data = Arrays.copyOf(data, data.length * 2);
            int o = quads++ * 32;
            for (int k = 0; k < 4; k++, o += 8) {
                int corner = CORNERS[f][k];
                float x = box[0][corner & 1], y = box[1][corner >> 1 & 1], z = box[2][corner >> 2 & 1];
                // Posició en blocs (unitats del model / 16), com ModelPart.
                data[o] = (float) ((m[0] * x + m[1] * y + m[2] * z + m[3]) / 16);
                data[o + 1] = (float) ((m[4] * x + m[5] * y + m[6] * z + m[7]) / 16);
                data[o + 2] = (float) ((m[8] * x + m[9] * y + m[10] * z + m[11]) / 16);
                // Vèrtexs 0..3 → (u2 v1), (u1 v1), (u1 v2), (u2 v2).
                data[o + 3] = (k == 0 || k == 3 ? r.u2() : r.u1()) / texW;
                data[o + 4] = (k < 2 ? r.v1() : r.v2()) / texH;
                data[o + 5] = (float) (nx / len);
                data[o + 6] = (float) (ny / len);
                data[o + 7] = (float) (nz / len);
            }
        }
    }
}
