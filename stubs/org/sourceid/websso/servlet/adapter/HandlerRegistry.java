// Stand-in for the host server's SDK: only what this adapter and the stand-in host call.
package org.sourceid.websso.servlet.adapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps path -> Handler for the host to dispatch /ext/{path} requests to.
 */
public class HandlerRegistry {
    private static final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();

    public static void registerHandler(String path, Handler handler) {
        handlers.put(path, handler);
    }

    public static Handler getHandler(String path) {
        return handlers.get(path);
    }
}
