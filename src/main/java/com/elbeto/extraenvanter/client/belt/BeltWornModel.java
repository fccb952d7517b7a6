/*
 * Builds the worn belt by hand as two textured cuboids, a band and a buckle, and writes their
 * vertices straight into a vertex buffer. render draws BELT, then BUCKLE. renderBox converts a
 * Box's pixel bounds to block units and emits six faces through quad. quad scales the face's texel
 * rectangle into 0..1 UVs and emits four vertices through vertex. Textures come per tier from a
 * static map, and a tier without an entry yields null.
 */
package com.elbeto.extraenvanter.client.belt;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.elbeto.extraenvanter.belt.BeltTier;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Procedural vanilla-style player overlay: belt + buckle cuboids.
 */
public final class BeltWornModel {
    /**
     * Texture size in texels, used for both axes; a FaceUv u of 18 becomes 18 / 64 = 0.28125.
     */
    private static final float UV_RESOLUTION = 64.0F;
    /**
     * Pixels per block; BELT's minX of -4.4 becomes -0.275 in the pose's units.
     */
    private static final float UNIT = 16.0F;

    /**
     * Filled once in the static block. NONE gets no entry, so textureFor returns null for it and
     * the render layer draws nothing.
     */
    private static final Map<BeltTier, ResourceLocation> TEXTURES = new EnumMap<>(BeltTier.class);

    static {
        TEXTURES.put(BeltTier.LEATHER, texture("leather"));
        TEXTURES.put(BeltTier.COPPER, texture("copper"));
        TEXTURES.put(BeltTier.IRON, texture("iron"));
        TEXTURES.put(BeltTier.GOLD, texture("gold"));
        TEXTURES.put(BeltTier.DIAMOND, texture("diamond"));
        TEXTURES.put(BeltTier.NETHERITE, texture("netherite"));
    }

    private BeltWornModel() {
    }

    /**
     * For example "iron" gives expandedinventory:textures/entity/belt/iron.png.
     */
    private static ResourceLocation texture(String tierName) {
        return ResourceLocation.fromNamespaceAndPath(
                "expandedinventory", "textures/entity/belt/" + tierName + ".png");
    }

    public static ResourceLocation textureFor(BeltTier tier) {
        return TEXTURES.get(tier);
    }

