// Stand-in for the Bukkit/Paper API: boss bar colours.
package org.bukkit.boss;

public enum BarColor {
    GREEN, RED, YELLOW
}
