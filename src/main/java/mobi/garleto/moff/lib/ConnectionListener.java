/*
 * Callbacks that receive the MoffDevice which connected or disconnected.
 */
package mobi.garleto.moff.lib;

public interface ConnectionListener {
    void onConnected(MoffDevice moff);
    void onDisconnected(MoffDevice moff);
}
