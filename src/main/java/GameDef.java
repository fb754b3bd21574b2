/**
 * The game's screen.
 */
class GameDef {

    // height of MicroEmulator's default full-screen Canvas
    static final int _HEIGHT = 220;
}
