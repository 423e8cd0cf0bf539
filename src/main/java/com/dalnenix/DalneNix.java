/*
 * Runs a timed block-market minigame in which players sell items by dropping them. The static
 * tables give every non-air material a base price and sort materials into named, overlapping
 * categories. /stock start resets the shared state (prices, balances, countdown, milestones),
 * registers this class as a listener and schedules two repeating tasks. The one-second task counts
 * down and, every 60 runs, flips the market: prices revert partway to base and a few random
 * categories surge or crash. Dropping an item while the market is active sells the whole stack at
 * the current price into the player's balance. Milestones are announced as balances grow, and the
 * game stops once any balance reaches the goal.
 */
package com.dalnenix;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Serves as both the plugin and the listener for its own drop and break handlers. The scheduler
 * runs its repeating tasks on the main server thread, the same thread as commands and events, so
 * the plain maps below are shared without locking.
 */
public class DalneNix extends JavaPlugin implements Listener {

    /**
     * The balance a player must reach to win. /stock threshold can change it at any time, even
     * mid-game, and accepts only values above zero, so dividing by it never divides by zero.
     */
    private long goal = 1_000_000L;

    /**
     * US grouping, so 1000000 prints as "1,000,000" in the goal messages.
     */
    private static final NumberFormat FMT = NumberFormat.getInstance(Locale.US);
    /**
     * A single shared generator for picking how many categories move in a flip and how far each
     * one moves.
     */
    private static final Random       RANDOM = new Random();

    // ── Block categories ──────────────────────────────────────────────────────
    private static final Map<String, Set<Material>> CATEGORIES = new LinkedHashMap<>();
    /**
     * Merges into any existing set under the same name. A material can sit in several categories,
     * such as BLUE_WOOL in both WOOL and BLUE BLOCKS, so one flip can move its price more than
     * once.
     */
    private static void cat(String name, Material... mats) {
        CATEGORIES.computeIfAbsent(name, k -> new HashSet<>()).addAll(Arrays.asList(mats));
    }

