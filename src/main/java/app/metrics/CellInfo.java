/*
 * Holds two traffic counts that callers set and writes them as one JSON object under rx_bytes and
 * tx_bytes. A count that was never set comes out as 0.
 */
package app.metrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bytes the app received and sent between two samples of TrafficSampler.
 */
public class CellInfo {
    private int rxBytes;
    private int txBytes;

    public void setRxBytes(int rxBytes) {
        this.rxBytes = rxBytes;
    }

    public void setTxBytes(int txBytes) {
        this.txBytes = txBytes;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("rx_bytes", rxBytes).put("tx_bytes", txBytes);
    }
}
