/*
 * Keeps only the status code from the pay result map; memo and result are never read.
 */
package app.pay.alipay.util;

import java.util.Map;

/**
 * The answer of PayTask.payV2: keys resultStatus, result, memo; "9000" is a paid order.
 */
public class PayResult {
    private String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        // Null when the map has no resultStatus key.
        resultStatus = rawResult.get("resultStatus");
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