    // All unlisted blocks default to $75 (common)
    private static final Map<Material, Long> BASE;
    static {
        // ── Category groupings (used for surge/crash events) ─────────────────
        cat("DIRT",          Material.DIRT, Material.GRASS_BLOCK, Material.COARSE_DIRT,
            Material.ROOTED_DIRT, Material.PODZOL, Material.MYCELIUM, Material.MUD,
            Material.CLAY, Material.DIRT_PATH);
        cat("SAND",          Material.SAND, Material.RED_SAND, Material.GRAVEL,
            Material.SANDSTONE, Material.RED_SANDSTONE,
            Material.SMOOTH_SANDSTONE, Material.SMOOTH_RED_SANDSTONE);
        cat("STONE",         Material.STONE, Material.COBBLESTONE, Material.SMOOTH_STONE,
            Material.STONE_BRICKS, Material.MOSSY_COBBLESTONE, Material.MOSSY_STONE_BRICKS,
            Material.ANDESITE, Material.POLISHED_ANDESITE,
            Material.DIORITE, Material.POLISHED_DIORITE,
            Material.GRANITE, Material.POLISHED_GRANITE,
            Material.TUFF, Material.CALCITE, Material.DRIPSTONE_BLOCK);
        cat("DEEPSLATE",     Material.DEEPSLATE, Material.COBBLED_DEEPSLATE,
            Material.POLISHED_DEEPSLATE, Material.DEEPSLATE_BRICKS, Material.DEEPSLATE_TILES);
        cat("WOOD",          Material.OAK_LOG, Material.BIRCH_LOG, Material.SPRUCE_LOG,
            Material.JUNGLE_LOG, Material.ACACIA_LOG, Material.DARK_OAK_LOG,
            Material.MANGROVE_LOG, Material.CHERRY_LOG, Material.BAMBOO_BLOCK,
            Material.OAK_PLANKS, Material.BIRCH_PLANKS, Material.SPRUCE_PLANKS,
            Material.JUNGLE_PLANKS, Material.ACACIA_PLANKS, Material.DARK_OAK_PLANKS,
            Material.MANGROVE_PLANKS, Material.CHERRY_PLANKS, Material.BAMBOO_PLANKS);
        cat("LEAVES",        Material.OAK_LEAVES, Material.BIRCH_LEAVES, Material.SPRUCE_LEAVES,
            Material.JUNGLE_LEAVES, Material.ACACIA_LEAVES, Material.DARK_OAK_LEAVES,
            Material.MANGROVE_LEAVES, Material.CHERRY_LEAVES,
            Material.AZALEA_LEAVES, Material.FLOWERING_AZALEA_LEAVES);
        cat("PLANTS",        Material.CACTUS, Material.BAMBOO, Material.SUGAR_CANE,
            Material.MELON, Material.PUMPKIN, Material.VINE, Material.LILY_PAD,
            Material.KELP, Material.SEAGRASS, Material.MOSS_BLOCK, Material.GLOW_LICHEN,
            Material.SHORT_GRASS, Material.TALL_GRASS, Material.FERN, Material.LARGE_FERN,
            Material.DEAD_BUSH, Material.SEA_PICKLE);
        cat("FLOWERS",       Material.DANDELION, Material.POPPY, Material.BLUE_ORCHID,
            Material.ALLIUM, Material.AZURE_BLUET, Material.RED_TULIP, Material.ORANGE_TULIP,
            Material.WHITE_TULIP, Material.PINK_TULIP, Material.OXEYE_DAISY,
            Material.CORNFLOWER, Material.LILY_OF_THE_VALLEY, Material.SUNFLOWER,
            Material.LILAC, Material.ROSE_BUSH, Material.PEONY, Material.PINK_PETALS);
        cat("ICE & SNOW",    Material.ICE, Material.PACKED_ICE, Material.BLUE_ICE,
            Material.SNOW_BLOCK, Material.POWDER_SNOW);
        cat("GLASS",         Material.GLASS, Material.WHITE_STAINED_GLASS,
            Material.ORANGE_STAINED_GLASS, Material.MAGENTA_STAINED_GLASS,
            Material.LIGHT_BLUE_STAINED_GLASS, Material.YELLOW_STAINED_GLASS,
            Material.LIME_STAINED_GLASS, Material.PINK_STAINED_GLASS,
            Material.GRAY_STAINED_GLASS, Material.LIGHT_GRAY_STAINED_GLASS,
            Material.CYAN_STAINED_GLASS, Material.PURPLE_STAINED_GLASS,
            Material.BLUE_STAINED_GLASS, Material.BROWN_STAINED_GLASS,
            Material.GREEN_STAINED_GLASS, Material.RED_STAINED_GLASS,
            Material.BLACK_STAINED_GLASS);
        cat("WOOL",          Material.WHITE_WOOL, Material.ORANGE_WOOL, Material.MAGENTA_WOOL,
            Material.LIGHT_BLUE_WOOL, Material.YELLOW_WOOL, Material.LIME_WOOL,
            Material.PINK_WOOL, Material.GRAY_WOOL, Material.LIGHT_GRAY_WOOL,
            Material.CYAN_WOOL, Material.PURPLE_WOOL, Material.BLUE_WOOL,
            Material.BROWN_WOOL, Material.GREEN_WOOL, Material.RED_WOOL,
            Material.BLACK_WOOL);
        cat("CONCRETE",      Material.WHITE_CONCRETE, Material.ORANGE_CONCRETE,
            Material.MAGENTA_CONCRETE, Material.LIGHT_BLUE_CONCRETE,
            Material.YELLOW_CONCRETE, Material.LIME_CONCRETE, Material.PINK_CONCRETE,
            Material.GRAY_CONCRETE, Material.LIGHT_GRAY_CONCRETE,
            Material.CYAN_CONCRETE, Material.PURPLE_CONCRETE, Material.BLUE_CONCRETE,
            Material.BROWN_CONCRETE, Material.GREEN_CONCRETE, Material.RED_CONCRETE,
            Material.BLACK_CONCRETE);
        cat("TERRACOTTA",    Material.TERRACOTTA, Material.WHITE_TERRACOTTA,
            Material.ORANGE_TERRACOTTA, Material.MAGENTA_TERRACOTTA,
            Material.LIGHT_BLUE_TERRACOTTA, Material.YELLOW_TERRACOTTA,
            Material.LIME_TERRACOTTA, Material.PINK_TERRACOTTA, Material.GRAY_TERRACOTTA,
            Material.LIGHT_GRAY_TERRACOTTA, Material.CYAN_TERRACOTTA,
            Material.PURPLE_TERRACOTTA, Material.BLUE_TERRACOTTA, Material.BROWN_TERRACOTTA,
            Material.GREEN_TERRACOTTA, Material.RED_TERRACOTTA, Material.BLACK_TERRACOTTA);
        cat("COAL",          Material.COAL_ORE, Material.DEEPSLATE_COAL_ORE,
            Material.COAL_BLOCK, Material.COAL);
        cat("IRON",          Material.IRON_ORE, Material.DEEPSLATE_IRON_ORE,
            Material.IRON_BLOCK, Material.RAW_IRON_BLOCK, Material.RAW_IRON, Material.IRON_INGOT);
        cat("COPPER",        Material.COPPER_ORE, Material.DEEPSLATE_COPPER_ORE,
            Material.COPPER_BLOCK, Material.RAW_COPPER_BLOCK, Material.RAW_COPPER, Material.COPPER_INGOT,
            Material.EXPOSED_COPPER, Material.WEATHERED_COPPER, Material.OXIDIZED_COPPER,
            Material.CUT_COPPER);
        cat("GOLD",          Material.GOLD_ORE, Material.DEEPSLATE_GOLD_ORE,
            Material.NETHER_GOLD_ORE, Material.GOLD_BLOCK, Material.RAW_GOLD_BLOCK,
            Material.RAW_GOLD, Material.GOLD_INGOT);
        cat("LAPIS",         Material.LAPIS_ORE, Material.DEEPSLATE_LAPIS_ORE,
            Material.LAPIS_BLOCK, Material.LAPIS_LAZULI);
        cat("REDSTONE",      Material.REDSTONE_ORE, Material.DEEPSLATE_REDSTONE_ORE,
            Material.REDSTONE_BLOCK, Material.REDSTONE);
        cat("DIAMOND",       Material.DIAMOND_ORE, Material.DEEPSLATE_DIAMOND_ORE,
            Material.DIAMOND_BLOCK, Material.DIAMOND);
        cat("EMERALD",       Material.EMERALD_ORE, Material.DEEPSLATE_EMERALD_ORE,
            Material.EMERALD_BLOCK, Material.EMERALD);
        cat("QUARTZ",        Material.NETHER_QUARTZ_ORE, Material.QUARTZ_BLOCK,
            Material.SMOOTH_QUARTZ, Material.QUARTZ_BRICKS, Material.QUARTZ_PILLAR,
            Material.QUARTZ);
        cat("NETHER",        Material.NETHERRACK, Material.SOUL_SAND, Material.SOUL_SOIL,
            Material.MAGMA_BLOCK, Material.GLOWSTONE, Material.BASALT, Material.BLACKSTONE,
            Material.NETHER_BRICKS, Material.RED_NETHER_BRICKS, Material.NETHER_WART_BLOCK,
            Material.SHROOMLIGHT, Material.WARPED_STEM, Material.CRIMSON_STEM,
            Material.WARPED_NYLIUM, Material.CRIMSON_NYLIUM, Material.WARPED_PLANKS,
            Material.CRIMSON_PLANKS);
        // The colour groups below reuse materials from the groups above. A surge on a colour group
        // and a crash on, say, WOOL can both land on the same block in one flip.
        cat("BLUE BLOCKS",   Material.BLUE_WOOL, Material.BLUE_CONCRETE,
            Material.BLUE_STAINED_GLASS, Material.BLUE_TERRACOTTA,
            Material.LAPIS_BLOCK, Material.CORNFLOWER, Material.BLUE_ORCHID);
        cat("RED BLOCKS",    Material.RED_WOOL, Material.RED_CONCRETE,
            Material.RED_STAINED_GLASS, Material.RED_TERRACOTTA,
            Material.RED_SAND, Material.RED_SANDSTONE, Material.POPPY, Material.RED_TULIP);
        cat("YELLOW BLOCKS", Material.YELLOW_WOOL, Material.YELLOW_CONCRETE,
            Material.YELLOW_STAINED_GLASS, Material.YELLOW_TERRACOTTA,
            Material.GLOWSTONE, Material.DANDELION, Material.SUNFLOWER);
        cat("GREEN BLOCKS",  Material.GREEN_WOOL, Material.GREEN_CONCRETE,
            Material.GREEN_STAINED_GLASS, Material.GREEN_TERRACOTTA,
            Material.MOSS_BLOCK, Material.MELON);
        cat("WHITE BLOCKS",  Material.WHITE_WOOL, Material.WHITE_CONCRETE,
            Material.WHITE_STAINED_GLASS, Material.WHITE_TERRACOTTA,
            Material.SNOW_BLOCK, Material.CALCITE, Material.BONE_BLOCK);
        cat("BLACK BLOCKS",  Material.BLACK_WOOL, Material.BLACK_CONCRETE,
            Material.BLACK_STAINED_GLASS, Material.BLACK_TERRACOTTA,
            Material.COAL_BLOCK, Material.BLACKSTONE, Material.BASALT);
        cat("ORANGE BLOCKS", Material.ORANGE_WOOL, Material.ORANGE_CONCRETE,
            Material.ORANGE_STAINED_GLASS, Material.ORANGE_TERRACOTTA,
            Material.PUMPKIN, Material.ACACIA_LOG, Material.COPPER_BLOCK);
        cat("PINK BLOCKS",   Material.PINK_WOOL, Material.PINK_CONCRETE,
            Material.PINK_STAINED_GLASS, Material.PINK_TERRACOTTA,
            Material.CHERRY_LOG, Material.CHERRY_PLANKS, Material.PINK_PETALS);
        cat("BROWN BLOCKS",  Material.BROWN_WOOL, Material.BROWN_CONCRETE,
            Material.BROWN_STAINED_GLASS, Material.BROWN_TERRACOTTA,
            Material.DIRT, Material.MUD, Material.SPRUCE_LOG, Material.DARK_OAK_LOG);
        cat("GRAY BLOCKS",   Material.GRAY_WOOL, Material.GRAY_CONCRETE,
            Material.GRAY_STAINED_GLASS, Material.GRAY_TERRACOTTA,
            Material.STONE, Material.COBBLESTONE, Material.DEEPSLATE, Material.GRAVEL);
        cat("PURPLE BLOCKS", Material.PURPLE_WOOL, Material.PURPLE_CONCRETE,
            Material.PURPLE_STAINED_GLASS, Material.PURPLE_TERRACOTTA, Material.AMETHYST_BLOCK);

        // ── Base prices ───────────────────────────────────────────────────────
        Map<Material, Long> entries = new LinkedHashMap<>();

        // Tier 0 — common fallback covers everything not listed below
        for (Material m : Material.values()) {
            // Gives every non-air material, items included, the fallback price of 75. The calls
            // that follow only overwrite these entries, so every material that prices and BASE
            // hold comes from this loop.
            if (!m.isAir() && m != Material.AIR) entries.put(m, 75L);
        }
        // Dirt-type blocks drop below the fallback to 50, overwriting the 75 set by the loop.
        basePrice(entries, 50L, Material.DIRT, Material.GRASS_BLOCK, Material.COARSE_DIRT,
          Material.ROOTED_DIRT, Material.PODZOL, Material.MYCELIUM, Material.MUD,
          Material.CLAY, Material.DIRT_PATH);
        basePrice(entries, 60L, Material.GRAVEL, Material.SAND, Material.RED_SAND);
        basePrice(entries, 80L, Material.COBBLESTONE, Material.COBBLED_DEEPSLATE,
          Material.NETHERRACK, Material.SOUL_SAND, Material.SOUL_SOIL,
          Material.BLACKSTONE, Material.MOSSY_COBBLESTONE);

        // Tier 1 — building blocks
        basePrice(entries, 100L, Material.STONE, Material.ANDESITE, Material.DIORITE,
          Material.GRANITE, Material.TUFF, Material.CALCITE, Material.DEEPSLATE,
          Material.SMOOTH_STONE, Material.STONE_BRICKS,
          Material.OAK_PLANKS, Material.BIRCH_PLANKS, Material.SPRUCE_PLANKS,
          Material.JUNGLE_PLANKS, Material.ACACIA_PLANKS, Material.DARK_OAK_PLANKS,
          Material.MANGROVE_PLANKS, Material.CHERRY_PLANKS, Material.BAMBOO_PLANKS);
        basePrice(entries, 120L, Material.SANDSTONE, Material.RED_SANDSTONE,
          Material.BASALT, Material.SMOOTH_BASALT,
          Material.END_STONE, Material.END_STONE_BRICKS);

        // Tier 2 — colored blocks
        basePrice(entries, 120L, Material.WHITE_WOOL, Material.ORANGE_WOOL, Material.MAGENTA_WOOL,
          Material.LIGHT_BLUE_WOOL, Material.YELLOW_WOOL, Material.LIME_WOOL,
          Material.PINK_WOOL, Material.GRAY_WOOL, Material.LIGHT_GRAY_WOOL,
          Material.CYAN_WOOL, Material.PURPLE_WOOL, Material.BLUE_WOOL,
          Material.BROWN_WOOL, Material.GREEN_WOOL, Material.RED_WOOL, Material.BLACK_WOOL);
        // Concrete is priced below wool (100 against 120) even though both sit under the
        // coloured-blocks tier.
        basePrice(entries, 100L, Material.WHITE_CONCRETE, Material.ORANGE_CONCRETE,
          Material.MAGENTA_CONCRETE, Material.LIGHT_BLUE_CONCRETE,
          Material.YELLOW_CONCRETE, Material.LIME_CONCRETE, Material.PINK_CONCRETE,
          Material.GRAY_CONCRETE, Material.LIGHT_GRAY_CONCRETE,
          Material.CYAN_CONCRETE, Material.PURPLE_CONCRETE, Material.BLUE_CONCRETE,
          Material.BROWN_CONCRETE, Material.GREEN_CONCRETE,
          Material.RED_CONCRETE, Material.BLACK_CONCRETE);
        basePrice(entries, 150L, Material.WHITE_TERRACOTTA, Material.ORANGE_TERRACOTTA,
          Material.MAGENTA_TERRACOTTA, Material.LIGHT_BLUE_TERRACOTTA,
          Material.YELLOW_TERRACOTTA, Material.LIME_TERRACOTTA, Material.PINK_TERRACOTTA,
          Material.GRAY_TERRACOTTA, Material.LIGHT_GRAY_TERRACOTTA,
          Material.CYAN_TERRACOTTA, Material.PURPLE_TERRACOTTA, Material.BLUE_TERRACOTTA,
          Material.BROWN_TERRACOTTA, Material.GREEN_TERRACOTTA,
          Material.RED_TERRACOTTA, Material.BLACK_TERRACOTTA, Material.TERRACOTTA);
        basePrice(entries, 200L, Material.WHITE_STAINED_GLASS, Material.ORANGE_STAINED_GLASS,
          Material.MAGENTA_STAINED_GLASS, Material.LIGHT_BLUE_STAINED_GLASS,
          Material.YELLOW_STAINED_GLASS, Material.LIME_STAINED_GLASS,
          Material.PINK_STAINED_GLASS, Material.GRAY_STAINED_GLASS,
          Material.LIGHT_GRAY_STAINED_GLASS, Material.CYAN_STAINED_GLASS,
          Material.PURPLE_STAINED_GLASS, Material.BLUE_STAINED_GLASS,
          Material.BROWN_STAINED_GLASS, Material.GREEN_STAINED_GLASS,
          Material.RED_STAINED_GLASS, Material.BLACK_STAINED_GLASS, Material.GLASS);

        // Tier 3 — wood & logs
        basePrice(entries, 150L, Material.OAK_LOG, Material.BIRCH_LOG, Material.SPRUCE_LOG,
          Material.JUNGLE_LOG, Material.ACACIA_LOG, Material.DARK_OAK_LOG,
          Material.MANGROVE_LOG, Material.CHERRY_LOG, Material.BAMBOO_BLOCK,
          Material.OAK_WOOD, Material.BIRCH_WOOD, Material.SPRUCE_WOOD,
          Material.JUNGLE_WOOD, Material.ACACIA_WOOD, Material.DARK_OAK_WOOD,
          Material.MANGROVE_WOOD, Material.CHERRY_WOOD);

        // Tier 4 — special blocks
        basePrice(entries, 200L, Material.ICE, Material.PACKED_ICE, Material.BLUE_ICE,
          Material.SNOW_BLOCK, Material.POWDER_SNOW);
        basePrice(entries, 300L, Material.MAGMA_BLOCK, Material.GLOWSTONE, Material.SHROOMLIGHT,
          Material.WARPED_STEM, Material.CRIMSON_STEM, Material.WARPED_PLANKS,
          Material.CRIMSON_PLANKS, Material.WARPED_NYLIUM, Material.CRIMSON_NYLIUM);
        basePrice(entries, 400L, Material.NETHER_QUARTZ_ORE, Material.QUARTZ_BLOCK,
          Material.SMOOTH_QUARTZ, Material.QUARTZ_BRICKS,
          Material.CHISELED_QUARTZ_BLOCK, Material.QUARTZ_PILLAR);

        // Tier 5 — ores
        basePrice(entries, 2000L, Material.COAL_ORE, Material.DEEPSLATE_COAL_ORE, Material.COAL_BLOCK);
        basePrice(entries, 3500L, Material.COPPER_ORE, Material.DEEPSLATE_COPPER_ORE,
          Material.COPPER_BLOCK, Material.RAW_COPPER_BLOCK);
        basePrice(entries, 6000L, Material.IRON_ORE, Material.DEEPSLATE_IRON_ORE,
          Material.IRON_BLOCK, Material.RAW_IRON_BLOCK);
        basePrice(entries, 8000L, Material.LAPIS_ORE, Material.DEEPSLATE_LAPIS_ORE, Material.LAPIS_BLOCK);
        basePrice(entries, 8000L, Material.REDSTONE_ORE, Material.DEEPSLATE_REDSTONE_ORE,
          Material.REDSTONE_BLOCK);
        basePrice(entries, 12000L, Material.GOLD_ORE, Material.DEEPSLATE_GOLD_ORE,
          Material.NETHER_GOLD_ORE, Material.GOLD_BLOCK, Material.RAW_GOLD_BLOCK);
        // The ore and its storage block are priced separately: diamond ore is 30,000 and
        // DIAMOND_BLOCK below is 60,000.
        basePrice(entries, 30000L, Material.DIAMOND_ORE, Material.DEEPSLATE_DIAMOND_ORE);
        basePrice(entries, 60000L, Material.DIAMOND_BLOCK);
        basePrice(entries, 40000L, Material.EMERALD_ORE, Material.DEEPSLATE_EMERALD_ORE);
        basePrice(entries, 100000L, Material.EMERALD_BLOCK);
        basePrice(entries, 150000L, Material.ANCIENT_DEBRIS);
        basePrice(entries, 400000L, Material.NETHERITE_BLOCK);

        // Tier 6 — rare decorative
        basePrice(entries, 15000L, Material.OBSIDIAN, Material.CRYING_OBSIDIAN);
        basePrice(entries, 12000L, Material.AMETHYST_BLOCK, Material.BUDDING_AMETHYST,
          Material.AMETHYST_CLUSTER, Material.LARGE_AMETHYST_BUD,
          Material.MEDIUM_AMETHYST_BUD, Material.SMALL_AMETHYST_BUD);
        basePrice(entries, 10000L, Material.SCULK, Material.SCULK_CATALYST,
          Material.SCULK_SENSOR, Material.CALIBRATED_SCULK_SENSOR);
        basePrice(entries, 20000L, Material.SCULK_SHRIEKER, Material.SCULK_VEIN);
        basePrice(entries, 50000L, Material.SPONGE, Material.WET_SPONGE);
        basePrice(entries, 200000L, Material.BEACON);
        basePrice(entries, 500000L, Material.DRAGON_EGG);
        basePrice(entries, 8000L, Material.CONDUIT, Material.LODESTONE);
        basePrice(entries, 40000L, Material.BELL);

        // Tier 7 — tools & combat
        basePrice(entries, 200L,  Material.WOODEN_PICKAXE, Material.WOODEN_AXE,
          Material.WOODEN_SHOVEL, Material.WOODEN_HOE, Material.WOODEN_SWORD);
        basePrice(entries, 400L,  Material.STONE_PICKAXE, Material.STONE_AXE,
          Material.STONE_SHOVEL, Material.STONE_HOE, Material.STONE_SWORD);
        basePrice(entries, 800L,  Material.IRON_PICKAXE, Material.IRON_AXE,
          Material.IRON_SHOVEL, Material.IRON_HOE, Material.IRON_SWORD);
        basePrice(entries, 600L,  Material.GOLDEN_PICKAXE, Material.GOLDEN_AXE,
          Material.GOLDEN_SHOVEL, Material.GOLDEN_HOE, Material.GOLDEN_SWORD);
        basePrice(entries, 15000L, Material.DIAMOND_PICKAXE, Material.DIAMOND_AXE,
          Material.DIAMOND_SHOVEL, Material.DIAMOND_HOE, Material.DIAMOND_SWORD);
        basePrice(entries, 80000L, Material.NETHERITE_PICKAXE, Material.NETHERITE_AXE,
          Material.NETHERITE_SHOVEL, Material.NETHERITE_HOE, Material.NETHERITE_SWORD);
        basePrice(entries, 500L,  Material.FLINT_AND_STEEL, Material.SHEARS, Material.FISHING_ROD,
          Material.CARROT_ON_A_STICK, Material.WARPED_FUNGUS_ON_A_STICK,
          Material.COMPASS, Material.CLOCK, Material.SPYGLASS);
        basePrice(entries, 1000L, Material.BRUSH);
        basePrice(entries, 200L,  Material.LEATHER_HELMET, Material.LEATHER_CHESTPLATE,
          Material.LEATHER_LEGGINGS, Material.LEATHER_BOOTS);
        basePrice(entries, 800L,  Material.IRON_HELMET, Material.IRON_CHESTPLATE,
          Material.IRON_LEGGINGS, Material.IRON_BOOTS,
          Material.CHAINMAIL_HELMET, Material.CHAINMAIL_CHESTPLATE,
          Material.CHAINMAIL_LEGGINGS, Material.CHAINMAIL_BOOTS);
        basePrice(entries, 600L,  Material.GOLDEN_HELMET, Material.GOLDEN_CHESTPLATE,
          Material.GOLDEN_LEGGINGS, Material.GOLDEN_BOOTS);
        basePrice(entries, 15000L, Material.DIAMOND_HELMET, Material.DIAMOND_CHESTPLATE,
          Material.DIAMOND_LEGGINGS, Material.DIAMOND_BOOTS);
        basePrice(entries, 80000L, Material.NETHERITE_HELMET, Material.NETHERITE_CHESTPLATE,
          Material.NETHERITE_LEGGINGS, Material.NETHERITE_BOOTS);
        basePrice(entries, 300L,  Material.TURTLE_HELMET, Material.SHIELD);
        basePrice(entries, 200000L, Material.ELYTRA);
        basePrice(entries, 100000L, Material.TRIDENT);
        basePrice(entries, 80000L,  Material.MACE);
        basePrice(entries, 150000L, Material.TOTEM_OF_UNDYING);
        basePrice(entries, 40000L,  Material.BOW, Material.CROSSBOW);
        basePrice(entries, 500L,    Material.ARROW, Material.SPECTRAL_ARROW);
        basePrice(entries, 1000L,   Material.TIPPED_ARROW);

        // Tier 8 — food
        basePrice(entries, 50L,   Material.APPLE, Material.BREAD, Material.WHEAT,
          Material.CARROT, Material.POTATO, Material.BAKED_POTATO,
          Material.POISONOUS_POTATO, Material.BEETROOT, Material.MELON_SLICE,
          Material.PUMPKIN_PIE, Material.COOKIE, Material.CAKE,
          Material.SUGAR, Material.COCOA_BEANS);
        basePrice(entries, 100L,  Material.COOKED_BEEF, Material.COOKED_PORKCHOP,
          Material.COOKED_MUTTON, Material.COOKED_CHICKEN, Material.COOKED_RABBIT,
          Material.COOKED_SALMON, Material.COOKED_COD, Material.RABBIT_STEW,
          Material.MUSHROOM_STEW, Material.BEETROOT_SOUP, Material.SUSPICIOUS_STEW);
        basePrice(entries, 50L,   Material.BEEF, Material.PORKCHOP, Material.MUTTON,
          Material.CHICKEN, Material.RABBIT, Material.SALMON, Material.COD,
          Material.TROPICAL_FISH, Material.PUFFERFISH,
          Material.ROTTEN_FLESH, Material.SPIDER_EYE);
        basePrice(entries, 200L,  Material.GOLDEN_APPLE, Material.HONEY_BOTTLE, Material.MILK_BUCKET);
        basePrice(entries, 5000L, Material.ENCHANTED_GOLDEN_APPLE);
        basePrice(entries, 500L,  Material.POTION, Material.SPLASH_POTION, Material.LINGERING_POTION);
        basePrice(entries, 1000L, Material.EXPERIENCE_BOTTLE);

        // Tier 9 — crafted items
        basePrice(entries, 100L, Material.STICK, Material.STRING, Material.FEATHER,
          Material.GUNPOWDER, Material.FLINT, Material.BONE, Material.INK_SAC,
          Material.GLOW_INK_SAC, Material.PAPER, Material.BOOK, Material.LEATHER,
          Material.RABBIT_HIDE, Material.WHEAT_SEEDS, Material.PUMPKIN_SEEDS,
          Material.MELON_SEEDS, Material.BEETROOT_SEEDS,
          Material.TORCHFLOWER_SEEDS, Material.PITCHER_POD);
        // SPIDER_EYE was already set to 50 among the raw foods, and this later call leaves it at
        // 200.
        basePrice(entries, 200L, Material.IRON_INGOT, Material.IRON_NUGGET, Material.GOLD_INGOT,
          Material.GOLD_NUGGET, Material.COPPER_INGOT,
          Material.COAL, Material.CHARCOAL, Material.QUARTZ, Material.CLAY_BALL,
          Material.BRICK, Material.NETHER_BRICK, Material.BLAZE_ROD,
          Material.BLAZE_POWDER, Material.MAGMA_CREAM, Material.SLIME_BALL,
          Material.GHAST_TEAR, Material.SPIDER_EYE, Material.FERMENTED_SPIDER_EYE,
          Material.ENDER_PEARL, Material.ENDER_EYE, Material.PRISMARINE_SHARD,
          Material.PRISMARINE_CRYSTALS, Material.RABBIT_FOOT, Material.NETHER_STAR);
        basePrice(entries, 5000L, Material.DIAMOND, Material.EMERALD);
        basePrice(entries, 2000L, Material.LAPIS_LAZULI, Material.REDSTONE,
          Material.GLOWSTONE_DUST, Material.AMETHYST_SHARD);
        basePrice(entries, 30000L, Material.NETHERITE_SCRAP, Material.NETHERITE_INGOT);
        basePrice(entries, 3000L, Material.ECHO_SHARD, Material.DISC_FRAGMENT_5);
        basePrice(entries, 1500L, Material.RAW_IRON, Material.RAW_GOLD, Material.RAW_COPPER);
        basePrice(entries, 10000L, Material.DRAGON_BREATH, Material.SHULKER_SHELL,
          Material.PHANTOM_MEMBRANE);
        // NETHER_STAR was already priced at 200 in the crafted-items list, and this later call
        // leaves it at 50,000.
        basePrice(entries, 50000L, Material.NETHER_STAR, Material.HEART_OF_THE_SEA);

        // Tier 10 — books & enchanted
        basePrice(entries, 200L,  Material.BOOK, Material.WRITTEN_BOOK,
          Material.WRITABLE_BOOK, Material.KNOWLEDGE_BOOK);
        // BOOK was named in the crafted-items list and again just above. Both calls give it 200,
        // so it keeps that price.
        basePrice(entries, 2000L, Material.ENCHANTED_BOOK, Material.BOOKSHELF);
        basePrice(entries, 500L,  Material.MAP, Material.FILLED_MAP, Material.BUNDLE);
        basePrice(entries, 2000L, Material.MUSIC_DISC_13, Material.MUSIC_DISC_CAT,
          Material.MUSIC_DISC_BLOCKS, Material.MUSIC_DISC_CHIRP,
          Material.MUSIC_DISC_FAR, Material.MUSIC_DISC_MALL,
          Material.MUSIC_DISC_MELLOHI, Material.MUSIC_DISC_STAL,
          Material.MUSIC_DISC_STRAD, Material.MUSIC_DISC_WARD,
          Material.MUSIC_DISC_11, Material.MUSIC_DISC_WAIT,
          Material.MUSIC_DISC_OTHERSIDE, Material.MUSIC_DISC_RELIC,
          Material.MUSIC_DISC_5, Material.MUSIC_DISC_PIGSTEP,
          Material.MUSIC_DISC_CREATOR, Material.MUSIC_DISC_CREATOR_MUSIC_BOX,
          Material.MUSIC_DISC_PRECIPICE);

        // Tier 11 — spawn eggs
        basePrice(entries, 500L,  Material.CHICKEN_SPAWN_EGG, Material.COW_SPAWN_EGG,
          Material.PIG_SPAWN_EGG, Material.SHEEP_SPAWN_EGG, Material.RABBIT_SPAWN_EGG,
          Material.HORSE_SPAWN_EGG, Material.DONKEY_SPAWN_EGG,
          Material.MULE_SPAWN_EGG, Material.WOLF_SPAWN_EGG,
          Material.CAT_SPAWN_EGG, Material.OCELOT_SPAWN_EGG,
          Material.PARROT_SPAWN_EGG, Material.FROG_SPAWN_EGG,
          Material.AXOLOTL_SPAWN_EGG, Material.TURTLE_SPAWN_EGG,
          Material.COD_SPAWN_EGG, Material.SALMON_SPAWN_EGG,
          Material.PUFFERFISH_SPAWN_EGG, Material.TROPICAL_FISH_SPAWN_EGG,
          Material.SQUID_SPAWN_EGG, Material.GLOW_SQUID_SPAWN_EGG,
          Material.BAT_SPAWN_EGG, Material.BEE_SPAWN_EGG,
          Material.FOX_SPAWN_EGG, Material.PANDA_SPAWN_EGG,
          Material.POLAR_BEAR_SPAWN_EGG, Material.STRIDER_SPAWN_EGG,
          Material.HOGLIN_SPAWN_EGG, Material.PIGLIN_SPAWN_EGG,
          Material.GOAT_SPAWN_EGG, Material.ALLAY_SPAWN_EGG,
          Material.CAMEL_SPAWN_EGG, Material.SNIFFER_SPAWN_EGG,
          Material.ARMADILLO_SPAWN_EGG, Material.BREEZE_SPAWN_EGG);
        basePrice(entries, 1500L, Material.ZOMBIE_SPAWN_EGG, Material.SKELETON_SPAWN_EGG,
          Material.CREEPER_SPAWN_EGG, Material.SPIDER_SPAWN_EGG,
          Material.CAVE_SPIDER_SPAWN_EGG, Material.ENDERMAN_SPAWN_EGG,
          Material.BLAZE_SPAWN_EGG, Material.GHAST_SPAWN_EGG,
          Material.WITCH_SPAWN_EGG, Material.SLIME_SPAWN_EGG,
          Material.MAGMA_CUBE_SPAWN_EGG, Material.PHANTOM_SPAWN_EGG,
          Material.DROWNED_SPAWN_EGG, Material.HUSK_SPAWN_EGG,
          Material.STRAY_SPAWN_EGG, Material.PILLAGER_SPAWN_EGG,
          Material.RAVAGER_SPAWN_EGG, Material.VINDICATOR_SPAWN_EGG,
          Material.EVOKER_SPAWN_EGG, Material.VEX_SPAWN_EGG,
          Material.SHULKER_SPAWN_EGG, Material.GUARDIAN_SPAWN_EGG,
          Material.ELDER_GUARDIAN_SPAWN_EGG, Material.SILVERFISH_SPAWN_EGG,
          Material.ENDERMITE_SPAWN_EGG, Material.ZOMBIFIED_PIGLIN_SPAWN_EGG,
          Material.PIGLIN_BRUTE_SPAWN_EGG, Material.ZOGLIN_SPAWN_EGG,
          Material.ZOMBIE_VILLAGER_SPAWN_EGG, Material.WARDEN_SPAWN_EGG,
          Material.BOGGED_SPAWN_EGG, Material.CREAKING_SPAWN_EGG);
        basePrice(entries, 10000L, Material.WITHER_SKELETON_SPAWN_EGG, Material.ENDER_DRAGON_SPAWN_EGG);

        // BASE is never written after this point. prices is only refilled from it or updated at
        // keys it already has, so BASE.get on any key of prices always finds a value.
        BASE = entries;
    }

