// Stand-in for the Bukkit/Paper API: a stack of one material. As in Bukkit, getItemMeta returns a
// copy, which only setItemMeta writes back.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private final int amount;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public ItemMeta getItemMeta() { return copy(meta); }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = copy(meta);
        return true;
    }

    private static ItemMeta copy(ItemMeta meta) {
        ItemMeta copy = new ItemMeta();
        copy.lore(meta.lore());
        return copy;
    }
}
