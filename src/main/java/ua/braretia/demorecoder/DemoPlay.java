/*
 * Replays a recorded demo to one viewing player, one server tick at a time. The constructor opens
 * the recording (a zip holding meta.dat and demo.dat, or a bare record stream), adds a demo-play
 * handler to the player's Netty pipeline and turns on flight. start() then schedules run() every
 * tick, and run() calls play(), which reads timestamped records and replays each one whose time
 * has come: raw packet bytes, chat lines, teleports or window closes. Elapsed playback time is
 * measured from offsetTime, which skipSeconds() moves back. cancel() closes the stream, removes
 * the handler and the demoPlays entry, and stops the task.
 */
package ua.braretia.demorecoder;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.SneakyThrows;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class DemoPlay extends BukkitRunnable {

    private static ProtocolManager manager = ProtocolLibrary.getProtocolManager();
    private static SimpleDateFormat formattedDate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    /**
     * Deserialization allow-list for readObject: only the listed map, string, number and boolean
     * classes pass, and the trailing !* rejects every other class.
     */
    private static final ObjectInputFilter DEMO_FILTER = ObjectInputFilter.Config.createFilter(
            "java.util.HashMap;java.util.LinkedHashMap;java.util.Map$Entry;java.lang.String;java.lang.Number;"
                    + "java.lang.Double;java.lang.Float;java.lang.Integer;java.lang.Long;java.lang.Boolean;!*");
    private Player view;
    private Channel channel;
    private ChannelHandler encoder;
    private ChannelHandlerContext context;
    private File file;
    private ObjectInputStream inputStream;
    /**
     * Wall-clock zero point of playback, so elapsed demo time is now minus this value; it is set
     * when the object is built, not when start() runs.
     */
    private long offsetTime = System.currentTimeMillis();
    /**
     * The constructor compares against this exact text to detect that meta.dat was not found.
     */
    private String playerName = "meta.dat is absent";
    private long demoStartTime;
    private long demoEndTime;
    /**
     * Ticks left before the pending record, whose timestamp is already read, becomes due; -1 means
     * no timestamp is pending and the next one must be read.
     */
    private int sleep = -1;

    @SneakyThrows
    public DemoPlay(Player view, File file) {
        this.view = view;
        this.channel = BukkitUtils.getChannel(view);
        this.encoder = channel.pipeline().get("encoder");
        // Packet records are written through this context so they enter the pipeline below the
        // encoder.
        this.context = channel.pipeline().context(encoder);
        this.file = file;
        if (file.getName().endsWith(".zip")) {
            // First pass reads meta.dat: player name, then start and end times in milliseconds.
            // Without it both times stay 0, so the title shows a total of 0:00.
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null){
                    if (entry.getName().equals("meta.dat")) {
                        try (ObjectInputStream inputStream = new ObjectInputStream(zip)) {
                            playerName = inputStream.readUTF();
                            demoStartTime = inputStream.readLong();
                            demoEndTime = inputStream.readLong();
                        }
                        break;
                    }
                }
            }
            if (playerName.equals("meta.dat is absent")) {
                Main.getInstance().getLogger().warning("meta.dat in " + file.getName() + " is absent");
            }

            // the archive stays open while the demo is being played
            ZipInputStream zip = new ZipInputStream(new FileInputStream(file));
            ZipEntry entry;
            // Second pass on a fresh stream, because the first one was read past and closed.
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.getName().equals("demo.dat")) {
                    inputStream = openDemoStream(zip);
                    break;
                }
            }
            // On success the archive is closed later, through inputStream in cancel().
            if (inputStream == null) {
                zip.close();
                throw new IllegalStateException("demo.dat in " + file.getName() + " is absent");
            }
        } else {
            // A non-zip file is read as a bare record stream, so no metadata is loaded.
            inputStream = openDemoStream(new FileInputStream(file));
        }
        updateTitle();
        // Named demo-play so cancel() can remove it by that name.
        BukkitUtils.getChannel(view).pipeline().addAfter("decoder", "demo-play", new DemoPlayPacketAdapter());

        if (!view.getAllowFlight()) {
            view.setAllowFlight(true);
        }

        if (!view.isFlying()) {
            view.setFlying(true);
        }
    }

    /**
     * Reads the stream header at once, so a bad header fails here, and installs DEMO_FILTER before
     * any object is read.
     */
    private static ObjectInputStream openDemoStream(InputStream in) throws IOException {
        ObjectInputStream stream;
        try {
            stream = new ObjectInputStream(in);
        } catch (IOException e) {
            // A bad stream header leaves the caller no stream to close.
            in.close();
            throw e;
        }
        stream.setObjectInputFilter(DEMO_FILTER);
        return stream;
    }

    public void start() {
        // Delay 1 and period 1: run() fires every server tick, about 50 ms, which matches the
        // divisor in play().
        runTaskTimer(Main.getInstance(), 1, 1);
        Main.getInstance().getLogger().info("Начинаем проигрывать демку " + file.getName() + " для игрока " + view.getName());
        view.sendMessage("§e[Demo] Время начала демки - " + formattedDate.format(new Date(demoStartTime)));
    }

    @Override
    public void run() {
        // Any failure, such as an unknown action or a corrupt record, ends playback instead of
        // repeating each tick.
        try {
            play();
        } catch (Exception e) {
            Main.getInstance().getLogger().info("Ошибка проигрывания демки " + file.getName() + " для игрока " + view.getName());
            e.printStackTrace();
            cancel();
        }
    }

    @SneakyThrows
    public void play() {
        if (!view.isValid()) {
            Main.getInstance().getLogger().warning("Игрок " + view.getName() + " вышел во время просмотра демки " + file.getName() + ", выключаем демку.");
            cancel();
            return;
        }
        onTick();
        // The pending record is not due yet: count down one tick and keep it.
        if (sleep > 0) {
            sleep--;
            return;
        }
        // Replays every record already due in this tick; leaves when the next record lies in the
        // future or playback is cancelled.
        while (!isCancelled()) {
            if (sleep == -1) {
                try {
                    long demoOffsetTime = inputStream.readLong();
                    // Remaining time becomes ticks, truncated toward zero. Example: record at 3000
                    // ms with 2000 ms elapsed gives 20; 40 ms left gives 0 and a late record gives
                    // a negative value, and both play now.
                    sleep = (int) ((demoOffsetTime - (System.currentTimeMillis() - offsetTime)) / 50L);
                    if (sleep > 0) {
                        break;
                    }
                } catch (EOFException e) {
                    // End of file at a record boundary is the normal end of the demo.
                    cancel();
                    break;
                }
            }
            // The pending record is due, whether its timestamp was read just now or ticks earlier;
            // its body follows in the stream.
            sleep = -1;

            // Body layout depends on action: 0 is an int length plus raw bytes, 1 a serialized
            // location map, 2 a UTF string, 3 nothing.
            int action = inputStream.readInt();
            if (action == 0) { // mc packet

                int len = inputStream.readInt();
                ByteBuf buf = channel.alloc().buffer(len);
                // writeBytes may read fewer bytes than asked, so reading repeats until the whole
                // length is buffered. -1 means the file ends mid-payload, so the demo stops.
                while (len - buf.readableBytes() > 0) {
                    if (isCancelled()) {
                        buf.release();
                        return;
                    }
                    if (buf.writeBytes(inputStream, len - buf.readableBytes()) < 0) {
                        cancel();
                    }
                }
                // Writing from the encoder's context passes the buffer to the handlers before the
                // encoder, so the recorded bytes skip the encoder itself.
                context.write(buf, channel.voidPromise());

            } else if (action == 2) { // chat message

                view.sendMessage("§e[Demo] " + inputStream.readUTF());

            } else if (action == 1) { // teleport

                Map<String, Object> map = (Map<String, Object>) inputStream.readObject();
                // A world missing on this server is replaced by the viewer's current world, so
                // deserialize gets a loaded world name.
                if (Bukkit.getWorld((String) map.get("world")) == null) {
                    map.put("world", view.getWorld().getName());
                }
                Location location = Location.deserialize(map);
                view.teleport(location);

            } else if (action == 3) { // closewindow

                PacketContainer packet = manager.createPacket(PacketType.Play.Server.CLOSE_WINDOW);
                manager.sendServerPacket(view, packet);

            } else {
                // After an unknown action the stream position can't be trusted, so the exception
                // ends playback through run().
                throw new IllegalStateException("unknown action " + action);
            }
        }
    }

    @Override
    @SneakyThrows
    public synchronized void cancel() throws IllegalStateException {
        // Synchronized so overlapping calls run their cleanup one at a time; super.cancel() in
        // finally stops the task even if cleanup throws.
        try {
            inputStream.close();
            Main.getInstance().getDemoPlays().remove(view);
            Main.getInstance().getLogger().info("Закончили проигрывать демку " + file.getName() + " для игрока " + view.getName());
            try {
                BukkitUtils.getChannel(view).pipeline().remove("demo-play");
            } catch (Exception e) {
                // handler already removed
            }
            view.sendTitle("", "", 0, 0, 0);
            // The shown time is the recording's start plus elapsed playback, so 90 s after a
            // 12:00:00 start shows 12:01:30.
            view.sendMessage("§e[Demo] Закончили проигрывать демку " + file.getName() +
                    ", время - " + formattedDate.format(new Date(demoStartTime + (System.currentTimeMillis() - offsetTime))));
        } finally {
            super.cancel();
        }
    }

    public void skipSeconds(int seconds) {
        // Moving the zero point back makes elapsed time jump forward by the given seconds.
        offsetTime -= seconds * 1000;
        // The pending record's wait was counted in ticks from the old zero point.
        if (sleep > 0) {
            // Example: skipping 10 s with 300 ticks pending leaves 100; a shorter wait drops to 0
            // and that record plays next tick.
            sleep = Math.max(0, sleep - seconds * 20);
        }
    }

    private void onTick() {
        updateTitle();
    }

    private void updateTitle() {
        // Elapsed time as m:ss, so 125 s gives 2:05; the total after the slash comes from the
        // meta.dat times.
        int seconds = (int) ((System.currentTimeMillis() - offsetTime) / 1000);
        int minutes = seconds / 60;
        seconds -= minutes * 60;

        StringBuilder info = new StringBuilder();
        info.append(playerName).append(" - ");
        info.append(minutes).append(":");
        if (seconds < 10) {
            info.append("0");
        }
        info.append(seconds);

        info.append(" / ");
        seconds = (int) ((demoEndTime - demoStartTime) / 1000);
        minutes = seconds / 60;
        seconds -= minutes * 60;
        info.append(minutes).append(":");
        if (seconds < 10) {
            info.append("0");
        }
        info.append(seconds);

        // The subtitle stays for 100 ticks and is resent every tick through onTick(), so it
        // remains on screen throughout playback.
        view.sendTitle("", info.toString(), 0, 100, 10);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        DemoPlay demoPlay = (DemoPlay) o;
        // Identity is the viewer only, matching demoPlays, which holds one playback per player.
        return Objects.equals(view, demoPlay.view);
    }

    @Override
    public int hashCode() {
        return Objects.hash(view);
    }

    @Override
    public String toString() {
        return "DemoPlay{" +
                "player=" + view +
                ", file=" + file +
                '}';
    }

    public Player getView() {
        return this.view;
    }

    public Channel getChannel() {
        return this.channel;
    }

    public ChannelHandler getEncoder() {
        return this.encoder;
    }

    public ChannelHandlerContext getContext() {
        return this.context;
    }

    public File getFile() {
        return this.file;
    }

    public ObjectInputStream getInputStream() {
        return this.inputStream;
    }

    public long getOffsetTime() {
        return this.offsetTime;
    }

    public String getPlayerName() {
        return this.playerName;
    }

    public long getDemoStartTime() {
        return this.demoStartTime;
    }

    public long getDemoEndTime() {
        return this.demoEndTime;
    }

    public int getSleep() {
        return this.sleep;
    }
}