    /**
     * Both boxes go into the same buffer with the same light and overlay values.
     */
    public static void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int overlay) {
        renderBox(poseStack, buffer, packedLight, overlay, BELT);
        renderBox(poseStack, buffer, packedLight, overlay, BUCKLE);
    }

    // body.translateAndRotate sonrasi yerel alan (yari blok = 8px).
    private static final Box BELT = new Box(
            -4.4F, 9.5F, -2.4F, 4.4F, 12.5F, 2.4F,
            new FaceUv(0.0F, 18.0F, 18.0F, 26.0F),
            new FaceUv(0.0F, 26.0F, 18.0F, 34.0F),
            new FaceUv(20.0F, 0.0F, 30.0F, 8.0F),
            new FaceUv(20.0F, 8.0F, 30.0F, 16.0F),
            new FaceUv(20.0F, 18.0F, 10.0F, 0.0F),
            new FaceUv(10.0F, 0.0F, 0.0F, 18.0F));

    /**
     * The buckle is 3 pixels wide about the centre and matches the belt's 9.5 to 12.5 height. It
     * runs from z -2.7 to -2.4, just outside the belt's minZ face. The BELT box above measures 8.8
     * by 3 by 4.8 pixels. Faces whose u0 exceeds u1 map the texture mirrored.
     */
    private static final Box BUCKLE = new Box(
            -1.5F, 9.5F, -2.7F, 1.5F, 12.5F, -2.4F,
            new FaceUv(8.0F, 34.0F, 14.0F, 40.0F),
            new FaceUv(14.0F, 34.0F, 8.0F, 40.0F),
            new FaceUv(8.0F, 34.0F, 10.0F, 40.0F),
            new FaceUv(12.0F, 34.0F, 14.0F, 40.0F),
            new FaceUv(14.0F, 34.0F, 8.0F, 36.0F),
            new FaceUv(14.0F, 38.0F, 8.0F, 40.0F));

    /**
     * Each quad call passes a fixed outward normal and four corners. quad pairs those corners with
     * UVs in the same order, so reordering corners changes how the texture lands on the face.
     */
    private static void renderBox(
            PoseStack poseStack,
            VertexConsumer buffer,
            int packedLight,
            int overlay,
            Box box) {
        // Example: BELT maxY 12.5 / 16 = 0.78125.
        float minX = box.minX() / UNIT;
        float minY = box.minY() / UNIT;
        float minZ = box.minZ() / UNIT;
        float maxX = box.maxX() / UNIT;
        float maxY = box.maxY() / UNIT;
        float maxZ = box.maxZ() / UNIT;

        quad(poseStack, buffer, packedLight, overlay, box.north(),
                0.0F, 0.0F, -1.0F,
                maxX, minY, minZ,
                minX, minY, minZ,
                minX, maxY, minZ,
                maxX, maxY, minZ);
        quad(poseStack, buffer, packedLight, overlay, box.south(),
                0.0F, 0.0F, 1.0F,
                minX, minY, maxZ,
                maxX, minY, maxZ,
                maxX, maxY, maxZ,
                minX, maxY, maxZ);
        quad(poseStack, buffer, packedLight, overlay, box.east(),
                1.0F, 0.0F, 0.0F,
                maxX, minY, maxZ,
                maxX, minY, minZ,
                maxX, maxY, minZ,
                maxX, maxY, maxZ);
        quad(poseStack, buffer, packedLight, overlay, box.west(),
                -1.0F, 0.0F, 0.0F,
                minX, minY, minZ,
                minX, minY, maxZ,
                minX, maxY, maxZ,
                minX, maxY, minZ);
        // The up face lies at minY with normal -Y because y grows downward in this local space, so
        // the smallest y is the top. The down face mirrors this at maxY.
        quad(poseStack, buffer, packedLight, overlay, box.up(),
                0.0F, -1.0F, 0.0F,
                minX, minY, minZ,
                maxX, minY, minZ,
                maxX, minY, maxZ,
                minX, minY, maxZ);
        quad(poseStack, buffer, packedLight, overlay, box.down(),
                0.0F, 1.0F, 0.0F,
                minX, maxY, maxZ,
                maxX, maxY, maxZ,
                maxX, maxY, minZ,
                minX, maxY, minZ);
    }

    /**
     * Corner 0 gets (u0, v1), corner 1 (u1, v1), corner 2 (u1, v0) and corner 3 (u0, v0). On the
     * side faces, the corners at minY therefore take v1 and those at maxY take v0.
     */
    private static void quad(
            PoseStack poseStack,
            VertexConsumer buffer,
            int packedLight,
            int overlay,
            FaceUv uv,
            float nx,
            float ny,
            float nz,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            float x3,
            float y3,
            float z3) {
        // For the buckle's north face, u 8 and 14 become 0.125 and 0.21875, and v 34 and 40 become
        // 0.53125 and 0.625.
        float u0 = uv.u0() / UV_RESOLUTION;
        float v0 = uv.v0() / UV_RESOLUTION;
        float u1 = uv.u1() / UV_RESOLUTION;
        float v1 = uv.v1() / UV_RESOLUTION;

        vertex(poseStack, buffer, packedLight, overlay, nx, ny, nz, x0, y0, z0, u0, v1);
        vertex(poseStack, buffer, packedLight, overlay, nx, ny, nz, x1, y1, z1, u1, v1);
        vertex(poseStack, buffer, packedLight, overlay, nx, ny, nz, x2, y2, z2, u1, v0);
        vertex(poseStack, buffer, packedLight, overlay, nx, ny, nz, x3, y3, z3, u0, v0);
    }

    private static void vertex(
            PoseStack poseStack,
            VertexConsumer buffer,
            int packedLight,
            int overlay,
            float nx,
            float ny,
            float nz,
            float x,
            float y,
            float z,
            float u,
            float v) {
        // The current pose is read for each vertex. Passing it to setNormal rotates the normal
        // along with the position, so shading follows the body.
        PoseStack.Pose pose = poseStack.last();
        // Opaque white vertex colour leaves the texture's colours untinted.
        buffer.addVertex(pose.pose(), x, y, z)
                .setColor(0xFF, 0xFF, 0xFF, 0xFF)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(packedLight)
                .setNormal(pose, nx, ny, nz);
    }

    /**
     * Texel rectangle on the 64-texel texture; u0 may exceed u1, as on several BUCKLE faces, which
     * flips the image horizontally.
     */
    private record FaceUv(float u0, float v0, float u1, float v1) {
    }

    /**
     * Bounds are in pixels of the body's local space, with each min below its max so the fixed
     * normals in renderBox point outward. It also holds one texel rectangle per face.
     */
    private record Box(
            float minX,
            float minY,
            float minZ,
            float maxX,
            float maxY,
            float maxZ,
            FaceUv north,
            FaceUv south,
            FaceUv east,
            FaceUv west,
            FaceUv up,
            FaceUv down) {
    }
}
