// Stand-in for Paper's BlockSupport: how much of a face a block can hold up.
package org.bukkit.block;

public enum BlockSupport { FULL, CENTER, RIGID }
