/*
 * Gson target for the error member of a JSON-RPC reply.
 */
package io.valralor.android.dev.workers;

public class EntityJsonRpcResponseError {
    public String message;
    public int code;
    public Object data;

}
