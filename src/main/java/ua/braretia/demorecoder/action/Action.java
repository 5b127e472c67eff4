/*
 * Base for recorded actions, each serializing itself to a recoder.
 */
package ua.braretia.demorecoder.action;

import ua.braretia.demorecoder.DemoRecoder;

public abstract class Action {

    public abstract void write(DemoRecoder recoder);

    public long getTime() {
        return time;
    }

    /**
     * Set at construction, in epoch milliseconds.
     */
    private long time = System.currentTimeMillis();
}
