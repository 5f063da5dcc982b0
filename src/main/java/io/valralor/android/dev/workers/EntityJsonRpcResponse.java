/*
 * Gson target for a JSON-RPC reply: version, id, raw result element, and an error object when the
 * call failed.
 */
package io.valralor.android.dev.workers;

import com.google.gson.JsonElement;

public class EntityJsonRpcResponse
{
    public String jsonrpc;
    public int id;
    public JsonElement result;
    public EntityJsonRpcResponseError error;

}
