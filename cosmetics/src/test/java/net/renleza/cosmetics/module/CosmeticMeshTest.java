package net.renleza.cosmetics.module;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class CosmeticMeshTest {

    @Test
    void boxUvCubeBakesSixFacesInBlocks() {
        // A 2×4×6 cube at (1,2,3), inflated by 0.5, box UV at (0,0) on a 64×32 texture.
        Bb.CubeSpec cube = new Bb.CubeSpec(1, 2, 3, 2, 4, 6, 0, 0, 0.5f, null);
        CosmeticMesh mesh = CosmeticMesh.bake(new Bb.BoneSpec("b", 0, 0, 0, 0, 0, 0, 1, List.of(cube), List.of()), 64, 32);
        assertEquals(6, mesh.quads());
        float[] d = mesh.data();
        // North's first vertex is the corner at max x, min y, min z; its third at min x, max y, min z.
        assertArrayEquals(new float[]{3.5f / 16, 1.5f / 16, 2.5f / 16}, Arrays.copyOfRange(d, 0, 3), 1e-6f);
        assertArrayEquals(new float[]{0.5f / 16, 6.5f / 16, 2.5f / 16}, Arrays.copyOfRange(d, 16, 19), 1e-6f);
        // Per face (N E S W up down): (u2, v1) of the first vertex, (u1, v2) of the third, in pixels; then the normal.
        float[] uv = new float[24], normals = new float[18];
        for (int f = 0; f < 6; f++) {
            int o = f * 32;
            uv[f * 4] = d[o + 3] * 64;
            uv[f * 4 + 1] = d[o + 4] * 32;
            uv[f * 4 + 2] = d[o + 19] * 64;
            uv[f * 4 + 3] = d[o + 20] * 32;
            System.arraycopy(d, o + 5, normals, f * 3, 3);
        }
        assertArrayEquals(new float[]{8, 6, 6, 10, 14, 6, 8, 10, 16, 6, 14, 10, 6, 6, 0, 10, 8, 0, 6, 6, 10, 6, 8, 0}, uv, 1e-5f);
        assertArrayEquals(new float[]{0, 0, -1, 1, 0, 0, 0, 0, 1, -1, 0, 0, 0, -1, 0, 0, 1, 0}, normals, 1e-6f);
    }

    @Test
    void childBoneTurnsAndScalesInsideItsParent() {
        // Only the east face has UVs. The child (4 below, turned 90° about y, scale 2) hangs from a parent
        // at x 16 turned 90° about z.
        Bb.FaceUv[] faces = {null, new Bb.FaceUv(0, 0, 4, 4), null, null, null, null};
        Bb.BoneSpec child = new Bb.BoneSpec("c", 0, 4, 0, 0, (float) (Math.PI / 2), 0, 2,
                List.of(new Bb.CubeSpec(0, 0, 0, 1, 1, 1, 0, 0, 0, faces)), List.of());
        CosmeticMesh mesh = CosmeticMesh.bake(
                new Bb.BoneSpec("p", 16, 0, 0, 0, 0, (float) (Math.PI / 2), 1, List.of(), List.of(child)), 16, 16);
        assertEquals(1, mesh.quads());
        assertEquals(32, mesh.data().length);
        // Corner (1,0,1): scaled (2,0,2), turned (2,0,−2), moved (2,4,−2), parent-turned (−4,2,−2), moved (12,2,−2);
        // the normal (1,0,0) ends as (0,0,−1), unit length despite the scale.
        assertArrayEquals(new float[]{12f / 16, 2f / 16, -2f / 16, 4f / 16, 0, 0, 0, -1},
                Arrays.copyOfRange(mesh.data(), 0, 8), 1e-5f);
    }
}
