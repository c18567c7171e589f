// Stand-in for the in-app billing helper's Purchase (the store's billing service cannot be had here).
// With no store nothing is ever bought, so the stand-in never makes one: the purchase flow hands null.
package lanralix.mp3songdownload.mp3music.inapppurchase;

public class Purchase {

    private Purchase() {
    }
}
