// Stand-in for the Bukkit/Paper API: a dropped item lying in the world until it is removed.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class Item {
    private final ItemStack stack;
    private boolean dead;

    public Item(ItemStack stack) { this.stack = stack; }

    public ItemStack getItemStack() { return stack; }

    public void remove() { dead = true; }

    public boolean isDead() { return dead; }
}
