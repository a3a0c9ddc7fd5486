// Stand-in for Bukkit's PluginCommand: a plugin.yml command with its executor and tab completer.
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /**
     * Skips Bukkit's permission test and the usage message sent when the executor returns false.
     */
    public boolean execute(CommandSender sender, String[] args) {
        return executor != null && executor.onCommand(sender, this, getName(), args);
    }

    public List<String> tabComplete(CommandSender sender, String[] args) {
        return completer == null ? null : completer.onTabComplete(sender, this, getName(), args);
    }
}
