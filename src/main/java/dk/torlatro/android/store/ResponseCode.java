/*
 * Names the market's numeric response codes by position, with out-of-range codes folded into
 * RESULT_ERROR.
 */
package dk.torlatro.android.store;

/**
 * The market's response codes, in the order of their values.
 */
public enum ResponseCode {
    RESULT_OK,
    RESULT_USER_CANCELED,
    RESULT_SERVICE_UNAVAILABLE,
    RESULT_BILLING_UNAVAILABLE,
    RESULT_ITEM_UNAVAILABLE,
    RESULT_DEVELOPER_ERROR,
    RESULT_ERROR;

    // Values the market doesn't define count as an error
    public static ResponseCode fromCode(int code) {
        ResponseCode[] values = ResponseCode.values();
        // fromCode(3) gives RESULT_BILLING_UNAVAILABLE; fromCode(9) and fromCode(-1) both give
        // RESULT_ERROR.
        if (code < 0 || code >= values.length) {
            return RESULT_ERROR;
        }
        return values[code];
    }
}
