// Stand-in for the Minecraft 1.8.8 server internals that the plugin reaches by reflection.
package net.minecraft.server.v1_8_R3;

public class PacketPlayOutSpawnEntityLiving implements Packet {
    final EntityLiving entity;

    public PacketPlayOutSpawnEntityLiving(EntityLiving entity) {
        this.entity = entity;
    }
}
