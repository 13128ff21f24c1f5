package ice.net;

/**
 * A connection that its stream handler keeps track of.
 */
interface IceConnection {

    /**
     * Takes this connection off its handler's list.
     */
    void remove();
}