    /**
     * Later calls overwrite earlier ones, so the last basePrice() that names a material sets its price.
     * Reordering tiers changes prices for the materials listed twice.
     */
    private static void basePrice(Map<Material, Long> map, long price, Material... mats) {
        for (Material m : mats) map.put(m, price);
    }

    // ── State ─────────────────────────────────────────────────────────────────
    private final Map<Material, Long> prices  = new LinkedHashMap<>();
    /**
     * Keyed by player UUID rather than Player, so a balance survives a rejoin. It is wiped only by
     * start or reset.
     */
    private final Map<UUID, Long>     balance = new HashMap<>();

    /**
     * Gates onDrop, so a drop that arrives after stop sells nothing even if the listener is still
     * registered.
     */
    private boolean   active      = false;
    /**
     * The one-second market task. stop cancels it and sets it back to null.
     */
    private BukkitTask marketTask;
    private BukkitTask actionBarTask;
    /**
     * Shared by tick, the boss bar, and the "Next flip" line in showPrices.
     */
    private int        secondsLeft = 60;   // 1 real minute per market flip
    /**
     * Created once in onEnable and reused across games; start and stop only change its players,
     * title and progress.
     */
    private BossBar    hud;
    /**
     * Shared by all players, so each milestone is announced only once per game, for whoever
     * reaches it first.
     */
    private final Set<Long> milestonesDone = new HashSet<>();

