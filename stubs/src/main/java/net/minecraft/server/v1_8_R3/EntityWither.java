// Stand-in for the Minecraft 1.8.8 server internals that the plugin reaches by reflection.
package net.minecraft.server.v1_8_R3;

/** A wither: its name and health are what a client shows in the boss bar. */
public class EntityWither extends EntityLiving {
    public EntityWither(World world) {
        super(world);
    }

    @Override
    public float getMaxHealth() { return 300f; }
}
