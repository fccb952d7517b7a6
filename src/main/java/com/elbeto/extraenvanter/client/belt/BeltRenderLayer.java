/*
 * Draws the equipped belt on a client player's body as an extra render layer. The belt is looked
 * up and mapped to a tier, and BeltWornModel turns the tier into a texture. When a texture exists,
 * the belt geometry is drawn in the body part's transformed space.
 */
package com.elbeto.extraenvanter.client.belt;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.elbeto.extraenvanter.belt.BeltEquipmentResolver;
import com.elbeto.extraenvanter.belt.BeltTier;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public class BeltRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public BeltRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Invisible and spectator players are skipped before any belt lookup.
        if (player.isInvisible() || player.isSpectator()) {
            return;
        }
        // With no belt found the tier falls back to NONE, which has no texture entry, so the null
        // check below ends the call.
        BeltTier tier = BeltEquipmentResolver.findEquippedBelt(player)
                .map(handle -> BeltTier.resolve(handle.stack()))
                .orElse(BeltTier.NONE);
        ResourceLocation texture = BeltWornModel.textureFor(tier);
        if (texture == null) {
            return;
        }
        poseStack.pushPose();
        // The body part's pose makes the belt follow body rotation, and pushPose/popPose keep that
        // transform out of later layers.
        getParentModel().body.translateAndRotate(poseStack);
        // Cutout without culling keeps transparent texels see-through and draws faces from both
        // sides.
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(texture));
        BeltWornModel.render(poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }
}
