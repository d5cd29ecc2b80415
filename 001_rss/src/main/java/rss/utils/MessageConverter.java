/*
 * Turns SessionMessage fields into Port values, either for one message or for a whole collection.
 */
package rss.utils;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import rss.message.SessionMessage;
import rss.sc.monitor.Port;

public class MessageConverter {

    public Port getPort(SessionMessage message) {
        return new Port(
                message.get("localPort", -1),
                message.get("remotePort", -1),
                message.get("localHost", "127.0.0.1"),
                message.get("remoteHost")
        );
    }

    public Set<Port> getPorts(Collection<SessionMessage> messageList) {
        // Ports that compare equal collapse into a single set entry.
        return messageList.stream().map(this::getPort).collect(Collectors.toSet());
    }
}
