package ice.net;

/**
 * A stream handler that keeps a list of the connections it opened.
 */
interface IceHandler {

    /**
     * Takes Object, so any kind of connection the handler opened can leave its list.
     */
    void remove(Object connection);
}
