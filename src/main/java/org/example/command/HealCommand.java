package org.example.command;

import org.bukkit.entity.Player;

/**
 * /heal [player|all] gives full health and puts out fire. With no argument only the sender is
 * healed. Ops only.
 */
public class HealCommand extends CareCommand {

    public HealCommand() {
        super("/heal [player|all]", "You have been healed.", "Healed");
    }

    @Override
    void care(Player target) {
        // getMaxHealth follows a raised maximum; clearing fire ticks stops burn damage right after
        // the heal.
        target.setHealth(target.getMaxHealth());
        target.setFireTicks(0);
    }
}
