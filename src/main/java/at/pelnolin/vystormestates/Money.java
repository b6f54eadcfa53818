package at.pelnolin.vystormestates;

import java.util.Locale;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Payments through the Vault economy that is registered with the server. */
final class Money {
    private final Economy economy;

    private Money(Economy economy) {
        this.economy = economy;
    }

    /**
     * The registered economy, or null while there is none. Without Vault installed its classes are
     * missing too, which also means no economy: free plots keep working.
     */
    static Money find(Plugin plugin) {
        try {
            RegisteredServiceProvider<Economy> registration =
                    plugin.getServer().getServicesManager().getRegistration(Economy.class);
            return registration == null ? null : new Money(registration.getProvider());
        } catch (NoClassDefFoundError noVault) {
            return null;
        }
    }

    /** An amount without unit, two decimals and a dot in every locale (log lines, percentages). */
    static String plain(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    /** The amount with the provider's own unit. */
    String format(double amount) {
        return economy.format(amount);
    }

    boolean has(OfflinePlayer player, double amount) {
        return economy.has(player, amount);
    }

    /** False when the provider refused the withdrawal. */
    boolean withdraw(OfflinePlayer player, double amount) {
        return economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    /** False when the provider refused the deposit. */
    boolean deposit(OfflinePlayer player, double amount) {
        return economy.depositPlayer(player, amount).transactionSuccess();
    }
}
