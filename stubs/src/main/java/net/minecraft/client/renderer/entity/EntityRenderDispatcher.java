// Stand-in of Minecraft's EntityRenderDispatcher for the stand-in game: the two player renderers.
package net.minecraft.client.renderer.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;

public class EntityRenderDispatcher {
    private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = new EnumMap<>(PlayerSkin.Model.class);

    public EntityRenderDispatcher() {
        // SLIM and WIDE get identical renderers, unlike Minecraft's slim- and wide-armed models.
        for (PlayerSkin.Model model : PlayerSkin.Model.values()) playerRenderers.put(model, new PlayerRenderer());
    }

    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> getSkinMap() {
        return playerRenderers;
    }
}
