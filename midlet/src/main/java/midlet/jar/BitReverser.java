package midlet.jar;

public final class BitReverser {

    // the low 16 bits of value in reverse order
    public static int reverse(int value) {
        int reversed = 0;
        for (int i = 0; i < 16; i++) {
            // Bits above 15 are ignored; for example 0x0001 becomes 0x8000.
            reversed = reversed << 1 | value >> i & 1;
        }
        return reversed;
    }
}
