// Stand-in for the Vault economy API: in-memory accounts, opened by a deposit; balance changes are printed.
package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;

public class Economy {

    private final Map<Player, Double> balances = new HashMap<>();

    public boolean hasAccount(Player player) {
        return balances.containsKey(player);
    }

    public double getBalance(Player player) {
        return balances.getOrDefault(player, 0.0);
    }

    public void withdrawPlayer(Player player, double amount) {
        depositPlayer(player, -amount);
    }

    public void depositPlayer(Player player, double amount) {
        balances.merge(player, amount, Double::sum);
        System.out.println("* " + player.getName() + "'s balance: " + balances.get(player));
    }
}
