// Stand-in for the Bukkit/Paper API: a boss bar keeps its title, progress, colour and players.
package org.bukkit.boss;

import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.entity.Player;

public class BossBar {
    private final Set<Player> players = new LinkedHashSet<>();
    private String title;
    private BarColor color;
    private double progress = 1.0;

    public BossBar(String title, BarColor color) {
        this.title = title;
        this.color = color;
    }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public BarColor getColor() { return color; }

    public void setColor(BarColor color) { this.color = color; }

    public double getProgress() { return progress; }

    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0");
        this.progress = progress;
    }

    public void addPlayer(Player player) { players.add(player); }

    public void removeAll() { players.clear(); }

    /**
     * This stub returns its live Set of players, whereas Bukkit's getPlayers returns a List.
     */
    public Set<Player> getPlayers() { return players; }
}
