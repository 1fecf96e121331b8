// Stand-in for the Minecraft 1.8.8 server internals that the plugin reaches by reflection.
package net.minecraft.server.v1_8_R3;

public class Entity {
    private static int nextId = 100000;
    private final int id = nextId++;
    private String customName = "";
    private boolean customNameVisible;
    private boolean invisible;
    double locX;
    double locY;
    double locZ;

    public int getId() { return id; }
    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public void setInvisible(boolean value) { invisible = value; }

    /**
     * Yaw and pitch are ignored here, whereas the server's Entity stores them as well as the
     * position.
     */
    public void setLocation(double x, double y, double z, float yaw, float pitch) {
        locX = x;
        locY = y;
        locZ = z;
    }
}
