/**
 * The points of one match, drawn over the board. It stays hidden until visible is set, then rises
 * for a few frames.
 */
public final class ScorePopup {

    public int x, y, age = 0;
    public boolean visible = false;
    public char[] text;

    public ScorePopup(int x, int y, int points) {
        this.x = x;
        this.y = y;
        this.text = String.valueOf(points).toCharArray();
    }

    /**
     * Puts pad in front of digits up to length characters; longer digits come back whole.
     */
    static char[] padLeft(char[] digits, char pad, int length) {
        if (digits.length >= length) {
            return digits;
        }
        char[] padded = new char[length];
        int start = length - digits.length;
        for (int i = 0; i < start; i++) {
            padded[i] = pad;
        }
        System.arraycopy(digits, 0, padded, start, digits.length);
        return padded;
    }
}
