// Stand-in for Fabric API.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public final class PlayerBlockBreakEvents {
    public static final Event<Before> BEFORE = new Event<>(listeners -> (world, player, pos, state, entity) ->
            listeners.stream().allMatch(listener -> listener.beforeBlockBreak(world, player, pos, state, entity)));

    public interface Before {
        boolean beforeBlockBreak(Object world, Player player, BlockPos pos, Object state, Object entity);
    }
}
