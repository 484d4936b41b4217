/*
 * Both methods return the message manager for the server's resource bundle, the second for a given
 * locale instead of the default.
 */
package com.ralbetix.dql.server;

import com.quatafen.common.MessageManager;

import java.util.Locale;

public class ServerMsg {
    private ServerMsg() {
    }

    public static MessageManager get() {
        return MessageManager.getManager("com.ralbetix.dql.server.server");
    }

    public static MessageManager get(Locale locale) {
        return MessageManager.getManager("com.ralbetix.dql.server.server", locale);
    }
}
