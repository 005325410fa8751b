// Stand-in for TiVo's HME SDK, which no reachable registry serves: only what Mahjongg calls.
package com.tivo.hme.interfaces;

/**
 * The arguments the host hands a factory, taken one at a time.
 */
public interface IArgumentList {
    /** How many arguments are not yet taken. */
    int getRemainingCount();

    /** Takes the next argument. */
    String shift();
}
