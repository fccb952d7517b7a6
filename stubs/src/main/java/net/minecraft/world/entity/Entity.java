// Stand-in of Minecraft's Entity for the stand-in game.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.Level;

public abstract class Entity {
    public int tickCount;
    protected UUID uuid = UUID.randomUUID();
    private final Level level;
    private boolean removed;
    private boolean invisible;

    protected Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isSpectator() {
        return false;
    }

    public void discard() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * This only counts ticks, while Minecraft's Entity.tick runs baseTick, which also handles
     * fire, fluids and portals.
     */
    public void tick() {
        tickCount++;
    }
}
