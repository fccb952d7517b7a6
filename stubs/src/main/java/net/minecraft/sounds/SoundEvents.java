// Stand-in of Minecraft's sound list for the stand-in game.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK =
            new Holder.Reference<>(new SoundEvent(ResourceLocation.withDefaultNamespace("ui.button.click")));

    private SoundEvents() {}
}
