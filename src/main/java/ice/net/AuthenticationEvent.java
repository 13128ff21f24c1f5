package ice.net;

import java.util.EventObject;

/**
 * Asks the listeners of an AuthenticationManager for the credentials of an Authentication.
 */
public class AuthenticationEvent extends EventObject {
    private Authentication authentication;

    /**
     * @param id kind of event; the manager only sends 1 (credentials wanted), so it is not kept
     */
    public AuthenticationEvent(int id, Authentication authentication, Object source) {
        // EventObject throws IllegalArgumentException for a null source, so callers must pass a
        // source.
        super(source);
        this.authentication = authentication;
    }

    public Authentication getAuthentication() {
        return authentication;
    }
}
