// Stand-in for Vault's Economy interface: the economy service an economy plug-in registers and
// Estates pays through. Only the members Estates calls, with Vault's signatures.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    /** The amount with the currency's unit, as players see it. */
    String format(double amount);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
