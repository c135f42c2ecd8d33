// Stand-in for the external ERP that supplier categories are synced to; not the real system. It
// receives the rows in process, with no network, and keeps what it was sent so a run can show it.
package erp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ExternalErp {
    private static final List<Map<String, Object>> RECEIVED = new ArrayList<>();

    private ExternalErp() {
    }

    /** Keeps each row with its action and answers success with the count received. */
    public static Map<String, Object> receive(String action, List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            Map<String, Object> kept = new HashMap<>(row);
            kept.put("action", action);
            RECEIVED.add(kept);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("message", rows.size());
        return result;
    }

    /** What it was sent, in order; clear it for a new run. */
    public static List<Map<String, Object>> received() {
        return RECEIVED;
    }
}
