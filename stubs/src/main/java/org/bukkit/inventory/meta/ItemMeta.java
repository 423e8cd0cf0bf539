// Stand-in for the Bukkit/Paper API: an item's data, here its lore.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

public class ItemMeta {
    private List<Component> lore;

    public List<Component> lore() { return lore; }

    public void lore(List<Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
}
