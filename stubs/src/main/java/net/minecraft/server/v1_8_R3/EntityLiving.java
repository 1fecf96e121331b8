// Stand-in for the Minecraft 1.8.8 server internals that the plugin reaches by reflection.
package net.minecraft.server.v1_8_R3;

public class EntityLiving extends Entity {
    private float health;

    /**
     * The world is ignored, unlike in the server's class.
     */
    public EntityLiving(World world) {
        health = getMaxHealth();
    }

    public float getMaxHealth() { return 20f; }
    public float getHealth() { return health; }
    public void setHealth(float value) { health = Math.max(0f, Math.min(getMaxHealth(), value)); }
}
