// Stand-in for Bukkit's org.bukkit.Material: the blocks and items used here, with vanilla hardness and the
// properties the plugin reads, plus host helpers for liquids and preferred tools.
package org.bukkit;

/**
 * This enum holds only a handful of Bukkit's constants, so values(), ordinals and valueOf for any
 * other name differ from the real enum, and each property comes from the flag bits in F.
 */
public enum Material {
    AIR(F.AIR, 0), CAVE_AIR(F.AIR, 0), VOID_AIR(F.AIR, 0),
    STONE(F.S | F.PICK | F.REQ, 1.5f), COBBLESTONE(F.S | F.PICK | F.REQ, 2), DEEPSLATE(F.S | F.PICK | F.REQ, 3),
    STONE_SLAB(F.S | F.PICK | F.REQ, 2), IRON_ORE(F.S | F.PICK | F.REQ, 3, 1), DIAMOND_ORE(F.S | F.PICK | F.REQ, 3, 2),
    OBSIDIAN(F.S | F.PICK | F.REQ, 50, 3), BEDROCK(F.S, -1), PISTON(F.S | F.PICK, 1.5f), STICKY_PISTON(F.S | F.PICK, 1.5f),
    ICE(F.S | F.PICK, 0.5f), PACKED_ICE(F.S | F.PICK, 0.5f), BLUE_ICE(F.S | F.PICK, 2.8f), FROSTED_ICE(F.S | F.PICK, 0.5f),
    DIRT(F.S | F.SHOVEL, 0.5f), GRASS_BLOCK(F.S | F.SHOVEL, 0.6f), SAND(F.S | F.SHOVEL, 0.5f), GRAVEL(F.S | F.SHOVEL, 0.6f),
    FARMLAND(F.S | F.SHOVEL, 0.6f), SOUL_SAND(F.S | F.SHOVEL, 0.5f), SNOW(F.SHOVEL | F.REQ, 0.1f),
    OAK_PLANKS(F.S | F.AXE, 2), OAK_LOG(F.S | F.AXE, 2), OAK_SLAB(F.S | F.AXE, 2), OAK_FENCE(F.S | F.AXE, 2),
    CHEST(F.S | F.AXE, 2.5f), LADDER(F.S | F.AXE, 0.4f), BIG_DRIPLEAF(F.AXE, 0.1f),
    GLASS(F.S, 0.3f), OAK_LEAVES(F.S, 0.2f), SLIME_BLOCK(F.S, 0), HONEY_BLOCK(F.S, 0), TNT(F.S, 0),
    WATER(F.LIQUID, 100), LAVA(F.LIQUID, 100), BUBBLE_COLUMN(F.LIQUID, 0), COBWEB(F.WEB | F.REQ, 4),
    SCAFFOLDING(0, 0), VINE(0, 0.2f), TWISTING_VINES(0, 0), WEEPING_VINES(0, 0), POWDER_SNOW(0, 0.25f),
    SWEET_BERRY_BUSH(0, 0), LILY_PAD(0, 0), FROGSPAWN(0, 0), SHORT_GRASS(0, 0), TORCH(0, 0),
    BOW(F.ITEM, 0), CROSSBOW(F.ITEM, 0), SHIELD(F.ITEM, 0), TRIDENT(F.ITEM, 0), TOTEM_OF_UNDYING(F.ITEM, 0), STICK(F.ITEM, 0),
    MILK_BUCKET(F.ITEM, 0), HONEY_BOTTLE(F.ITEM, 0), POTION(F.ITEM, 0), SPLASH_POTION(F.ITEM, 0), LINGERING_POTION(F.ITEM, 0),
    APPLE(F.FOOD, 0), BREAD(F.FOOD, 0), COOKED_BEEF(F.FOOD, 0), DRIED_KELP(F.FOOD, 0), GOLDEN_APPLE(F.FOOD, 0),
    WOODEN_PICKAXE(F.ITEM, 0), STONE_PICKAXE(F.ITEM, 0), IRON_PICKAXE(F.ITEM, 0), GOLDEN_PICKAXE(F.ITEM, 0),
    DIAMOND_PICKAXE(F.ITEM, 0), NETHERITE_PICKAXE(F.ITEM, 0), IRON_AXE(F.ITEM, 0), DIAMOND_AXE(F.ITEM, 0),
    IRON_SHOVEL(F.ITEM, 0), DIAMOND_SHOVEL(F.ITEM, 0), IRON_SWORD(F.ITEM, 0), DIAMOND_SWORD(F.ITEM, 0), SHEARS(F.ITEM, 0),
    IRON_BOOTS(F.ITEM, 0), DIAMOND_BOOTS(F.ITEM, 0), IRON_HELMET(F.ITEM, 0), DIAMOND_HELMET(F.ITEM, 0);

    private interface F {
        int S = 1, AIR = 2, LIQUID = 4, ITEM = 8, FOOD = 16 | 8, PICK = 32, AXE = 64, SHOVEL = 128, WEB = 256, REQ = 512;
    }

    private final int flags, tier;
    private final float hardness;

    Material(int flags, float hardness) { this(flags, hardness, 0); }
    Material(int flags, float hardness, int tier) { this.flags = flags; this.hardness = hardness; this.tier = tier; }

    public boolean isSolid() { return (flags & F.S) != 0; }
    public boolean isAir() { return (flags & F.AIR) != 0; }
    public boolean isEdible() { return (flags & F.FOOD) == F.FOOD; }
    public boolean isBlock() { return (flags & F.ITEM) == 0; }
    /** Vanilla hardness (destroy time); -1 for unbreakable. */
    public float getHardness() { return hardness; }

    /** Host helper: water, lava and bubble columns. */
    public boolean isLiquidBlock() { return (flags & F.LIQUID) != 0; }

    /** Host helper, Bukkit's preferred-tool rule: anything when the block drops without a tool, else the right kind and tier. */
    public boolean isPreferredTool(Material tool) {
        if ((flags & F.REQ) == 0) return true;
        String n = tool.name();
        boolean kind = (flags & F.PICK) != 0 && n.endsWith("_PICKAXE") || (flags & F.AXE) != 0 && n.endsWith("_AXE")
                || (flags & F.SHOVEL) != 0 && n.endsWith("_SHOVEL") || (flags & F.WEB) != 0 && (n.endsWith("_SWORD") || n.equals("SHEARS"));
        int toolTier = n.startsWith("STONE_") ? 1 : n.startsWith("IRON_") ? 2 : n.startsWith("DIAMOND_") ? 3 : n.startsWith("NETHERITE_") ? 4 : 0;
        return kind && toolTier >= tier;
    }
}
