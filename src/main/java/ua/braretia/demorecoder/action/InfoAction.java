/*
 * Records a text note as action 2.
 */
package ua.braretia.demorecoder.action;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;
import ua.braretia.demorecoder.DemoRecoder;

@AllArgsConstructor
public class InfoAction extends Action {

    private String info;

    @Override
    @SneakyThrows
    public void write(DemoRecoder recoder) {
        recoder.getOutputStream().writeInt(2); // action identifier

        // writeUTF uses a two-byte length prefix and modified UTF-8, so a string encoding past
        // 65535 bytes throws.
        recoder.getOutputStream().writeUTF(info); // info
    }
}
