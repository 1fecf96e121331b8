package org.example.command;

import org.bukkit.entity.Player;

/**
 * /feed [player|all] fills food and saturation. With no argument only the sender is fed. Ops
 * only.
 */
public class FeedCommand extends CareCommand {

    public FeedCommand() {
        super("/feed [player|all]", "You have been fed.", "Fed");
    }

    @Override
    void care(Player target) {
        // 20 is a full food bar; saturation never exceeds the food level, so 20 fills it too.
        target.setFoodLevel(20);
        target.setSaturation(20.0f);
    }
}
