// Stand-in for the Minecraft 1.8.8 server internals that the plugin reaches by reflection.
package net.minecraft.server.v1_8_R3;

import java.util.function.Consumer;

/** The player's client: prints what it would show from the packets it gets. */
public class PlayerConnection {
    private final Consumer<String> screen;
    private String actionBar;
    private String bossBar;
    private int bossBarEntity = -1;

    /** screen takes each line as "actionbar text", "bossbar text" or "chat text". */
    public PlayerConnection(Consumer<String> screen) {
        this.screen = screen;
    }

    /**
     * The server sends every packet; here a repeated action-bar or boss-bar text prints nothing.
     */
    public void sendPacket(Packet packet) {
        if (packet instanceof PacketPlayOutChat) {
            PacketPlayOutChat chat = (PacketPlayOutChat) packet;
            String text = chat.component.getText();
            if (chat.position != 2) {
                screen.accept("chat " + text);
            } else if (!text.equals(actionBar)) {
                actionBar = text;
                screen.accept("actionbar " + text);
            }
        } else if (packet instanceof PacketPlayOutSpawnEntityLiving) {
            EntityLiving entity = ((PacketPlayOutSpawnEntityLiving) packet).entity;
            if (entity instanceof EntityWither) {
                bossBarEntity = entity.getId();
                if (!entity.getCustomName().equals(bossBar)) {
                    bossBar = entity.getCustomName();
                    screen.accept("bossbar " + bossBar);
                }
            }
        } else if (packet instanceof PacketPlayOutEntityDestroy) {
            for (int id : ((PacketPlayOutEntityDestroy) packet).ids) {
                if (id == bossBarEntity) {
                    bossBarEntity = -1;
                    bossBar = null;
                    screen.accept("bossbar (none)");
                }
            }
        }
    }
}
