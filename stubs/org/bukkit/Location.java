// Stand-in for the Bukkit API: only what the plug-in calls.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

public class Location {
	private final World world;
	private final double x, y, z;
	private final float yaw, pitch;

	public Location(World world, double x, double y, double z, float yaw, float pitch) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
		this.yaw = yaw;
		this.pitch = pitch;
	}

	public World getWorld() {
		return world;
	}

	public Map<String, Object> serialize() {
		Map<String, Object> map = new HashMap<>();
		map.put("world", world.getName());
		map.put("x", x);
		map.put("y", y);
		map.put("z", z);
		map.put("yaw", yaw);
		map.put("pitch", pitch);
		return map;
	}

	public static Location deserialize(Map<String, Object> map) {
		World world = Bukkit.getWorld((String) map.get("world"));
		if (world == null) {
			throw new IllegalArgumentException("unknown world " + map.get("world"));
		}
		return new Location(world, (Double) map.get("x"), (Double) map.get("y"), (Double) map.get("z"),
				(Float) map.get("yaw"), (Float) map.get("pitch"));
	}

	@Override
	public String toString() {
		// Gives only the world and x y z; Bukkit's Location.toString gives
		// Location{world=…,x=…,y=…,z=…,pitch=…,yaw=…}.
		return world.getName() + " " + x + " " + y + " " + z;
	}
}
