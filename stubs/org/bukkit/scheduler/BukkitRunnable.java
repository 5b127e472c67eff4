// Stand-in for the Bukkit API: the stand-in server runs its tasks each tick.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.StandInServer;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
	private long wait;
	private long period;
	private boolean cancelled;

	/**
	 * Scheduling twice is not refused here; Bukkit throws IllegalStateException for an already
	 * scheduled task.
	 */
	public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
		this.wait = delay;
		this.period = period;
		((StandInServer) Bukkit.getServer()).tasks.add(this);
		return new BukkitTask() {};
	}

	public void tick() {
		if (!isCancelled() && --wait <= 0) {
			wait = period;
			run();
		}
	}

	public synchronized void cancel() throws IllegalStateException {
		cancelled = true;
	}

	public synchronized boolean isCancelled() {
		return cancelled;
	}
}
