// Stand-in for the Bukkit/Paper API: the sounds that DalneNix plays.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_BELL, ENTITY_EXPERIENCE_ORB_PICKUP, UI_TOAST_CHALLENGE_COMPLETE
}
