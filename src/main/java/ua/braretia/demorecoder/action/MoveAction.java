/*
 * Records a position as action 1, storing the location's serialized map.
 */
package ua.braretia.demorecoder.action;

import org.bukkit.Location;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;
import ua.braretia.demorecoder.DemoRecoder;

@AllArgsConstructor
public class MoveAction extends Action {

    private Location loc;

    @Override
    @SneakyThrows
    public void write(DemoRecoder recoder) {
        recoder.getOutputStream().writeInt(1); // action identifier

        // The map goes through Java object serialization, so a reader gets back an object, not
        // fixed-width fields.
        recoder.getOutputStream().writeObject(loc.serialize()); // write location
    }
}
