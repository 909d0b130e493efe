// Stand-in for Minecraft: a player on the server, with a level, a position and health; no physics.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.Prediction;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer extends Player {
    public final String name;
    public ServerGamePacketListenerImpl connection;
    public float health = 20.0F;
    private final UUID uuid;
    private ServerLevel level;
    private double x;
    private double y;
    private double z;

    public ServerPlayer(String name) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUUID() {
        return uuid;
    }

    public ServerLevel level() {
        return level;
    }

    public void moveTo(ServerLevel level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** No physics here, so no motion to stop. */
    public void setDeltaMovement(double x, double y, double z) {
    }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<?> relatives,
            float yaw, float pitch, boolean resetCamera) {
        if (level != this.level || distanceToSqr(x, y, z) > 0) {
            System.out.println(name + " teleported to " + level.dimension().identifier() + " " + x + " " + y + " " + z);
        }
        moveTo(level, x, y, z);
        // Always returns true, where Minecraft can refuse the teleport.
        return true;
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[to " + name + "] " + message.getString());
    }

    /**
     * Subtracts the full amount with no armour, invulnerability or death, where Minecraft applies
     * all of these.
     */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        health -= amount;
        return true;
    }

    /**
     * Always returns an entity, where Minecraft returns null for an empty stack.
     */
    public ItemEntity drop(ItemStack stack, boolean thrownFromHand, Prediction prediction) {
        return new ItemEntity();
    }
}
