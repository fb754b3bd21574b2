/**
 * Trace output of the game.
 */
class Debug {

    static final void trace(String s) {
        // Each trace prints one line to standard output.
        System.out.println(s);
    }
}
