/*
 * Background thread that drains the write queues of active recorders. Each pass flushes every
 * non-empty queue and collects recorders whose channel has closed, then stops them through
 * Main.stopDemo after the loop. It sleeps 10 ms only when nothing was flushed, and ends when
 * interrupted or when no recorders remain.
 */
package ua.braretia.demorecoder;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class DemoSaver extends Thread {
	public DemoSaver() {
		super("DemoSaver");
	}

	@Override
	public void run() {
		Main.getInstance().getLogger().info("Поток DemoSaver начал свою работу.");
		while (true) {
			if (isInterrupted() || Main.getInstance().getDemoRecoders().isEmpty()) {
				Main.getInstance().getLogger().info("Поток DemoSaver завершил свою работу.");
				return;
			}

			boolean anyFlush = false;

			List<Player> doRemove = null;
			for (DemoRecoder recoder : Main.getInstance().getDemoRecoders().values()) {
				try {
					if (!recoder.getChannel().isOpen()) {
						Main.getInstance().getLogger().info("Игрок "
								+ recoder.getPlayer().getName() + " вышел во время записи демки, останавливаем демку "
								+ recoder.getFile().getName());
						if (doRemove == null) {
							doRemove = new ArrayList<>();
						}
						doRemove.add(recoder.getPlayer());
						continue;
					}

					if (!recoder.getQueue().isEmpty()) {
						anyFlush = true;
						recoder.flushQueue();
					}
				} catch (Exception e) {
					Main.getInstance().getLogger().severe("Ошибка в цикле при обработке recoder: " + recoder);
					e.printStackTrace();
				}
			}

			// Stops run after the loop, so the map is not changed while its values are being
			// iterated.
			if (doRemove != null) {
				for (Player player : doRemove) {
					try {
						Main.getInstance().stopDemo(player);
					} catch (Exception e) {
						Main.getInstance().getLogger().severe("Ошибка в цикле при обработке player: " + player);
						e.printStackTrace();
					}
				}
			}

			// A pass that flushed loops again at once, so busy queues drain quickly; an interrupt
			// during the sleep ends the thread.
			if (!anyFlush) {
				try {
					Thread.sleep(10L);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
