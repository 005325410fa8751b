// Stand-in for TiVo's HME SDK, which no reachable registry serves: only what Mahjongg calls.
package com.tivo.hme.interfaces;

/**
 * The connection to the box that the host hands an application. Nothing is called on it.
 */
public interface IContext {
}
