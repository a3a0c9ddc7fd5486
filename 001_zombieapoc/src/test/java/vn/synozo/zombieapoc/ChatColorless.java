package vn.synozo.zombieapoc;

import org.bukkit.ChatColor;

/** What a player reads of a coloured message: the text without its colour codes. */
final class ChatColorless {
    private ChatColorless() {
    }

    static String of(String message) {
        return ChatColor.stripColor(message);
    }
}
