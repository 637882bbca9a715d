// Stand-in for the host platform: transactions on the main connection of the stand-in database.
package kd.bos.db.tx;

public class TX {
    /** Opens a transaction, or joins the one already open. */
    public static TXHandle required() {
        return TXHandle.begin();
    }
}
