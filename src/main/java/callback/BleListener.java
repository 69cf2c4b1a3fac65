/*
 * Callbacks for connection changes and for enabling notifications on a characteristic.
 */
package callback;

public interface BleListener {
    void onStartConnect();

    void onConnectSuccess();

    void onConnectFail();

    void onDisConnected();

    void onNotifySuccess(String uuid);

    void onNotifyFail(String uuid);
}
