// Stand-in for Bukkit's PluginManager: finds @EventHandler methods and calls them by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler info, Logger logger) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods, inherited ones included, are found here; Bukkit also registers the
        // listener class's own non-public @EventHandler methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                handlers.add(new Handler(listener, m, info, plugin.getLogger()));
            }
        }
        handlers.sort(Comparator.comparing(h -> h.info().priority()));
    }

    public void unregister(Listener listener) {
        handlers.removeIf(h -> h.listener() == listener);
    }

    /** LOWEST to MONITOR; a handler with ignoreCancelled skips a cancelled event; subclasses reach handlers of their supertypes. */
    public void callEvent(Event event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                h.logger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
                        + h.listener().getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
