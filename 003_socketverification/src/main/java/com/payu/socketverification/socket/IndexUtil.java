package com.payu.socketverification.socket;

public abstract class IndexUtil {
    // Event types start at 1; zero is rejected
    public static int toZeroBased(int index) {
        // For example, 5 becomes 4.
        if (index != 0) {
            return index - 1;
        }
        throw new NullPointerException();
    }
}
