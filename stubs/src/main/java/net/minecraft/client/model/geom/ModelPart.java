// Stand-in of Minecraft's ModelPart for the stand-in game: a part's offset from its parent.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

public final class ModelPart {
    public float x;
    public float y;
    public float z;

    /** Moves the pose to the part, in 1/16 block units. */
    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
    }
}
