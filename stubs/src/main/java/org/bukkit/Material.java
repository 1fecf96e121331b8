// Stand-in for the Bukkit 1.8.8 API: only what the plugin calls. The materials below are a part of
// the 1.8.8 list: those the plugin names, the blocks of a base and the items of the game.
package org.bukkit;

public enum Material {
    AIR(true), STONE(true), GRASS(true), DIRT(true), COBBLESTONE(true), WOOD(true), SAPLING(true),
    BEDROCK(true), WATER(true), STATIONARY_WATER(true), LAVA(true), STATIONARY_LAVA(true),
    SAND(true), GRAVEL(true), GOLD_ORE(true), IRON_ORE(true), COAL_ORE(true), LOG(true),
    LEAVES(true), GLASS(true), LAPIS_ORE(true), LAPIS_BLOCK(true), SANDSTONE(true), BED_BLOCK(true),
    WOOL(true), GOLD_BLOCK(true), IRON_BLOCK(true), BRICK(true), TNT(true), BOOKSHELF(true),
    MOSSY_COBBLESTONE(true), OBSIDIAN(true), TORCH(true), FIRE(true), MOB_SPAWNER(true),
    WOOD_STAIRS(true), CHEST(true), DIAMOND_ORE(true), DIAMOND_BLOCK(true), WORKBENCH(true),
    SOIL(true), FURNACE(true), WOODEN_DOOR(true), LADDER(true), COBBLESTONE_STAIRS(true),
    LEVER(true), REDSTONE_ORE(true), GLOWING_REDSTONE_ORE(true), REDSTONE_TORCH_ON(true),
    STONE_BUTTON(true), SNOW(true), ICE(true), SNOW_BLOCK(true), CACTUS(true), CLAY(true),
    FENCE(true), PUMPKIN(true), NETHERRACK(true), SOUL_SAND(true), GLOWSTONE(true), PORTAL(true),
    STAINED_GLASS(true), TRAP_DOOR(true), SMOOTH_BRICK(true), IRON_FENCE(true), THIN_GLASS(true),
    FENCE_GATE(true), NETHER_BRICK(true), ENCHANTMENT_TABLE(true), ENDER_PORTAL(true),
    ENDER_PORTAL_FRAME(true), ENDER_STONE(true), EMERALD_ORE(true), ENDER_CHEST(true),
    EMERALD_BLOCK(true), BEACON(true), ANVIL(true), TRAPPED_CHEST(true), REDSTONE_BLOCK(true),
    QUARTZ_ORE(true), HOPPER(true), QUARTZ_BLOCK(true), STAINED_CLAY(true),
    STAINED_GLASS_PANE(true), BARRIER(true), HAY_BLOCK(true), CARPET(true), HARD_CLAY(true),
    COAL_BLOCK(true), PACKED_ICE(true), STANDING_BANNER(true), WALL_BANNER(true),
    IRON_SPADE(false), IRON_PICKAXE(false), IRON_AXE(false), FLINT_AND_STEEL(false), APPLE(false),
    BOW(false), ARROW(false), COAL(false), DIAMOND(false), IRON_INGOT(false), GOLD_INGOT(false),
    IRON_SWORD(false), WOOD_SWORD(false), STONE_SWORD(false), DIAMOND_SWORD(false),
    DIAMOND_PICKAXE(false), DIAMOND_AXE(false), STICK(false), BOWL(false), STRING(false),
    /**
     * GUNPOWDER stands here beside SULPHUR, but Bukkit 1.8.8 names this item only SULPHUR, so
     * getMaterial("GUNPOWDER") finds it here and gives null there.
     */
    GUNPOWDER(false), SULPHUR(false), BREAD(false), LEATHER_HELMET(false),
    LEATHER_CHESTPLATE(false), LEATHER_LEGGINGS(false), LEATHER_BOOTS(false),
    CHAINMAIL_BOOTS(false), IRON_HELMET(false), IRON_CHESTPLATE(false), IRON_LEGGINGS(false),
    IRON_BOOTS(false), DIAMOND_HELMET(false), DIAMOND_CHESTPLATE(false), DIAMOND_LEGGINGS(false),
    DIAMOND_BOOTS(false), FLINT(false), PORK(false), GRILLED_PORK(false), GOLDEN_APPLE(false),
    BUCKET(false), WATER_BUCKET(false), LAVA_BUCKET(false), SNOW_BALL(false), MILK_BUCKET(false),
    PAPER(false), BOOK(false), SLIME_BALL(false), EGG(false), COMPASS(false), WATCH(false),
    COOKED_FISH(false), BED(false), COOKED_BEEF(false), COOKED_CHICKEN(false), ENDER_PEARL(false),
    BLAZE_ROD(false), POTION(false), BLAZE_POWDER(false), EYE_OF_ENDER(false), EXP_BOTTLE(false),
    EMERALD(false), SKULL_ITEM(false), CARROT_ITEM(false), NETHER_STAR(false), NAME_TAG(false),
    BANNER(false), ENCHANTED_BOOK(false);

    /**
     * Bukkit 1.8.8 derives isBlock from the numeric id, below 256 being a block; here each
     * constant carries the flag instead.
     */
    private final boolean block;

    Material(boolean block) {
        this.block = block;
    }

    public boolean isBlock() {
        return block;
    }

    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }
}
