// Stand-in for an economy plug-in behind Vault: provides Vault's Economy service from balances kept
// in memory, and adds the console lines `money NAME AMOUNT` and `balance NAME`.
package standin.vault;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import standin.server.Console;

public final class EconomyPlugin extends JavaPlugin {
    private final Coins coins = new Coins();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, coins, this, ServicePriority.Normal);
        Console.register("money", "money NAME AMOUNT   set a player's balance", words -> {
            if (words.size() != 2) return false;
            double amount;
            try {
                amount = Double.parseDouble(words.get(1).replace(',', '.'));
            } catch (NumberFormatException bad) {
                return false;
            }
            // Balances never go below 0, as a withdrawal above the balance is refused.
            if (!Coins.valid(amount)) return false;
            coins.set(Bukkit.getOfflinePlayer(words.get(0)), amount);
            Console.print(words.get(0) + " now has " + coins.format(amount) + ".");
            return true;
        });
        Console.register("balance", "balance NAME   print a player's balance", words -> {
            if (words.size() != 1) return false;
            OfflinePlayer player = Bukkit.getOfflinePlayer(words.get(0));
            Console.print(words.get(0) + " has " + coins.format(coins.balance(player)) + ".");
            return true;
        });
    }

    /**
     * The Economy service: one balance per player UUID, 0 for a player never paid. Synchronized, so
     * a check and its change are one step even when a payment comes from another thread.
     */
    static final class Coins implements Economy {
        private final Map<UUID, Double> balances = new HashMap<>();

        synchronized double balance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0);
        }

        synchronized void set(OfflinePlayer player, double amount) {
            balances.put(player.getUniqueId(), amount);
        }

        @Override
        public String format(double amount) {
            return String.format(Locale.ROOT, "%.2f %s", amount, amount == 1 ? "coin" : "coins");
        }

        @Override
        public boolean has(OfflinePlayer player, double amount) {
            return balance(player) >= amount;
        }

        @Override
        public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            double balance = balance(player);
            if (!valid(amount)) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Invalid amount");
            if (amount > balance) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
            set(player, balance - amount);
            return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
        }

        @Override
        public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            double balance = balance(player);
            if (!valid(amount)) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Invalid amount");
            // Like an economy's highest balance: a deposit the balance cannot hold is refused.
            if (!valid(balance + amount)) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Balance limit");
            set(player, balance + amount);
            return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
        }

        /** Negative, NaN and infinite amounts are refused. */
        static boolean valid(double amount) {
            return amount >= 0 && Double.isFinite(amount);
        }
    }
}
