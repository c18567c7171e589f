package lanralix.mp3songdownload.mp3music;

/**
 * A boolean that a callback can change from another thread.
 */
public class BooleanFlag {
    private volatile boolean value;

    public BooleanFlag(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
