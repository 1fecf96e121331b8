// Stand-in for the Minecraft 1.8.8 server (CraftBukkit): a plain server that runs the plugin.
package org.bukkit.craftbukkit.v1_8_R3;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Calls @EventHandler methods by priority, then in the order they were registered. As in Bukkit,
 * each event class has a handler list of its own, except the two below, which share their parent's.
 */
public class CraftPluginManager implements PluginManager {
    private static final Map<Class<?>, Class<?>> SHARED_LISTS = new HashMap<>();

    static {
        SHARED_LISTS.put(EntityDamageByEntityEvent.class, EntityDamageEvent.class);
        SHARED_LISTS.put(PlayerDeathEvent.class, EntityDeathEvent.class);
    }

    private final CraftServer server;
    private final List<Handler> handlers = new ArrayList<>();

    CraftPluginManager(CraftServer server) {
        this.server = server;
    }

    private static final class Handler {
        final Listener listener;
        final Method method;
        final Class<?> eventClass;
        final EventHandler annotation;
        final Plugin plugin;

        Handler(Listener listener, Method method, EventHandler annotation, Plugin plugin) {
            this.listener = listener;
            this.method = method;
            this.eventClass = method.getParameterTypes()[0];
            this.annotation = annotation;
            this.plugin = plugin;
        }
    }

    private static Class<?> handlerList(Class<?> eventClass) {
        Class<?> shared = SHARED_LISTS.get(eventClass);
        return shared != null ? shared : eventClass;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>();
        // Private methods of superclasses are collected too, whereas Bukkit takes the listener's
        // public methods plus the declared ones of its own class only.
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                methods.add(method);
            }
        }
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            // A method with a wrong signature is skipped silently, where Bukkit logs it as
            // invalid; Bukkit also refuses listeners from a disabled plugin, which is never
            // checked here.
            if (annotation != null && method.getParameterTypes().length == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method, annotation, plugin));
            }
        }
        handlers.sort(Comparator.comparing(h -> h.annotation.priority()));
    }

    @Override
    public void callEvent(Event event) {
        Class<?> list = handlerList(event.getClass());
        for (Handler handler : new ArrayList<>(handlers)) {
            if (!handler.eventClass.isInstance(event) || handlerList(handler.eventClass) != list
                    || !handler.plugin.isEnabled()) {
                continue;
            }
            if (handler.annotation.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException error) {
                server.print("[log] SEVERE: Could not pass event " + event.getEventName() + " to " + handler.plugin.getName());
                server.printTrace(error.getCause());
            } catch (IllegalAccessException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin plugin : server.getPlugins()) {
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }
}
