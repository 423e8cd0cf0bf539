// Stand-in for the Bukkit/Paper API: a player breaks a block (the stand-in server has no blocks).
package org.bukkit.event.block;

public class BlockBreakEvent {
}
