package com.telrafen.telrafen;

/**
 * A callback that is run once with a result, such as the parsed show response of a log-in.
 */
interface FutureAction<T> {
    void run(T value);
}
