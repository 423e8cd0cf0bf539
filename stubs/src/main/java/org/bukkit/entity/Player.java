// Stand-in for the Bukkit/Paper API: an online player. Messages, titles and sounds sent to them are
// printed as "[NAME] ..." lines; the last action bar and the inventory stay for the console's look.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender {
    private final String name;
    private final Consumer<String> out;
    private final PlayerInventory inventory = new PlayerInventory();
    private Component actionBar;

    public Player(String name, Consumer<String> out) {
        this.name = name;
        this.out = out;
    }

    public String getName() { return name; }

    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)); }

    public Location getLocation() { return new Location(); }

    public PlayerInventory getInventory() { return inventory; }

    public Component getActionBar() { return actionBar; }

    public void sendActionBar(Component message) { actionBar = message; }

    @Override
    public void sendMessage(String message) { out.accept("[" + name + "] " + message); }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        out.accept("[" + name + "] title: " + title + " / " + subtitle);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        out.accept("[" + name + "] sound: " + sound);
    }
}
