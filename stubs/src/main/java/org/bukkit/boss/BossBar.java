// Stand-in for Bukkit's BossBar: title, colour, progress and the players who see it.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBar {
    private String title;
    private BarColor color;
    private double progress = 1.0;
    private boolean visible = true;
    private final List<Player> players = new ArrayList<>();

    /**
     * The style is ignored, where Bukkit's bar keeps and reports it.
     */
    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public BarColor getColor() { return color; }
    public void setColor(BarColor color) { this.color = color; }
    public double getProgress() { return progress; }
    /**
     * No 0 to 1 range check, unlike Bukkit, which throws outside it.
     */
    public void setProgress(double progress) { this.progress = progress; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public List<Player> getPlayers() { return new ArrayList<>(players); }
    public void removePlayer(Player p) {
        players.remove(p);
        p.bossBars.remove(this);
    }

    public void removeAll() {
        for (Player p : getPlayers()) removePlayer(p);
    }

    public void addPlayer(Player p) {
        if (!players.contains(p)) {
            players.add(p);
            p.bossBars.add(this);
        }
    }
}
