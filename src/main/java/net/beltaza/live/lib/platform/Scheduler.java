package net.beltaza.live.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Tasks on the server's scheduler.
 */
public final class Scheduler {

    private Scheduler() {
    }

    /** A scheduled task that can be stopped. */
    public interface Task {
        void cancel();
    }

    /** A task repeated every periodTicks, the first run after delayTicks. */
    public static Task timer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks)::cancel;
    }

    /** Runs a task for the entity: at once on the server thread, else handed to the server's scheduler. */
    public static void atEntity(Plugin plugin, Entity entity, Runnable task) {
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }
}
