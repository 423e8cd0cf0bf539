// Stand-in for the Bukkit/Paper API: the stacks a player carries.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class PlayerInventory {
    private final List<ItemStack> items = new ArrayList<>();

    public void addItem(ItemStack item) { items.add(item); }

    public ItemStack[] getContents() { return items.toArray(new ItemStack[0]); }
}
