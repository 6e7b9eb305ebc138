// Stand-in for the maker's separate log-notifier module, which no registry serves:
// it sends the notification to the log.
package com.lorlanor.log.notifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LogNotifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogNotifier.class);

    public void send(String message, Exception exception) {
        LOGGER.error(message, exception);
    }
}
