// Stand-in for Bukkit's BookMeta: a written book's title, author and pages.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BookMeta extends ItemMeta {
    private String title, author;
    private List<String> pages = new ArrayList<>();

    public void setTitle(String title) { this.title = title; }
    public void setAuthor(String author) { this.author = author; }
    public void addPage(String... add) { pages.addAll(List.of(add)); }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && title == null && author == null && pages.isEmpty();
    }

    @Override
    public BookMeta clone() {
        BookMeta copy = (BookMeta) super.clone();
        copy.pages = new ArrayList<>(pages);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        // Author is left out of equality, unlike Bukkit's book meta.
        return super.equals(o) && Objects.equals(title, ((BookMeta) o).title) && pages.equals(((BookMeta) o).pages);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