    @Override
    public void onEnable() {
        // Filling prices here lets /stock prices show base prices before any game has started.
        prices.putAll(BASE);
        hud = getServer().createBossBar("§eBlock Market — Not started",
                BarColor.YELLOW, BarStyle.SOLID);

        // A single executor handles every subcommand. Matching is case-insensitive because args[0]
        // is lowercased before the switch.
        getCommand("stock").setExecutor((sender, cmd, label, args) -> {
            if (args.length < 1) { sender.sendMessage("§7Usage: /stock <start|stop|reset|prices|threshold>"); return true; }
            switch (args[0].toLowerCase()) {
                case "start"  -> start();
                case "stop"   -> stop();
                case "reset"  -> reset();
                // Only a player can view prices. From the console this subcommand does nothing and
                // sends no message.
                case "prices" -> { if (sender instanceof Player p) showPrices(p); }
                case "threshold" -> {
                    // With no value given, the subcommand reports the current goal instead of
                    // changing it.
                    if (args.length < 2) { sender.sendMessage("§eCurrent threshold: §a$" + FMT.format(goal)); return true; }
                    try {
                        long newGoal = Long.parseLong(args[1]);
                        // Zero and negative numbers are rejected, which keeps goal positive for
                        // the division in tickActionBar.
                        if (newGoal <= 0) { sender.sendMessage("§cThreshold must be greater than 0."); return true; }
                        // Takes effect at once. A player already at or above the new goal wins on
                        // their next sale, not right away.
                        goal = newGoal;
                        sender.sendMessage("§aThreshold set to $" + FMT.format(goal));
                    } catch (NumberFormatException e) {
                        // Decimals, commas and values beyond the long range all fail parseLong and
                        // land here.
                        sender.sendMessage("§cInvalid number: " + args[1]);
                    }
                }
                default -> sender.sendMessage("§7Usage: /stock <start|stop|reset|prices|threshold>");
            }
            // Returning true in every case stops Bukkit from printing the command's usage text
            // from plugin.yml.
            return true;
        });
    }

