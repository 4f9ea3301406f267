// Stand-in for the Bukkit API (pre-1.13): runs a plugin's task on a thread of its own, or hands it to the stand-in
// server's main thread, which runs it at its next tick.
package org.bukkit.scheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private final Queue<Thread> async = new ConcurrentLinkedQueue<Thread>();
	private final Queue<Runnable> sync = new ConcurrentLinkedQueue<Runnable>();

	public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
		Thread thread = new Thread(task);
		async.add(thread);
		thread.start();
	}

	public void runTask(JavaPlugin plugin, Runnable task) {
		sync.add(task);
	}

	/** The stand-in server's tick: waits for the tasks on threads of their own, and runs those handed to the main thread. */
	public void tick() throws InterruptedException {
		for (Thread thread; (thread = async.poll()) != null || !sync.isEmpty();) {
			if (thread != null) thread.join();
			else sync.poll().run();
		}
	}
}
