package ice.net;

import java.util.EventListener;

/**
 * Sets user name and password on the event's Authentication, or setGiveUp(true).
 */
public interface AuthenticationListener extends EventListener {

    /**
     * A listener that sets nothing leaves the Authentication as it was.
     */
    void onAuthenticationEvent(AuthenticationEvent event);
}
