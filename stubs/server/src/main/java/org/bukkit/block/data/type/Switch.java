// Stand-in for Bukkit's Switch block data: levers and buttons.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Powerable;

public interface Switch extends Powerable {}
