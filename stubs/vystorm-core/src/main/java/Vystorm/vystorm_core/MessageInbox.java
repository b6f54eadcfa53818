// Stand-in for vystorm_core's message inbox: texts for players who are offline, kept in the
// core's inbox.yml and delivered when the player next joins.
package Vystorm.vystorm_core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.lang.LangInterface;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class MessageInbox {
    private final CorePlugin core;
    private final File file;
    private final YamlConfiguration stored;

    MessageInbox(CorePlugin core) {
        this.core = core;
        this.file = new File(core.getDataFolder(), "inbox.yml");
        this.stored = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * The text is resolved now through the sending plug-in's lang (its placeholders may be
     * components that cannot be stored) and kept as MiniMessage text.
     */
    public synchronized void send(Plugin plugin, UUID player, String key, Object... placeholders) {
        Lang lang = LangInterface.of(plugin);
        Component text = lang == null ? Component.text(key) : lang.component(null, key, placeholders);
        List<String> messages = new ArrayList<>(stored.getStringList(player.toString()));
        messages.add(MiniMessage.miniMessage().serialize(text));
        stored.set(player.toString(), messages);
        save();
    }

    synchronized List<String> pending(UUID player) { return stored.getStringList(player.toString()); }

    /** On join: every stored message, then the inbox is empty. */
    synchronized void deliver(Player player) {
        List<String> messages = pending(player.getUniqueId());
        if (messages.isEmpty()) return;
        Screens.tell(player, "Inbox (" + messages.size() + "):");
        for (String message : messages)
            player.sendMessage(Component.text("✉ ").append(MiniMessage.miniMessage().deserialize(message)));
        stored.set(player.getUniqueId().toString(), null);
        save();
    }

    private void save() {
        try {
            core.api().data().files().write(file.toPath(), stored);
        } catch (IOException failure) {
            core.getLogger().log(Level.WARNING, "Could not save inbox.yml", failure);
        }
    }
}
