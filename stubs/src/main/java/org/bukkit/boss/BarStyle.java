// Stand-in for the Bukkit/Paper API: boss bar styles.
package org.bukkit.boss;

public enum BarStyle {
    SOLID
}
