import java.util.Random;

/**
 * Helpers shared by the game's classes.
 */
class Common {

    // the class whose getResourceAsStream reads the game's resources
    static final Class _class = Common.class;
    private static final Random random = new Random();

    // a random int from 0 to n - 1
    static final int getRandomUInt(int n) {
        // nextInt throws IllegalArgumentException when n is zero or negative.
        return random.nextInt(n);
    }

    static final void garbageCollect() {
        System.gc();
    }
}
