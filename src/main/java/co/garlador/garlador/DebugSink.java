package co.garlador.garlador;

import java.util.Map;

/**
 * Where Debugger sends debug reports: the ApiClient, which posts them to /issues.
 */
interface DebugSink {
    /**
     * One call per report; the map's keys name the reported fields.
     */
    void submitDebugData(Map<String, Object> data);
}
