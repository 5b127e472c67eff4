/*
 * Records an inventory close as action 3, which carries no payload beyond its identifier.
 */
package ua.braretia.demorecoder.action;

import lombok.SneakyThrows;
import ua.braretia.demorecoder.DemoRecoder;

public class CloseInventoryAction extends Action {

    @Override
    @SneakyThrows
    public void write(DemoRecoder recoder) {
        recoder.getOutputStream().writeInt(3); // action identifier
    }
}
