// Stand-in for Fabric API.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

public interface AttackEntityCallback {
    Event<AttackEntityCallback> EVENT = new Event<>(listeners -> (player, world, hand, entity, hit) ->
            Event.firstResult(listeners, listener -> listener.interact(player, world, hand, entity, hit)));

    InteractionResult interact(Player player, Object world, Object hand, Object entity, Object hit);
}
