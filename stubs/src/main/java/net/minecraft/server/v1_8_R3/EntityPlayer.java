// Stand-in for the Minecraft 1.8.8 server internals that the plugin reaches by reflection.
package net.minecraft.server.v1_8_R3;

public class EntityPlayer extends EntityLiving {
    public final PlayerConnection playerConnection;

    public EntityPlayer(PlayerConnection connection) {
        super(null);
        playerConnection = connection;
    }
}