    @Override
    public void onDisable() {
        // Cancels the market task and detaches all players from the boss bar when the plugin shuts
        // down.
        if (marketTask != null) marketTask.cancel();
        hud.removeAll();
    }

    // ── Control ───────────────────────────────────────────────────────────────
    private void start() {
        getServer().broadcastMessage("§7Thank you for watching §bBrightquill§7!");
        getServer().getOnlinePlayers().forEach(p ->
            p.sendTitle("§bBrightquill", "§7Thank you for watching!", 10, 60, 20));
        // A restart first stops the running game, so its tasks are cancelled and the listener
        // unregistered before being added again. Without this, ticks and sells would run twice.
        if (active) stop();
        active = true;
        // Each start begins a fresh game: empty balances, base prices, a full 60-second countdown
        // and no milestones yet.
        balance.clear();
        prices.putAll(BASE);
        secondsLeft = 60;
        milestonesDone.clear();

        // Sales work only while the game runs, because the listener is registered here and removed
        // in stop.
        getServer().getPluginManager().registerEvents(this, this);
        // A period of 20 ticks is one second at the normal server rate, so secondsLeft counts real
        // seconds. A delay of 0 runs the first tick at once, taking the timer straight to 59.
        marketTask     = getServer().getScheduler().runTaskTimer(this, this::tick, 0L, 20L);
        // Runs every 10 ticks (half a second) so the balance bar catches up quickly after a sale.
        actionBarTask  = getServer().getScheduler().runTaskTimer(this, this::tickActionBar, 0L, 10L);
        getServer().getOnlinePlayers().forEach(hud::addPlayer);

        broadcast("§6§l📈 BLOCK MARKET OPEN! §r§7Drop blocks to sell. Prices flip every §e60s§7!");
        broadcast("§7Goal: §e§l$" + FMT.format(goal) + "  §8| /stock prices §8to check market");
        getServer().getOnlinePlayers().forEach(p -> {
            p.sendTitle("§6§l📈 BLOCK MARKET", "§eDrop blocks to sell!", 5, 60, 20);
            p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1.2f);
        });
    }

    /**
     * Called by the stop command, by start before a restart, and by triggerWin. It broadcasts
     * "closed" every time.
     */
    private void stop() {
        active = false;
        // The cast selects the Plugin overload, which removes every listener this plugin
        // registered rather than just this one object.
        HandlerList.unregisterAll((JavaPlugin) this);
        if (marketTask    != null) { marketTask.cancel();    marketTask    = null; }
        if (actionBarTask != null) { actionBarTask.cancel(); actionBarTask = null; }
        // The boss bar keeps its players, so it stays on screen with a stopped title and an empty
        // bar.
        hud.setTitle("§eBlock Market — Stopped");
        hud.setProgress(0);
        broadcast("§7Block Market closed.");
    }

    /**
     * Leaves active, the tasks and the listener as they are, so a running game continues from a
     * fresh state. The boss bar shows the new 60 only on the next tick.
     */
    private void reset() {
        balance.clear();
        prices.putAll(BASE);
        secondsLeft = 60;
        milestonesDone.clear();
        broadcast("§7Market reset.");
    }

    // ── Real-time HUD ────────────────────────────────────────────────────────
    private void tick() {
        // Starting from 60, the 60th call brings it to 0, which triggers a flip and resets the
        // timer. The HUD then shows a full bar at 60s.
        secondsLeft--;
        if (secondsLeft <= 0) {
            flipMarket();
            secondsLeft = 60;
        }
        // The HUD and the item lore both refresh after any flip, so they always show the prices
        // just set.
        updateHUD();
        updateItemLore();
    }

    private void tickActionBar() {
        for (Player p : getServer().getOnlinePlayers()) {
            long bal = balance.getOrDefault(p.getUniqueId(), 0L);
            // goal is kept above 0 by the threshold command, so this never divides by zero. For
            // example, a balance of 350,000 against 1,000,000 gives 0.35, which truncates to 3
            // green segments out of 10.
            double pct = Math.min(1.0, (double) bal / goal);
            // Truncation means a segment only fills once its full tenth is reached: 0.99 still
            // shows 9 of 10.
            int filled = (int)(pct * 10);
            // Always 10 segments in total, green for the part reached and dark gray for the rest.
            String bar = "§a" + "█".repeat(filled) + "§8" + "█".repeat(10 - filled);
            p.sendActionBar(Component.text("§e$" + compactNum(bal) + " " + bar + " §7$1M"));
        }
    }

    /**
     * Runs once a second and rewrites the lore on every stack in every online player's inventory,
     * so the shown price follows each flip.
     */
    private void updateItemLore() {
        for (Player p : getServer().getOnlinePlayers()) {
            for (ItemStack item : p.getInventory().getContents()) {
                if (item == null) continue;
                // Every non-air material is in prices, so only empty slots are skipped by the null
                // checks here.
                Long price = prices.get(item.getType());
                if (price == null) continue;
                ItemMeta meta = item.getItemMeta();
                if (meta == null) continue;
                // For example, a stack of 64 at 2,000 each gives 128,000, shown as "$2K each" and
                // "$128K total (x64)".
                long total = price * item.getAmount();
                List<Component> lore = new ArrayList<>();
                lore.add(Component.text("§e$" + compactNum(price) + " §7each"));
                // A single item gets only the "each" line, since its total would be the same
                // number.
                if (item.getAmount() > 1)
                    lore.add(Component.text("§a$" + compactNum(total) + " §7total (x" + item.getAmount() + ")"));
                // Replaces the whole lore, so any earlier lore on the item is lost.
                meta.lore(lore);
                item.setItemMeta(meta);
            }
        }
    }

    /**
     * Runs once every 60 seconds from tick. Reversion happens first, so a category picked in this
     * flip is priced from its base, not from last minute's price.
     */
    private void flipMarket() {
        // Revert all prices partway to base
        for (Material m : prices.keySet()) {
            // Keys come from prices, which all exist in BASE, so neither lookup here returns null.
            long cur  = prices.get(m);
            long base = BASE.get(m);
            // Moves 70% of the way back to base. For example, a price of 10,000 with base 2,000
            // gives 3,000 + 1,400 = 4,400. The max keeps every price at least 1.
            prices.put(m, Math.max(1, (long)(cur * 0.3 + base * 0.7)));
        }

        // Pick 1-3 surges and 1-3 crashes
        List<String> catNames = new ArrayList<>(CATEGORIES.keySet());
        // The shuffle picks which categories move. Surges take names from the front of the list
        // and crashes from just after them, so one category is never picked for both.
        Collections.shuffle(catNames);

        // One to three surges and, on its own draw, one to three crashes. With far more categories
        // than six, both lists always fill.
        int surgeCount = 1 + RANDOM.nextInt(3);
        int crashCount = 1 + RANDOM.nextInt(3);
        Set<String> used = new HashSet<>();

        List<String> surgeLines = new ArrayList<>();
        List<String> crashLines = new ArrayList<>();

        // Surge and crash prices are set from BASE, not from the current price, so one flip never
        // compounds on another.
        for (int i = 0; i < catNames.size() && surgeLines.size() < surgeCount; i++) {
            String cat = catNames.get(i);
            if (used.contains(cat)) continue;
            used.add(cat);
            // 40% chance of a massive 11-51x surge, otherwise 2-6x
            double mult = RANDOM.nextDouble() < 0.4
                ? 11.0 + RANDOM.nextDouble() * 40.0
                : 2.0 + RANDOM.nextDouble() * 4.0;
            // The percent shown is the rise over base: a multiplier of 2.5 shows +150%, and 11.0
            // shows +1000%.
            long pct = (long) ((mult - 1) * 100);
            // A material in two chosen categories keeps the price from whichever is processed
            // last. Crashes run after surges, so a crash wins over a surge.
            for (Material m : CATEGORIES.get(cat))
                if (prices.containsKey(m))
                    prices.put(m, Math.max(1, (long)(BASE.get(m) * mult)));
            surgeLines.add("§a§l" + cat + " §a+" + pct + "%");
        }

        // Starting at index surgeCount skips the categories the surge loop just took.
        for (int i = surgeCount; i < catNames.size() && crashLines.size() < crashCount; i++) {
            String cat = catNames.get(i);
            if (used.contains(cat)) continue;
            used.add(cat);
            // For example, a multiplier of 0.25 turns a base of 8,000 into 2,000 and is shown as
            // -75%.
            double mult = 0.1 + RANDOM.nextDouble() * 0.3;  // crash to 10-40%
            // The percent shown is the drop from base, (1 - mult) * 100.
            long pct    = (long)((1 - mult) * 100);
            for (Material m : CATEGORIES.get(cat))
                if (prices.containsKey(m))
                    prices.put(m, Math.max(1, (long)(BASE.get(m) * mult)));
            crashLines.add("§c§l" + cat + " §c-" + pct + "%");
        }

        // Broadcast to all players
        for (String line : surgeLines)
            broadcast("§6§l📈 §r" + line + " §7blocks are SURGING!");
        for (String line : crashLines)
            broadcast("§4§l📉 §r" + line + " §7blocks CRASHED!");

        // A high-pitched bell plays when surges are at least as many as crashes, a low one
        // otherwise.
        boolean bull = surgeLines.size() >= crashLines.size();
        getServer().getOnlinePlayers().forEach(p -> {
            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 1f, bull ? 1.5f : 0.5f);
            // Each player's title shows the first surge line, or the first crash line when there
            // were no surges.
            String title = surgeLines.isEmpty() ? crashLines.get(0) : surgeLines.get(0);
            p.sendTitle("§6§l📈 MARKET FLIP!", title, 5, 60, 20);
        });
    }

    // ── Sell on drop ──────────────────────────────────────────────────────────
    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        // Drops while the market is closed go through as normal drops.
        if (!active) return;
        Player p   = event.getPlayer();
        Material mat = event.getItemDrop().getItemStack().getType();
        // A null price would mean a material outside prices, and such a drop is left alone.
        Long price = prices.get(mat);
        if (price == null) return;

        int qty    = event.getItemDrop().getItemStack().getAmount();
        // The whole dropped stack sells at the current price. For example, 32 at 6,000 earns
        // 192,000.
        long earned = price * qty;

        // Removing the dropped entity takes the item out of the world, so the sold stack cannot be
        // picked up again.
        event.getItemDrop().remove();
        // Adds to any existing balance, starting from zero for a new player, and returns the new
        // total for the checks below.
        long newBal = balance.merge(p.getUniqueId(), earned, Long::sum);

        p.sendTitle("§a§l+$" + compactNum(earned),
            "§f" + shortName(mat) + (qty > 1 ? " §7x" + qty : ""), 0, 40, 10);
        p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.5f, 1.4f);

        // Milestones are checked before the win, so a sale that crosses both still announces the
        // milestones first.
        checkMilestone(p, newBal);
        if (newBal >= goal) triggerWin(p);
    }

    /**
     * Registered along with onDrop but has no body, so breaking blocks does nothing for the
     * market.
     */
    @EventHandler
    public void onBreak(BlockBreakEvent event) {
    }

    // ── HUD ───────────────────────────────────────────────────────────────────
    private void updateHUD() {
        // Re-adds every online player each second, so players who join mid-game also see the bar.
        getServer().getOnlinePlayers().forEach(hud::addPlayer);

        // 45 seconds left gives 0.75. The max keeps the progress from going below zero.
        double pct = Math.max(0, secondsLeft / 60.0);
        hud.setProgress(pct);

        // In the last 10 seconds the title turns into a red warning with the exact count.
        String timer = secondsLeft <= 10
            ? "§c§l⚠ PRICES FLIP IN " + secondsLeft + "s ⚠"
            : "§eNext price flip: §f" + secondsLeft + "s";
        hud.setTitle(timer);

        // Green above 30 seconds, yellow from 30 down to 11, red for 10 and below.
        hud.setColor(secondsLeft <= 10 ? BarColor.RED
                     : secondsLeft <= 30 ? BarColor.YELLOW : BarColor.GREEN);
    }

    // ── Price display ─────────────────────────────────────────────────────────
    private void showPrices(Player p) {
        p.sendMessage("§6§l=== TOP 10 BLOCK PRICES ===");
        // Sorts by current price, high to low, so a category that surged can push ores out of the
        // top ten.
        prices.entrySet().stream()
              .sorted(Map.Entry.<Material, Long>comparingByValue().reversed())
              .limit(10)
              .forEach(e -> {
                  // The trend and percent compare with base, not with the price before the last
                  // flip.
                  long base  = BASE.get(e.getKey());
                  long curr  = e.getValue();
                  String trend = curr > base ? "§a▲" : curr < base ? "§c▼" : "§7─";
                  // For example, base 2,000 and current 3,000 give +50%. A negative change already
                  // carries its minus sign, which is why the crash form adds no sign of its own.
                  long pct   = base == 0 ? 0 : (long)(((double)(curr - base) / base) * 100);
                  String change = curr > base ? "§a(+" + pct + "%)"
                                : curr < base ? "§c(" + pct + "%)" : "";
                  p.sendMessage("  " + trend + " §f" + shortName(e.getKey()) +
                                " §e$" + compactNum(curr) + " " + change);
              });
        p.sendMessage("§7Next flip: §e" + secondsLeft + "s  §8| /stock prices to refresh");
    }

    /**
     * Called after every sale with the seller's new balance.
     */
    private void checkMilestone(Player p, long bal) {
        for (long ms : new long[]{10_000, 50_000, 100_000, 250_000, 500_000, 750_000}) {
            // Set.add returns false when the milestone is already taken, so a milestone announces
            // only once per game. A jump from 0 to 60,000 announces both 10K and 50K in the same
            // sale.
            if (bal >= ms && milestonesDone.add(ms)) {
                broadcast("§6§l★ " + p.getName() + " hit §e$" + compactNum(ms) + "§6§l on the block market!");
                p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
            }
        }
    }

    /**
     * Stopping first cancels the tasks and the listener, so no more sales or flips happen after a
     * win. Balances remain until the next start or reset.
     */
    private void triggerWin(Player winner) {
        stop();
        broadcast("§6§l★★★ " + winner.getName() + " IS A BLOCK MARKET MILLIONAIRE! ★★★");
        getServer().getOnlinePlayers().forEach(p -> {
            // Only the winner gets the title, while every online player hears the sound.
            if (p.equals(winner))
                p.sendTitle("§6§l💰 MILLIONAIRE!", "§e$" + FMT.format(goal) + " from the block market!", 5, 120, 30);
            p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 2f, 0.8f);
        });
    }

    /**
     * Splits the enum name on underscores and capitalises each word. DEEPSLATE_DIAMOND_ORE becomes
     * "Deepslate Diamond Ore", and MUSIC_DISC_13 becomes "Music Disc 13", since uppercasing a
     * digit leaves it unchanged.
     */
    private String shortName(Material m) {
        StringBuilder sb = new StringBuilder();
        for (String w : m.name().split("_")) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1).toLowerCase());
        }
        return sb.toString();
    }

    /**
     * Shortens large amounts for titles, lore and the action bar.
     */
    private String compactNum(long n) {
        // One decimal for millions: 1,234,567 becomes "1.2M".
        if (n >= 1_000_000) return String.format("%.1fM", n / 1_000_000.0);
        // Thousands show no decimals: 12,400 becomes "12K". Amounts below 1,000 print as they are.
        if (n >= 1_000)     return String.format("%.0fK", n / 1_000.0);
        return String.valueOf(n);
    }

    /**
     * Sends to every online player and to the console.
     */
    private void broadcast(String msg) { getServer().broadcastMessage(msg); }
}
